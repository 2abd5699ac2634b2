/*
 * Serves HTTP requests by handing each one to a shared executor as a RequestTask, which takes one
 * of three paths. Requests outside "/plupload" go to DefaultRequestHandler. POSTs whose last path
 * segment is "fileupload.do" write the uploaded multipart file parts into the directory named by
 * the "dir" parameter. Any other "/plupload" path streams a file from the web root. Uploads arrive
 * whole or as numbered chunks, and chunk byte counts are kept per file name in a static table
 * shared by every task, so one file's chunks must be handled in order. When plain file output
 * fails on removable storage, writes fall back to document streams, and progress and completion
 * are posted as events.
 */
package app.web;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import tasks.TaskExecutor;

import app.settings.AppPaths;
import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.MimeTypes;
import org.test.flashtest.util.StringUtils;

import charset.CharsetUtil;

import servlet.DownloadFileServlet;
import servlet.FileListServlet;
import servlet.FileUploadServlet;
import servlet.ServletMapping;

import org.simpleframework.http.Form;
import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

import org.simpleframework.http.core.Container;

/**
 * Acts as the server's request container: it does no work on the calling thread and only queues a
 * RequestTask for each request.
 */
public class FileServer implements Container {
    /**
     * Static, so every FileServer instance and task uses the executor passed to the most recent
     * constructor call.
     */
    static TaskExecutor executor;
    static Vector tasks = new Vector();
    /**
     * Name-to-class pairs filled once by the static initializer below.
     */
    protected static ServletMapping[] servlets;

    /**
     * Holds one request and its response, plus per-request write state; only uploadedSizes
     * outlives the task.
     */
    public static class RequestTask implements Runnable {
        // bytes already written per file name while a chunked upload is in progress
        private static Hashtable uploadedSizes = new Hashtable();
        /**
         * Set in run() to the directory plus the file name, for example "/plupload/" +
         * "fileupload.do".
         */
        private String requestPath;
        /**
         * Once a document stream has opened successfully, later openOutputStream calls for this
         * request go straight to document streams.
         */
        private boolean useDocumentStream = false;
        private boolean permissionRequested = false;
        /**
         * Makes sure the write-permission check and access request happen at most once per
         * request.
         */
        private boolean permissionChecked = false;
        private final Response response;
        private final Request request;

        public RequestTask(Request request, Response response) {
            this.response = response;
            this.request = request;
        }

