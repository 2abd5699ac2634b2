/*
 * Runs an FTP session on its own worker thread and reports progress both to registered listeners
 * and to an on-screen progress dialog. A caller registers listeners, calls startSession with
 * connection parameters, then enqueues commands. run() logs in, reports a "login" result, then
 * takes commands one at a time from a queue guarded by this Client's monitor. processCommand
 * dispatches on each command's runtime type, performs it through the FtpConnection, relists the
 * directory where relevant and reports a result. Transfer events reach FtpCmdProgressDialog
 * through TransferListener, and a lost control channel triggers a reconnect that returns to the
 * last known directory.
 */
package org.nornevio.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ftp.FtpConnection;
import ftp.FtpFileInfo;
import ftp.LogLevel;
import ftp.TransferEventListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import commands.ChangeDirCommand;
import commands.ConnectionParams;
import commands.CloseCommand;
import commands.DeleteCommand;
import commands.DownloadCommand;
import commands.FileEntry;
import commands.FtpCommand;
import commands.ListCommand;
import commands.LoginCommand;
import commands.MakeDirCommand;
import commands.ReconnectCommand;
import commands.RootCommand;
import commands.SingleDownloadCommand;
import commands.UploadCommand;

import listeners.ResultListener;
import listeners.StatusListener;

import transfer.FileDownloader;
import transfer.FileDeleter;
import transfer.FileUploader;

import org.nornevio.com.enterprisedt.net.ftp.ControlChannelIOException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.FileUtils;
import resources.ResourceUtil;
import callback.DialogCallback;

/**
 * Connect to FTP site to download or upload files.
 *
 */
public class Client extends Thread {

    /**
     * A dialog to indicate the progress of a download and upload.
     */
    public static class FtpCmdProgressDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Mode values passed to create; onCreate compares the stored mode against them to pick the
         * subtitle prefix, and any other value gets the generic target prefix.
         */
        public static int MODE_DOWNLOAD = 1;
        public static int MODE_UPLOAD = 2;

        private Activity activity;
        private TextView infoText1 = null;
        private ProgressBar progressBar = null;
        private TextView infoText2 = null;
        private Button openButton = null;
        private Button cancelButton = null;

        private boolean cancelled = false;
        /**
         * These progress fields are written by the transfer event methods and read later by
         * updateProgress in runnables posted to the UI thread, so the display shows whatever the
         * fields hold when the runnable runs.
         */
        public String fileName;
        public long fileSize;
        /**
         * Incremented once per start event and never reset, so it counts the files begun in this
         * dialog; Client creates a fresh dialog for each transfer command.
         */
        public long fileCount;
        public long bytesDone;
        public long totalBytes;
        public String subtitle;
        private boolean finished = false;
        private String hint = "";
        private boolean succeeded = false;
        private boolean nightMode = false;
        /**
         * Invoked with succeeded when a button is pressed and with null when the dialog is
         * cancelled; Client's callbacks use it to cancel all transfers on the connection.
         */
        private DialogCallback<Boolean> callback;
        private String targetPath;

        private int mode;