        /**
         * Opens the target for writing, appending or truncating, and returns a non-null stream or
         * throws IOException. Plain FileOutputStream is tried first. If it throws on API 21 or
         * later and the parent lies on the external SD card, a document stream is opened instead
         * and remembered for later calls. The first fallback checks write permission; if it is
         * missing, access is requested and the failure ends in the generic IOException. The target
         * must have a parent directory, because its parent is used on both paths.
         */
        private OutputStream openOutputStream(Context context, File target, boolean append) throws IOException {
            OutputStream out = null;
            try {
                if (this.useDocumentStream) {
                    try {
                        // A failure here is handled by the inner catch and never reaches the outer
                        // fallback. The flag is cleared and out stays null, so this call throws,
                        // and the next call retries plain file output.
                        out = ExternalStorage.openOutputStream(context, target.getParentFile(), target.getName(), append);
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                        this.useDocumentStream = false;
                    }
                } else {
                    out = new FileOutputStream(target, append);
                }
            } catch (Exception e) {
                // plain file access failed: fall back to the storage access framework on removable storage
                if (Build.VERSION.SDK_INT >= 21 && ExternalStorage.isInExternalSd(context, target.getParentFile().getAbsolutePath())) {
                    try {
                        if (!this.permissionChecked) {
                            this.permissionChecked = true;
                            if (!DocumentFileUtils.canWrite(context, target.getParentFile())) {
                                ExternalStorage.requestFileAccess(context, target);
                                this.permissionRequested = true;
                                // Caught just below and logged, so the caller sees the generic
                                // copy-failure IOException rather than this message.
                                throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        OutputStream documentOut = ExternalStorage.openOutputStream(context, target.getParentFile(), target.getName(), append);
                        this.useDocumentStream = true;
                        out = documentOut;
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                    }
                }
            }
            if (out != null) {
                return out;
            }
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        }

        /**
         * Returns the parameter as an int, or defaultValue when it is missing or not numeric,
         * since Integer.parseInt(null) throws NumberFormatException. "chunk=abc" therefore gives 0
         * and a log entry.
         */
        private int parseIntParam(Request request, String key, int defaultValue) {
            try {
                return Integer.parseInt(request.getParameter(key));
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
                return defaultValue;
            }
        }

        private long parseLongParam(Request request, String key, long defaultValue) {
            try {
                return Long.parseLong(request.getParameter(key));
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
                return defaultValue;
            }
        }

        /**
         * Writes one chunk into dir and returns the number of bytes written, or -1 on an
         * IOException. Chunk 0 truncates the file and announces the copy at 0%; later chunks
         * append. Progress is measured against the whole file, so with uploadedSize 700,
         * totalReadBytes 300 and fileSize 2000, (300+700)/2000*100 gives 50. The end event is
         * posted only for the last chunk: with chunks=3, only chunk 2 posts it.
         */
        private long uploadChunk(Part filePart, File dir, String fileName, int chunk, long chunkLength, int chunks, long fileSize, long uploadedSize) {
            String baseName = fileName;
            // Keeps only the part after the last separator: "a/b/c.txt" becomes "c.txt". A name
            // ending in the separator, such as "dir/", is kept whole because nothing follows it.
            if (baseName.lastIndexOf(File.separator) != -1 && baseName.length() > baseName.lastIndexOf(File.separator) + 1) {
                baseName = baseName.substring(baseName.lastIndexOf(File.separator) + 1);
            }
            AppLog.logDebug(HttpServerActivity.TAG, "file upload start> " + baseName);
            File dst = new File(dir, baseName);
            OutputStream out = null;
            InputStream in = null;
            long totalReadBytes = 0;
            try {
                in = filePart.getInputStream();
                if (chunk == 0) {
                    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StartFileCopyInHttpServer, new String[]{dst.getAbsolutePath(), "0"}));
                    out = openOutputStream(ImageViewerApp.instance, dst, false);
                } else {
                    out = openOutputStream(ImageViewerApp.instance, dst, true);
                }
                byte[] buf = new byte[65536];
                // Reads are capped at the chunk length: with chunkLength 1000 each read asks for
                // at most 1000 bytes, and with 200000 it asks for at most 65536. The cap is not
                // shrunk as the chunk is consumed.
                int len = 65536 > chunkLength ? (int) chunkLength : 65536;
                long lastPublishedTime = 0;
                while (true) {
                    int readCount = in.read(buf, 0, len);
                    // A stop condition: the stream has ended, or the count written so far already
                    // covers chunkLength. The stream is closed and the bytes written are returned.
                    if (readCount <= 0 || chunkLength <= totalReadBytes) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                        if (chunk + 1 >= chunks) {
                            EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                        }
                        AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                        return totalReadBytes;
                    }
                    try {
                        // Throttles the copy by 1 ms per buffer and checks whether the server is
                        // still running; if it has stopped, the loop breaks to the cleanup below
                        // and returns the bytes written so far.
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning()) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        AppLog.logThrowable(ex);
                    }
                    out.write(buf, 0, readCount);
                    out.flush();
                    totalReadBytes += readCount;
                    // Progress is posted at most about every 200 ms, but always after a short
                    // read, so the final, usually partial, buffer is reported.
                    if (System.currentTimeMillis() - lastPublishedTime > 200 || readCount < 65536) {
                        int percent = (int) (((double) (totalReadBytes + uploadedSize)) / ((double) fileSize) * 100.0d);
                        EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StartFileCopyInHttpServer, new String[]{dst.getAbsolutePath(), String.valueOf(percent)}));
                        lastPublishedTime = System.currentTimeMillis();
                    }
                    AppLog.logDebug(HttpServerActivity.TAG, "file uploading> " + totalReadBytes + "byte");
                    // Ends the chunk as soon as chunkLength bytes have been written, without
                    // waiting for another read.
                    if (Math.min(65536, (int) (chunkLength - totalReadBytes)) <= 0) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                        if (chunk + 1 >= chunks) {
                            EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                        }
                        AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                        return totalReadBytes;
                    }
                }
                // Reached only through the break when the server stops mid-chunk; the partial
                // count is still returned, and run() adds it to the file's running total.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
                if (chunk + 1 >= chunks) {
                    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                }
                AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                return totalReadBytes;
            } catch (IOException ex) {
                AppLog.logDebug(HttpServerActivity.TAG, "file upload error");
                AppLog.logThrowable(ex);
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (chunk + 1 >= chunks) {
                    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                }
                AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                return (long) -1;
            } catch (Throwable th) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (chunk + 1 >= chunks) {
                    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                }
                throw th;
            }
        }

        /**
         * Copies a single-request upload into dir under the part's file name, trimmed after the
         * last separator as in uploadChunk. The start event is posted at 0% before the streams
         * open, and the end event on completion, on an I/O error and on any other failure. Every
         * return is false, and run() discards the result.
         */
        private boolean uploadWhole(Part filePart, File dir, long fileSize) {
            String fileName = filePart.getFileName();
            if (fileName.lastIndexOf(File.separator) != -1 && fileName.length() > fileName.lastIndexOf(File.separator) + 1) {
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
            }
            AppLog.logDebug(HttpServerActivity.TAG, "file upload start> " + fileName);
            File dst = new File(dir, fileName);
            OutputStream out = null;
            InputStream in = null;
            try {
                File f = dst;
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StartFileCopyInHttpServer, new String[]{dst.getAbsolutePath(), "0"}));
                in = filePart.getInputStream();
                out = openOutputStream(ImageViewerApp.instance, dst, false);
                byte[] buf = new byte[65536];
                long totalReadBytes = 0;
                long lastPublishedTime = 0;
                while (true) {
                    int readCount = in.read(buf);
                    if (readCount <= 0) {
                        break;
                    }
                    try {
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning()) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        AppLog.logThrowable(ex);
                    }
                    out.write(buf, 0, readCount);
                    out.flush();
                    totalReadBytes += readCount;
                    // Progress is reported only while the destination exists. A fileSize of 0
                    // reports 0% instead of dividing by zero; otherwise 131072 of 524288 bytes
                    // gives 25.
                    if (f != null && f.exists()) {
                        int percent = fileSize > 0 ? (int) (((double) totalReadBytes) / ((double) fileSize) * 100.0d) : 0;
                        // Same rate limit as uploadChunk: at most about every 200 ms, or whenever
                        // a read returns less than a full buffer.
                        if (System.currentTimeMillis() - lastPublishedTime > 200 || readCount < 65536) {
                            EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StartFileCopyInHttpServer, new String[]{dst.getAbsolutePath(), String.valueOf(percent)}));
                            lastPublishedTime = System.currentTimeMillis();
                        }
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                return false;
            } catch (IOException ex) {
                AppLog.logDebug(HttpServerActivity.TAG, "file upload error");
                AppLog.logThrowable(ex);
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                AppLog.logDebug(HttpServerActivity.TAG, "file upload completed");
                return false;
            } catch (Throwable th) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.EndFileCopyInHttpServer));
                throw th;
            }
        }

        /**
         * Streams the file as a 200 response, with headers set before the body. The buffer size
         * depends on free memory: 10240 bytes when no app instance exists or 50 MB or less is
         * available, otherwise 65535 bytes.
         */
        private void sendFile(Request request, Response response, File file) throws IOException {
            int BUFFER_SIZE;
            if (ImageViewerApp.getInstance() == null || MemoryUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) <= 50) {
                BUFFER_SIZE = 10240;
            } else {
                BUFFER_SIZE = 65535;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long now = System.currentTimeMillis();
            response.setCode(200);
            response.setText("OK");
            // the charset for the request's locale is looked up, but the response always uses UTF-8
            List<Locale> locales = request.getLocales();
            TextUtils.isEmpty(locales.size() > 0 ? CharsetUtil.getCharset(locales.get(0), "") : "UTF-8");
            String fileName = file.getName();
            String mimeType = getMimeType(fileName);
            // Unknown types fall back to "text/plain" in getMimeType, and those files are served
            // as UTF-8 HTML inline under the fixed name "temp.txt". Every other type keeps its own
            // MIME type and real file name.
            if (mimeType.equals("text/plain")) {
                response.set("Content-Type", "text/html; charset=" + "UTF-8");
                response.set("charset", "UTF-8");
                response.add("Content-Disposition", "inline;filename=\"temp.txt\"");
            } else {
                response.set("Content-Type", mimeType);
                response.add("Content-Disposition", "inline;filename=\"" + fileName + "\"");
            }
            response.set("Server", "Apache/1.3.27 (Unix) mod_perl/1.27");
            // The length is taken from the file before it is opened; for a missing file,
            // File.length() returns 0.
            response.set("Content-Length", String.valueOf(file.length()));
            response.set("Connection", "keep-alive");
            response.setDate("Date", now);
            response.setDate("Last-Modified", now);
            OutputStream out = response.getOutputStream();
            FileInputStream fileInputStream = null;
            try {
                try {
                    fileInputStream = new FileInputStream(file);
                    int bytesRead = fileInputStream.read(buffer, 0, BUFFER_SIZE);
                    while (bytesRead != -1) {
                        try {
                            // Pauses 5 ms per buffer to throttle the transfer rate.
                            Thread.sleep(5);
                        } catch (InterruptedException ignored) {
                        }
                        out.write(buffer, 0, bytesRead);
                        bytesRead = fileInputStream.read(buffer, 0, BUFFER_SIZE);
                    }
                    out.flush();
                    // Closes the response only on success; the finally block also closes the
                    // output stream on every path.
                    response.close();
                } catch (FileNotFoundException e) {
                    out.write("HTTP/1.1 404 File Not Found\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>File Not Found</h1>".getBytes());
                } catch (Exception e) {
                    out.write("HTTP/1.1 406 Not Acceptable\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>Not Acceptable</h1>".getBytes());
                }
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Maps the lower-cased extension after the last dot (46 is the character code of '.') to a
         * MIME type, falling back to "text/plain". "Photo.JPG" looks up "jpg". "README" has no
         * dot, and "file." ends with one, so neither is looked up and both give "text/plain".
         */
        private String getMimeType(String fileName) {
            String loname = fileName.toLowerCase();
            int dotPos = loname.lastIndexOf(46);
            String mimeType = "";
            if (dotPos >= 0 && dotPos < loname.length() - 1) {
                mimeType = MimeTypes.getMimeType(loname.substring(dotPos + 1));
            }
            if (TextUtils.isEmpty(mimeType)) {
                return "text/plain";
            }
            return mimeType;
        }

        @Override
        public void run() {
            try {
                Path pathInfo = this.request.getPath();
                String path = pathInfo.getDirectory();
                String name = pathInfo.getName();
                // Directory-only paths can have no name; the empty string keeps the concatenation
                // from producing "null".
                if (name == null) {
                    name = "";
                }
                this.requestPath = path + name;
                if (!this.requestPath.startsWith("/plupload")) {
                    new DefaultRequestHandler().handle(this.request, this.response);
                } else if ("fileupload.do".equals(name)) {
                    if ("POST".equalsIgnoreCase(this.request.getMethod())) {
                        String dir = this.request.getParameter("dir");
                        if (StringUtils.isNotEmpty(dir)) {
                            File dstDir = new File(dir);
                            if (dstDir.exists() && dstDir.isDirectory()) {
                                int chunk = 0;
                                int chunks = 0;
                                long chunkLength = 0;
                                long fileSize = 0;
                                // Chunked mode needs more than one chunk; a missing "chunks"
                                // parameter gives 0 and a whole-file upload.
                                boolean isUploadUsingChunks = false;
                                try {
                                    chunk = parseIntParam(this.request, "chunk", 0);
                                    // The chunk length is the request's Content-Length, which
                                    // uploadChunk uses as its byte limit for the part.
                                    chunkLength = this.request.getContentLength();
                                    chunks = parseIntParam(this.request, "chunks", 0);
                                    fileSize = parseLongParam(this.request, "filesize", 0);
                                    isUploadUsingChunks = chunks > 1;
                                } catch (Exception ex) {
                                    AppLog.logThrowable(ex);
                                }
                                Form formData = this.request.getForm();
                                List<Part> fileList = formData.getParts();
                                // The chunk table is keyed by the form's "name" field, falling
                                // back to "filename".
                                String fileName = formData.get("name");
                                if (TextUtils.isEmpty(fileName)) {
                                    fileName = formData.get("filename");
                                }
                                for (Part filePart : fileList) {
                                    // Stopping the server abandons the remaining parts with no
                                    // response written here.
                                    if (!HttpServerService.isRunning()) {
                                        return;
                                    }
                                    if (!filePart.isFile()) {
                                        continue;
                                    } else if (isUploadUsingChunks) {
                                        if (chunk == 0) {
                                            // The first chunk resets the shared table, so a
                                            // restarted upload starts counting again from zero.
                                            uploadedSizes.clear();
                                        }
                                        long uploadedSize = 0;
                                        if (uploadedSizes.containsKey(fileName)) {
                                            try {
                                                uploadedSize = ((Long) uploadedSizes.get(fileName)).longValue();
                                            } catch (Exception ex) {
                                                AppLog.logThrowable(ex);
                                            }
                                        }
                                        long chunkBytes = uploadChunk(filePart, dstDir, fileName, chunk, chunkLength, chunks, fileSize, uploadedSize);
                                        // Only positive counts are recorded, so a failed chunk
                                        // (-1) or an empty one leaves the running total unchanged
                                        // for the next chunk's progress.
                                        if (chunkBytes > 0) {
                                            uploadedSizes.put(fileName, Long.valueOf(uploadedSize + chunkBytes));
                                        }
                                        // After the last chunk the table is emptied; with
                                        // chunks=4, this happens after chunk 3.
                                        if (chunk + 1 >= chunks) {
                                            uploadedSizes.clear();
                                        }
                                    } else {
                                        if (fileSize == 0) {
                                            // Without a "filesize" parameter, progress is measured
                                            // against the request's Content-Length.
                                            fileSize = this.request.getContentLength();
                                        }
                                        uploadWhole(filePart, dstDir, fileSize);
                                    }
                                }
                                sendFile(this.request, this.response, new File(""));
                            }
                        }
                    }
                } else {
                    sendFile(this.request, this.response, new File(AppPaths.webRootDir, this.requestPath));
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    static {
        // Registers three name-to-servlet-class pairs in a fixed order when the class loads.
        ServletMapping[] mappings = new ServletMapping[3];
        mappings[0] = new ServletMapping("FileListServlet", FileListServlet.class);
        mappings[1] = new ServletMapping("DownloadFileServlet", DownloadFileServlet.class);
        mappings[2] = new ServletMapping("FileUploadServlet", FileUploadServlet.class);
        servlets = mappings;
    }

    /**
     * Replaces the shared static executor, which every later handle() call on any instance uses.
     */
    public FileServer(TaskExecutor executor) {
        FileServer.executor = executor;
    }

    @Override
    public void handle(Request request, Response response) {
        executor.execute(new RequestTask(request, response));
    }
}