        /**
         * Registers itself as cancel listener so that a back press or a cancel() call reaches
         * onCancel.
         */
        public FtpCmdProgressDialog(Activity activity) {
            super(activity);
            setOnCancelListener(this);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Window features must be requested before content is added, which is why this
            // precedes super.onCreate and setContentView.
            this.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ftp_cmd_progressbar_dialog);
            // The flag only chooses the alternate icon resource when ThemeUtils.isLightTheme
            // reports true.
            nightMode = ThemeUtils.isLightTheme(getContext());
            int normalIcon = ResourceUtil.getIconResource(0);
            int icon = normalIcon;
            if (nightMode) {
                icon = ResourceUtil.getIconResource(2);
            }
            this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
            infoText1 = findViewById(R.id.infotext1);
            progressBar = findViewById(R.id.progress1);
            infoText2 = findViewById(R.id.infotext2);
            // The open button is wired to onClick but starts disabled and hidden.
            openButton = findViewById(R.id.openBtn);
            openButton.setOnClickListener(this);
            openButton.setEnabled(false);
            openButton.setVisibility(View.GONE);
            cancelButton = findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);
            /** maximum value generally 100, but we change it for more precise value */
            progressBar.setMax(1000);

            // Builds the prefix of the second info line from mode and targetPath, both set by
            // create before show(); for example MODE_UPLOAD with "/pub" gives the upload-to string
            // followed by " /pub", while an empty targetPath leaves subtitle empty so
            // updateProgress shows no second line.
            if (StringUtils.isNotEmpty(targetPath)) {
                if (mode == MODE_DOWNLOAD) {
                    subtitle = activity.getString(R.string.ftp_download_to) + " " + targetPath;
                } else if (mode == MODE_UPLOAD) {
                    subtitle = activity.getString(R.string.ftp_upload_to) + " " + targetPath;
                } else {
                    subtitle = activity.getString(R.string.ftp_target) + " " + targetPath;
                }
            } else {
                subtitle = "";
            }
        }

        /**
         * Fields are assigned before show() because show() triggers onCreate, which reads mode and
         * targetPath; the dialog ignores outside touches and is shown at once, so this must run on
         * the UI thread, as Client's callers do.
         */
        public static FtpCmdProgressDialog create(Activity activity, int mode, String title, String targetPath, DialogCallback<Boolean> callback) {
            FtpCmdProgressDialog dialog = new FtpCmdProgressDialog(activity);
            dialog.setCanceledOnTouchOutside(false);
            dialog.mode = mode;
            dialog.callback = callback;
            dialog.targetPath = targetPath;
            dialog.setTitle(title);
            dialog.show();
            return dialog;
        }

        /**
         * Method invoked when download of a file starts.
         *
         * @param remoteFile the remote file to get
         */
        public void onDownloadStarted(final String remoteFile, final long size) {
            // Resets the per-file counters and bumps fileCount on the calling thread before
            // posting the redraw; the posted runnable reads the fields, not these parameters.
            fileName = remoteFile;
            fileSize = size;
            bytesDone = 0;
            totalBytes = 0;
            ++fileCount;
            // The redraw is posted because views may only be touched on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the redraw once the activity is finishing, so late transfer events do
                    // not touch views of a closing screen.
                    if (activity.isFinishing())
                        return;
                    synchronized (this) {
                        updateProgress(fileSize, bytesDone, totalBytes, fileCount);
                    }
                }
            });
        }

        /**
         * Method invoked when download of a file completes; shows the progress as full.
         */
        public void onDownloadCompleted(final String remoteFile) {
            fileName = remoteFile;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing())
                        return;
                    synchronized (this) {
                        // Passes 10 of 10 so updateProgress computes 100 percent and fills the bar
                        // to 1000, whatever the real file size.
                        updateProgress(10L, 10L, totalBytes, fileCount);
                    }
                }
            });
        }

        /**
         * Method invoked when upload of a file starts.
         *
         * @param file the file to put
         */
        public void onUploadStarted(final String file, final long size) {
            // Same reset as onDownloadStarted; uploads and downloads share the fields and the
            // display.
            this.fileName = file;
            this.fileSize = size;
            bytesDone = 0;
            totalBytes = 0;
            ++fileCount;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing())
                        return;
                    synchronized (this) {
                        updateProgress(fileSize, bytesDone, totalBytes, fileCount);
                    }
                }
            });
        }

        /**
         * Method invoked when upload of a file completes; shows the progress as full.
         */
        public void onUploadCompleted(final String file) {
            fileName = file;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing())
                        return;
                    synchronized (this) {
                        // Same fixed 10 of 10 as onDownloadCompleted, forcing a full bar.
                        updateProgress(10L, 10L, totalBytes, fileCount);
                    }
                }
            });
        }

        /**
         * Show the ongoing progress of a file transfer in the dialog.
         *
         * @param filename  Filename
         * @param bytesSent Number of bytes transferred.
         */
        public void onProgress(final String filename, final long size, final long bytesSent, long totalSentTmp, final long cntTmp) {
            // Only fileName, bytesDone and totalBytes come from the arguments; the redraw uses the
            // fileSize recorded by the last start event and the current fileCount.
            this.fileName = filename;
            this.bytesDone = bytesSent;
            this.totalBytes = totalSentTmp;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing())
                        return;
                    synchronized (this) {
                        updateProgress(fileSize, bytesDone, totalBytes, fileCount);
                    }
                }
            });
        }

        /**
         * Update the progress bar and the info texts.
         *
         * @param progress total size, bytes done, total bytes, file count
         */
        protected void updateProgress(Long... progress) {
            // progress[0] is the file size and progress[1] the bytes done; the remaining entries
            // are not read here, and the text lines read the fields instead of the arguments.
            int progressValue;
            // Known size: whole percent, truncated. Example: size 2000 with 500 bytes done gives
            // 25, shown as 250 of 1000; the completion calls pass 10 of 10, giving 100 and a full
            // bar.
            if (progress[0] > 0) {
                /** percentage of the transferred bytes */
                progressValue = (int) ((double) progress[1] / progress[0] * 100);
            } else {
                // Unknown size (zero or negative): bytes are measured against the bar maximum of
                // 1000, so 500 bytes give 50 percent, and 2000 bytes would give 200 before the cap
                // below reduces it to 90.
                int maxValue = progressBar.getMax();
                progressValue = (int) ((double) progress[1] / (double) maxValue * 100);
                /** the total is unknown, so the estimate stops at 90 percent */
                if (progressValue > 90) {
                    progressValue = 90;
                }
            }
            // Scales the percent to the 0..1000 bar, so the value set is always a multiple of 10.
            progressBar.setProgress(progressValue * 10);
            // Formatter renders bytesDone with a locale-aware unit, which is then followed by the
            // literal word byte in the first line.
            String formatSize = Formatter.formatFileSize(activity, bytesDone);
            String line1 = String.format("%s (%s byte)", fileName, formatSize);
            infoText1.setText(line1);
            String line2;
            if (StringUtils.isNotEmpty(subtitle)) {
                // Chooses the singular or plural file string from fileCount; with a count of 3 the
                // line reads the subtitle, then ", 3 " and the plural word.
                line2 = String.format("%s, %d %s", subtitle, fileCount, fileCount > 1 ? getContext().getString(R.string.ftp_files) : getContext().getString(R.string.ftp_file));
            } else {
                line2 = "";
            }
            infoText2.setText(line2);
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            if (cancelled) {
                cancelled = false;
            }
            // Cancelling, by back press or by cancel() from Client, reports null rather than a
            // Boolean, so callbacks must accept a null argument.
            callback.run(null);
        }

        @Override
        public void onClick(View v) {
            // Each button records in the callback's OPEN_BUTTON extra which one was pressed, runs
            // the callback, then dismisses; dismiss, unlike cancel, does not invoke onCancel, so
            // the callback runs once per press.
            if (openButton == v) {
                callback.putExtra("OPEN_BUTTON", true);
                callback.run(succeeded);
                dismiss();
            }
            if (cancelButton == v) {
                if (cancelled) {
                    cancelled = false;
                }
                callback.putExtra("OPEN_BUTTON", false);
                callback.run(succeeded);
                dismiss();
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }

    /**
     * Bridges connection events to the status listeners and, when one exists, the progress dialog;
     * progressDialog is read at each event, so events arriving while no dialog is shown only
     * produce status lines.
     */
    class TransferListener implements TransferEventListener {
        /**
         * Implementation of the TransferListener.
         *
         * @param source   the source from which the event arises.
         * @param fileName the file involved
         * @param size     the size of the file
         */
        @Override
        public void uploadStarted(String source, String fileName, long size) {
            notifyStatus("Started upload: " + fileName);
            if (progressDialog != null) {
                progressDialog.onUploadStarted(fileName, size);
            }
        }

        /**
         * Implementation of the TransferListener.
         *
         * @param source   the source from which the event arises.
         * @param fileName the file involved
         */
        @Override
        public void uploadCompleted(String source, String fileName) {
            notifyStatus("Completed upload: " + fileName);
            if (progressDialog != null) {
                progressDialog.onUploadCompleted(fileName);
            }
        }

        /**
         * Implementation of the TransferListener.
         *
         * @param source   the source from which the event arises.
         * @param fileName the file involved
         * @param size     the size of the file
         */
        @Override
        public void downloadStarted(String source, String fileName, long size) {
            notifyStatus("Started download: " + fileName);
            if (progressDialog != null) {
                progressDialog.onDownloadStarted(fileName, size);
            }
        }

        /**
         * Implementation of the TransferListener.
         *
         * @param source   the source from which the event arises.
         * @param fileName the file involved
         */
        @Override
        public void downloadCompleted(String source, String fileName) {
            notifyStatus("Completed download: " + fileName);
            if (progressDialog != null) {
                progressDialog.onDownloadCompleted(fileName);
            }
        }

        /**
         * Pass a reply received from the server to the status listeners.
         */
        @Override
        public void replyReceived(String source, String msg) {
            notifyStatus("Reply received: " + msg);
        }

        /**
         * Output a sent command to stdout and to the status listeners.
         */
        @Override
        public void commandSent(String source, String msg) {
            // Sent commands go both to stdout and to the status listeners, while replies above go
            // only to the listeners.
            System.out.println("Command sent: " + msg);
            notifyStatus("Command sent: " + msg);
        }

        /**
         * Implementation of the TransferListener.
         *
         * @param source    the source from which the event arises.
         * @param filename  Filename
         * @param bytesSent Number of bytes transferred.
         */
        @Override
        public void bytesTransferred(String source, String filename, long bytesSent) {
            // Passes the dialog's own fileSize, recorded by the preceding start event, as the
            // size, plus zeros for the running total and count; onProgress stores the zero total
            // in totalBytes.
            System.out.println("Bytes transferred=" + bytesSent);
            notifyStatus("Bytes transferred=" + bytesSent);
            if (progressDialog != null) {
                progressDialog.onProgress(filename, progressDialog.fileSize, bytesSent, 0, 0);
            }
        }
    }

    private Activity activity;
    private ConnectionParams connectionParams;
    private FtpConnection ftpConnection;
    /**
     * Raw Vectors holding StatusListener and ResultListener objects; the add methods prevent
     * duplicates and the notify methods cast each element back.
     */
    private Vector statusListeners;
    private Vector resultListeners;
    /**
     * True from startSession until stopSession or the end of run(); the worker loop and the
     * reconnect path check it to decide whether to continue and whether to report.
     */
    protected boolean running;
    /**
     * FIFO queue of FtpCommand objects, changed under this Client's monitor by enqueue, the worker
     * loop and stopSession; the worker waits on the same monitor for it to fill.
     */
    protected ArrayList commandQueue;
    /**
     * Replaced for each transfer command on the UI thread and cleared by cancelProgressDialog or
     * disconnect; TransferListener reads it at every event.
     */
    private FtpCmdProgressDialog progressDialog;
    /**
     * Set only while the worker sits in pauseBriefly, so wakeWaiter notifies only when a waiter
     * exists.
     */
    private AtomicBoolean waiting;

    /**
     * Gate for enqueue: set after login in run(), refreshed after each command, and false during
     * and after a failed reconnect, when new commands are dropped.
     */
    private boolean connected;
    /**
     * Last remote directory observed after a command; the reconnect path returns to it.
     */
    private String currentDir;

    /**
     * Only prepares state; no connection is made until startSession starts the thread.
     */
    public Client(Activity activity) {
        this.statusListeners = new Vector();
        this.resultListeners = new Vector();
        this.running = false;
        this.commandQueue = new ArrayList();
        this.waiting = new AtomicBoolean(false);
        this.activity = activity;
    }

    /**
     * Posts the dismissal to the UI thread; runnables posted from the worker run in order, so a
     * cancel posted before a new dialog's creation runs first. cancel() fires onCancel, whose
     * callback asks the connection to cancel all transfers.
     */
    private void cancelProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Fill the command's file list with the current directory listing of the connected FTP server.
     *
     * @param command the FTP command so far
     * @return true if successful, a false if there is no listing
     */
    private boolean loadListing(FtpCommand command) throws IOException, ParseException, FTPException {
        // The list is cleared first, so on a null listing the command carries an empty list and
        // the result is false.
        boolean res = false;
        command.getFileList().clear();
        FtpFileInfo[] flist = listCurrentDirectory();
        if (flist != null) {
            for (int i = 0; i < flist.length; i++) {
                command.getFileList().add(flist[i]);
            }
            // True even for an empty directory, since only a null array counts as failure.
            res = true;
        }

        return res;
    }

    /**
     * Connect and login to the server
     *
     * @param host host name of the FTP server to connect
     * @param port port number of the FTP server function
     * @param user username of the FTP server to use
     * @param pass password of the FTP server to use
     * @return true if it connected, false if error and did not connect
     */
    private boolean connect(String host, int port, String user, String pass) {
        // Any previous connection is closed first, so reconnecting replaces a connection rather
        // than leaving two open; a failure there is only logged.
        if (ftpConnection != null) {
            try {
                ftpConnection.disconnect();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        ftpConnection = new FtpConnection();
        configureLogging();
        boolean ret = false;
        try {
            ftpConnection.setRemoteHost(host);
            ftpConnection.setRemotePort(port);
            ftpConnection.setUserName(user);
            ftpConnection.setPassword(pass);
            // Events from this connection drive the status listeners and the progress dialog
            // through TransferListener.
            ftpConnection.setEventListener(new TransferListener());
            ftpConnection.getAdvancedSettings().setTransferBufferSize(500);
            ftpConnection.getAdvancedSettings().setTransferNotifyInterval(1000);
            // An empty encoding is replaced by UTF-8 and written back into connectionParams, so
            // later reconnects use the same value.
            if (TextUtils.isEmpty(connectionParams.getEncoding())) {
                connectionParams.setEncoding("UTF-8");
            }
            ftpConnection.setControlEncoding(connectionParams.getEncoding());
            ftpConnection.connect();
            // The result is the connection's own connected state, not merely the absence of an
            // exception.
            ret = ftpConnection.isConnected();
        } catch (Exception e) {
            // On any failure the half-built connection is closed and dropped, leaving
            // ftpConnection null and the method returning false.
            ErrorLogger.log(e);
            if (ftpConnection != null) {
                try {
                    ftpConnection.disconnect();
                } catch (Exception e2) {
                    ErrorLogger.log(e2);
                } finally {
                    ftpConnection = null;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null only when there is no connection; otherwise lists "." (the server's current
     * directory) and echoes each name to stdout.
     */
    private FtpFileInfo[] listCurrentDirectory() throws IOException, ParseException, FTPException {
        if (ftpConnection == null) {
            return null;
        }
        FtpFileInfo[] flist = ftpConnection.listDirectory(".");
        for (int i = 0; i < flist.length; i++) {
            System.out.println(flist[i].getName());
        }
        return flist;
    }

    /**
     * Configure logging for commands and replies sent to stdout.
     */
    public void configureLogging() {
        // Does nothing before connect creates a connection; connect calls this right after
        // constructing one.
        if (ftpConnection == null) {
            return;
        }
        try {
            ftpConnection.getLogger().setLevel(LogLevel.INFO);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Start the session(s) of FTP.
     *
     * @param connectionParams the parameters for starting the connections
     */
    public void startSession(ConnectionParams connectionParams) {
        // Ignored while a session runs. A Thread can be started only once, so a Client serves one
        // session; connected is set inside run(), so enqueue accepts commands only after that
        // login.
        if (running) {
            return;
        }
        this.connectionParams = connectionParams;
        running = true;
        this.start();
    }

    public void close() {
        stopSession();
    }

    /**
     * Pause processing a bit for just a brief time.
     */
    public synchronized void pauseBriefly() {
        // Waits on this Client's monitor for up to 2000 ms; wakeWaiter ends the wait early once
        // the UI thread has created the dialog. If that runnable runs before waiting is set, its
        // notify is skipped and the full 2000 ms elapse.
        waiting.set(true);
        try {
            this.wait(2000);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        waiting.set(false);
    }

    /**
     * Deal with a command and notify any listeners that we've completed (yes,
     * also if there's an error).
     *
     * @param command the command to run
     */
    public void processCommand(FtpCommand command) {
        // success stays false unless a branch sets it, so an unmatched command type or an
        // exception yields a false result.
        boolean success = false;
        try {
            if (command instanceof ListCommand) {
                // Lists the current directory into the command without changing it.
                success = loadListing(command);
            } else if (command instanceof ChangeDirCommand) {
                ChangeDirCommand cmd = (ChangeDirCommand) command;
                // The listing taken after changing directory becomes the result; a failure in
                // changeDirectory skips the listing and reaches the catch blocks below.
                ftpConnection.changeDirectory(cmd.directory);
                success = loadListing(command);
            } else if (command instanceof RootCommand) {
                RootCommand cmd = (RootCommand) command;
                try {
                    // If moving to the parent fails with an FTPException, the current remote path
                    // is checked, as a local File, against the device's external storage
                    // directory; when it lies within it the client jumps to the server root,
                    // otherwise the exception is rethrown to the handlers below.
                    ftpConnection.changeToParentDirectory();
                } catch (FTPException fe) {
                    ErrorLogger.log(fe);
                    String newPath = ftpConnection.getRemoteDirectory();
                    if (StringUtils.isNotEmpty(newPath) && FileUtils.isWithinDirectory(new File(newPath), Environment.getExternalStorageDirectory())) {
                        ftpConnection.changeDirectory("/");
                    } else {
                        throw fe;
                    }
                }
                success = loadListing(command);
            } else if (command instanceof SingleDownloadCommand) {
                // Any dialog left from a previous command is dismissed before a new one is created
                // on the UI thread.
                cancelProgressDialog();
                try {
                    SingleDownloadCommand cmd = (SingleDownloadCommand) command;
                    final long size = cmd.fileSize;
                    // The dialog must be built on the UI thread while the worker blocks in
                    // pauseBriefly until wakeWaiter is called or 2000 ms pass. The dialog's
                    // callback, run on a button press or on cancel, aborts all transfers on this
                    // connection.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                String downloadingStr = activity.getString(R.string.ftp_downloading);
                                progressDialog = FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.MODE_DOWNLOAD, downloadingStr, "", new DialogCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        try {
                                            ftpConnection.cancelAllTransfers();
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }
                                    }
                                });
                                wakeWaiter();
                            }
                        }
                    });
                    /** give some time to show the progress dialog */
                    pauseBriefly();
                    // The dialog has an empty target, so no second line is shown; success is
                    // judged by a regular file existing at localDir joined with fileName after the
                    // call.
                    ftpConnection.downloadFile(cmd.localDir, cmd.fileName, size);
                    File f = new File(cmd.localDir + File.separator + cmd.fileName);
                    success = f.exists() && f.isFile();
                } catch (Exception e) {
                    // Exceptions of any kind, including a lost control channel, end here and never
                    // reach the reconnect path; the result is reported with success false.
                    ErrorLogger.log(e);
                    notifyMessage(activity.getString(R.string.error_file_downloading));
                }
            } else if (command instanceof DownloadCommand) {
                cancelProgressDialog();
                try {
                    final DownloadCommand cmd = (DownloadCommand) command;
                    final String localDir = cmd.localDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                String downloadingStr = activity.getString(R.string.ftp_downloading);
                                progressDialog = FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.MODE_DOWNLOAD, downloadingStr, localDir, new DialogCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        try {
                                            ftpConnection.cancelAllTransfers();
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }
                                    }
                                });
                                wakeWaiter();
                            }
                        }
                    });
                    /** give some time to show the progress dialog */
                    pauseBriefly();
                    // Directories are fetched recursively through FileDownloader and plain files
                    // directly with their listed size; entries that are neither are skipped.
                    for (int i = 0; i < cmd.files.size(); i++) {
                        FileEntry fe = (FileEntry) cmd.files.get(i);
                        if (fe.isDirectory()) {
                            FileDownloader fd = new FileDownloader(ftpConnection, ftpConnection.getFtpClient());
                            fd.downloadDirectory(cmd.localDir, fe.getPath());
                        } else if (fe.isFile()) {
                            ftpConnection.downloadFile(cmd.localDir, fe.getPath(), fe.getSize());
                        }
                    }
                    // Reached only when every entry finished without an exception; the first
                    // failure aborts the rest and reports false.
                    success = true;
                    notifyMessage(activity.getString(R.string.msg_succeed_download_file));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyMessage(activity.getString(R.string.error_file_downloading));
                }
            } else if (command instanceof UploadCommand) {
                cancelProgressDialog();
                try {
                    final UploadCommand cmd = (UploadCommand) command;
                    final String remoteDir = cmd.remoteDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                String uploadingStr = activity.getString(R.string.ftp_uploading);
                                progressDialog = FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.MODE_UPLOAD, uploadingStr, remoteDir, new DialogCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        try {
                                            ftpConnection.cancelAllTransfers();
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }
                                    }
                                });
                                wakeWaiter();
                            }
                        }
                    });
                    /** give some time to show the progress dialog */
                    pauseBriefly();
                    // Each entry is uploaded by its local path through a new FileUploader; the
                    // size passed for a file is its local length.
                    for (int i = 0; i < cmd.files.size(); i++) {
                        FileEntry fe = (FileEntry) cmd.files.get(i);
                        if (fe.isDirectory()) {
                            FileUploader fu = new FileUploader(ftpConnection.getFtpClient());
                            fu.uploadDirectory(fe.getPath());
                        } else if (fe.isFile()) {
                            FileUploader fu = new FileUploader(ftpConnection.getFtpClient());
                            fu.uploadFile(fe.getPath(), new File(fe.getPath()).length());
                        }
                    }
                    // Success depends on relisting the remote directory afterwards, which also
                    // refreshes the command's file list for the caller.
                    success = loadListing(command);
                    notifyMessage(activity.getString(R.string.msg_succeed_upload_file));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyMessage(activity.getString(R.string.error_file_uploading));
                }
            } else if (command instanceof ReconnectCommand) {
                try {
                    ReconnectCommand cmd = (ReconnectCommand) command;
                    // Calls rename with the command's old and new names, then relists; an
                    // exception leaves success false and no message is shown.
                    ftpConnection.rename(cmd.oldName, cmd.newName);
                    success = loadListing(command);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else if (command instanceof MakeDirCommand) {
                try {
                    MakeDirCommand cmd = (MakeDirCommand) command;
                    ftpConnection.createDirectory(cmd.dirName);
                    success = loadListing(command);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else if (command instanceof DeleteCommand) {
                try {
                    DeleteCommand cmd = (DeleteCommand) command;
                    // Directories and files are removed through FileDeleter; the first failure
                    // stops the loop, skips the relisting and shows the delete error message.
                    for (int i = 0; i < cmd.files.size(); i++) {
                        FileEntry fe = (FileEntry) cmd.files.get(i);
                        if (fe.isDirectory()) {
                            FileDeleter fd = new FileDeleter(ftpConnection, ftpConnection.getFtpClient());
                            fd.deleteDirectory(fe.getPath());
                        } else if (fe.isFile()) {
                            FileDeleter fd = new FileDeleter(ftpConnection, ftpConnection.getFtpClient());
                            fd.deleteFile(fe.getPath());
                        }
                    }
                    success = loadListing(command);
                    notifyMessage(activity.getString(R.string.msg_succeed_delete_file));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyMessage(activity.getString(R.string.error_file_deleting));
                }
            } else if (command instanceof CloseCommand) {
                // A CloseCommand deliberately raises ControlChannelIOException, sending it through
                // the reconnect path below just like a dropped control channel.
                throw new ControlChannelIOException("");
            }
            // Refreshed after each command that did not throw, so enqueue and getCurrentDir
            // reflect the latest server state.
            connected = ftpConnection.isConnected();
            currentDir = ftpConnection.getRemoteDirectory();
        } catch (ControlChannelIOException ioe) {
            ErrorLogger.log(ioe);
            notifyStatus(command.toString());
            // While the session is stopping, returns without reconnecting or reporting a result.
            if (!running) {
                return;
            }
            notifyMessage(activity.getString(R.string.ftp_reconnect_server));
            // Pending commands are discarded, and enqueue drops new ones until the reconnect below
            // restores connected.
            synchronized (this) {
                connected = false;
                commandQueue.clear();
            }
            // Reconnects with the stored parameters, then returns to currentDir, the directory
            // recorded after the last command that completed. On success a fresh ChangeDirCommand
            // carrying the new listing is reported in place of the command that failed, and the
            // method returns early.
            boolean connectResult = connect(connectionParams.getHost(), connectionParams.getPort(), connectionParams.getUserName(), connectionParams.getPassword());
            if (connectResult && running) {
                try {
                    ChangeDirCommand cmd = new ChangeDirCommand(currentDir);
                    ftpConnection.changeDirectory(cmd.directory);
                    FtpFileInfo[] flist = listCurrentDirectory();
                    if (flist != null) {
                        for (int i = 0; i < flist.length; i++) {
                            cmd.getFileList().add(flist[i]);
                        }
                        success = true;
                    }
                    notifyResult(cmd.getName(), success, cmd);
                    // connected is restored only after the directory change and the listing
                    // succeed; if either throws, it stays false.
                    connected = true;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            notifyStatus(command.toString());
        }
        // Reached after a normal command, a generic exception or a failed reconnect; dismissing
        // the dialog also triggers its cancel callback, and the result goes to listeners only
        // while the session runs.
        cancelProgressDialog();
        if (running) {
            notifyResult(command.getName(), success, command);
        }
    }

    /**
     * Add a listener for any status returned from the server
     *
     * @param listener the StatusListener to be notified
     */
    public void addStatusListener(StatusListener listener) {
        // Duplicates, as judged by equals, are ignored.
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * Add a listener interested in the final result of communicating with the FTP.
     *
     * @param listener the Result Listener to be notified
     */
    public void addResultListener(ResultListener listener) {
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    /**
     * Notify any waiting thread.
     */
    public synchronized void wakeWaiter() {
        // Notifies only when pauseBriefly has marked a waiter; the worker loop in run() is woken
        // through enqueue and stopSession instead.
        if (waiting.get()) {
            this.notify();
        }
    }

    /**
     * Disconnect FTP connection
     */
    public void disconnect() {
        // Returns at once when no connection exists; otherwise the dialog is cancelled on the
        // calling thread, then the connection is closed and dropped even if disconnect throws.
        if (ftpConnection == null) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        try {
            ftpConnection.disconnect();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            ftpConnection = null;
        }
    }

    /**
     * Tell the session to stop and interrupt the worker thread.
     */
    public void stopSession() {
        try {
            // Under the monitor the worker waits on, clearing running and the queue and then
            // notifying makes the wait loop in run() exit; the interrupt also reaches the worker
            // outside that loop, for instance in pauseBriefly.
            synchronized (this) {
                this.running = false;
                this.commandQueue.clear();
                this.notify();
                this.interrupt();
            }
            // Aborts any transfer in progress before the listeners are dropped and the connection
            // is closed.
            ftpConnection.cancelAllTransfers();
            statusListeners.clear();
            resultListeners.clear();
            disconnect();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Access FtpConnection object
     */
    public FtpConnection getFtpConnection() {
        // Null before connect, after a failed connect and after disconnect.
        return ftpConnection;
    }

    /**
     * Get a current directory of the FTP connection
     */
    public String getCurrentDir() {
        // Null until a command completes without an exception.
        return currentDir;
    }

    @Override
    public void run() {
        // Runs on the worker thread: login happens here and its outcome is reported as the "login"
        // result with a new LoginCommand; if login fails, the loop is skipped and the thread ends.
        boolean loggedIn = connect(connectionParams.getHost(), connectionParams.getPort(), connectionParams.getUserName(), connectionParams.getPassword());
        connected = loggedIn;
        notifyResult("login", loggedIn, new LoginCommand());
        while (loggedIn) {
            FtpCommand command;
            synchronized (this) {
                if (!running) {
                    break;
                }
                try {
                    // Waits on this Client's monitor until enqueue or stopSession notifies; an
                    // interrupt ends the wait and running is checked again.
                    while (running && this.commandQueue.isEmpty()) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }
                if (!running) {
                    break;
                }
                // Commands are taken in order from the head; processing happens outside the lock,
                // so enqueue is not blocked during a transfer.
                command = (FtpCommand) this.commandQueue.remove(0);
            }
            if (command != null) {
                processCommand(command);
            }
        }
        // On exit the client is marked stopped and disconnected, and pending commands are
        // discarded.
        connected = false;
        running = false;
        commandQueue.clear();
    }

    /**
     * Check the FTP connection is alive.
     */
    public boolean isConnected() {
        // Asks the live connection rather than the connected field, returning false when none
        // exists.
        return ftpConnection != null ? ftpConnection.isConnected() : false;
    }

    /**
     * Tell any interested listeners what the status of our FTP request is.
     *
     * @param line the status update
     */
    public void notifyStatus(String line) {
        // Listeners run on the calling thread, in registration order.
        for (int i = 0; i < statusListeners.size(); i++) {
            ((StatusListener) statusListeners.get(i)).onStatus(line);
        }
    }

    /**
     * Inform any listeners for the status of a issued command.
     *
     * @param opName operation name: command name
     * @param ok     a boolean to show the status of the operation
     * @param cmd    the command
     */
    public void notifyResult(String opName, boolean ok, FtpCommand cmd) {
        // The command itself is passed so that listeners can read results such as its file list;
        // listeners run on the calling thread.
        for (int i = 0; i < resultListeners.size(); i++) {
            ((ResultListener) resultListeners.get(i)).onResult(opName, ok, cmd);
        }
    }

    /**
     * Notify any status listener about an important message.
     */
    public void notifyMessage(String msg) {
        // Same listeners as notifyStatus, but through onMessage, which here carries user-facing
        // strings from resources.
        for (int i = 0; i < statusListeners.size(); i++) {
            ((StatusListener) statusListeners.get(i)).onMessage(msg);
        }
    }

    /**
     * Enqueue a command that will be processed as soon as possible in a worker
     * thread.
     *
     * @param command the FTP command to be issued
     */
    public void enqueue(FtpCommand command) {
        // Commands are accepted only while connected and are otherwise dropped without notice; the
        // notify wakes the worker blocked in run().
        synchronized (this) {
            if (connected) {
                this.commandQueue.add(command);
                this.notify();
            }
        }
    }
}
