/*
 * Searches the text inside files under one target folder or under every storage volume, and
 * collects each matching line as a SearchHit in the caller's vector. search builds a regex from
 * the query and posts a Start event. searchAll then walks folders breadth-first through
 * searchDirectory, which hands each file to a shared five-thread pool where searchFile reads it
 * line by line. All workers share matchCount, one progress object and the results vector, and they
 * stop once options.cancelled is set or matchCount passes 1000. The pool made in the constructor
 * is shut down at the end of searchAll, so each instance serves a single search.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.mount.StorageHelper;
import app.bitmapcache.ViewerSettings;
import search.SearchHit;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import throttle.BoundedExecutor;

public class ContentSearcher {

    private FullSearchService service;
    private FullSearchService.SearchWork options;
    private Pattern pattern;
    /**
     * The caller's vector, set in search; searchFile tasks on several threads add to it, relying
     * on Vector's per-call locking.
     */
    private Vector results;
    /**
     * Absolute path of DCIM/.thumbnails on the storage volume that equals targetFolder; folders
     * below the top whose path contains it are skipped, and it is cleared to null when search
     * ends.
     */
    private String thumbnailDir;

    /**
     * Total hits across all worker threads; it is incremented under synchronized(this) in
     * searchFile and read without the lock elsewhere as a stop check against 1000.
     */
    private volatile int matchCount = 0;
    /**
     * Time of the last progress post, used by workers (without a lock) to space updates at least
     * 1500 ms apart.
     */
    private volatile long lastNotifyTime = 0;

    private ExecutorService executor;
    /**
     * searchDirectory submits every file task through this wrapper, built with a bound of 5 over
     * executor, rather than to executor directly.
     */
    private BoundedExecutor throttle;


    /**
     * One instance per search, shared by all workers and passed with every notification; fileCount
     * counts files opened, matchCount mirrors the shared counter, and overflow marks the 1000-hit
     * cap.
     */
    public static class SearchProgress {
        public SearchStatus status;
        public String keyword;
        public boolean canceled;
        public int matchCount;
        public int fileCount;
        public boolean overflow;
    }

    /**
     * This class sets Start, OverFound and End on its progress object; Update is never set here.
     */
    public enum SearchStatus {
        Start, End, Update, OverFound
    }


    public ContentSearcher(FullSearchService service, FullSearchService.SearchWork searchOption) {
        this.service = service;
        this.options = searchOption;

        /* Create thread pool with 5 fixed threads */
        executor = Executors.newFixedThreadPool(5);
        throttle = new BoundedExecutor(5, executor);
    }

    /**
     * Backslash-escapes every regex metacharacter so a plain query matches literally, e.g.
     * "a.b(1)" becomes "a\.b\(1\)"; other characters, including '-', pass unchanged.
     */
    private String escapeRegex(String str) {
        StringBuilder builder = new StringBuilder();
        String specialRegexChars = ".^$[]{}*+?|()\\";
        for (int i = 0, len = str.length(); i < len; i++) {
            char ch = str.charAt(i);
            if (specialRegexChars.indexOf(ch) >= 0) {
                builder.append('\\');
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Fallback for a query that fails to compile: each *, + or ? is wrapped in a character class
     * so it matches literally, e.g. "a*b" becomes "a[*]b", while all other syntax is left as is.
     */
    private String escapeWildcards(String str) {
        StringBuilder builder = new StringBuilder();
        String specialRegexChars = "*+?";
        for (int i = 0, len = str.length(); i < len; i++) {
            char ch = str.charAt(i);
            if (specialRegexChars.indexOf(ch) >= 0) {
                builder.append('[').append(ch).append(']');
            }
            else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Both the folder walkers and the file readers poll this between steps, so a user cancel or
     * passing 1000 hits stops every thread soon after.
     */
    private boolean isCancelled() {
        return options.cancelled || matchCount > 1000;
    }

    /**
     * Walks breadth-first from topFolder using a FIFO queue, lists each folder (filtered by
     * extension when the options ask for it), queues subfolders when includeSubfolder is set, and
     * submits each file as a searchFile task. It returns once tasks are queued, not once they
     * finish; searchAll does the waiting.
     */
    private void searchDirectory(final SearchProgress progress, File topFolder) {
        if (isCancelled())
            return;

        File[] files = null;
        LinkedList<File> folders = new LinkedList<>();

        if (topFolder == null)
            return;
        folders.add(topFolder);

        while (!folders.isEmpty()) {
            if (isCancelled())
                break;

            File folder = folders.poll();
            if (folder == null)
                continue;

            // topFolder itself is exempt, so a search started inside the thumbnails folder still
            // runs; because the test uses contains, every folder deeper under it is skipped as
            // well.
            if (topFolder != folder && StringUtils.isNotEmpty(thumbnailDir) && folder.getAbsolutePath().contains(thumbnailDir)) {
                continue;
            }

            // No filter when all extensions are allowed or the extension list is empty.
            if (options.allFileExt || options.fileExts.size() == 0) {
                files = folder.listFiles();
            }
            else {
                // Keeps every directory so the walk can still descend, and keeps a file when its
                // lowercased extension (text after the last dot) equals an entry; "*" accepts any
                // file with an extension and "?" any file without one. With {"txt","?"}:
                // "Notes.TXT" passes, "README" passes, "a.log" fails, and "b." passes because a
                // trailing dot leaves ext empty. Entries are compared as stored, so they need to
                // be lowercase and dot-free.
                files = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isFile()) {
                            String str = file.getName().toLowerCase();
                            String ext = "";
                            int i = str.lastIndexOf('.');
                            if (i >= 0 && i < str.length() - 1) {
                                ext = str.substring(i + 1).toLowerCase();
                            }

                            for (String s : options.fileExts) {
                                if (s.length() == 0)
                                    continue;

                                if (s.equals("*")) {
                                    if (ext.length() > 0)
                                        return true;
                                }
                                else if (s.equals("?")) {
                                    if (ext.length() == 0)
                                        return true;
                                }
                                else if (s.equals(ext)) {
                                    return true;
                                }
                            }
                        }
                        else if (file.isDirectory()) {
                            return true;
                        }
                        return false;
                    }
                });
            }


            if (isCancelled())
                break;

            if (files != null) {
                for (File file : files) {
                    if (isCancelled())
                        break;
                    if (matchCount > 1000)
                        break;

                    if (file.isDirectory()) {
                        if (options.includeSubfolder) {
                            folders.add(file);
                        }
                    }
                    else if (file.isFile()) {
                        final File s = file;
                        throttle.execute(new Runnable() {
                            public void run() {
                                // A task may start long after it was queued, so it rechecks the
                                // cap before opening the file.
                                if (matchCount > 1000)
                                    return;
                                try {
                                    searchFile(progress, s);
                                }
                                catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Chooses the start folders, runs searchDirectory on them, then blocks until every queued file
     * task ends. For a single target, thumbnailDir is set only when targetFolder is itself a
     * storage volume root, compared by canonical path. With allStorage and several volumes, each
     * volume is walked on its own thread of a separate pool, waited on for up to 600 seconds.
     */
    private void searchAll(final SearchProgress progress) {
        // Refreshes the mount list so storageVolumes is current before it is iterated.
        StorageHelper.refreshStorages();
        if (!options.allStorage) {
            for (File tmp : (Vector<File>) ViewerSettings.storageVolumes) {
                if (FileUtils2.isSameCanonicalPath(tmp, new File(options.targetFolder))) {
                    File tn = new File(tmp, "DCIM/.thumbnails");
                    thumbnailDir = tn.getAbsolutePath();
                    break;
                }
            }
            File top = new File(options.targetFolder);
            if (top.exists()) {
                searchDirectory(progress, top);
            }
        }
        else {
            ArrayList<File> folders = new ArrayList<>();
            for (File f : (Vector<File>) ViewerSettings.storageVolumes) {
                folders.add(f);
            }

            if (folders.size() > 1) {
                final ExecutorService exec = Executors.newFixedThreadPool(folders.size());
                for (final File folder : folders) {
                    exec.execute(new Runnable() {
                        public void run() {
                            searchDirectory(progress, folder);
                        }
                    });
                }

                // This will make the executor accept no new threads
                // and finish all existing threads in the queue
                exec.shutdown();
                // Wait until all threads are finish
                try {
                    exec.awaitTermination(600, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }
            }
            else if (folders.size() == 1) {
                searchDirectory(progress, folders.get(0));
            }
        }
        // The file pool is shut down only after every walker has submitted its files, so queued
        // tasks still run; the wait has no practical timeout, so search returns only when all
        // searchFile tasks are done.
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        catch (InterruptedException e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Delivers the same progress object twice: synchronously to the service on the calling thread,
     * and as an event posted through the main thread's handler. Because the object is shared and
     * mutable, the main-thread listener sees whatever values it holds when the runnable runs.
     */
    private void notifyProgress(final SearchProgress x) {
        service.onSearchEvent(EventBusHelper.EventType.TextSearch, x);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.TextSearch, x));
            }
        });
        lastNotifyTime = System.currentTimeMillis();
    }

    /**
     * Skips files over 20 MB (20 * 1024 * 1024 = 20971520 bytes), picks a charset, then reads line
     * by line and records a SearchHit with the 1-based line number for each line where the pattern
     * finds a match. A line counts once even if it matches several times.
     */
    void searchFile(final SearchProgress progress, File file) {
        if (isCancelled())
            return;
        if (file == null)
            return;
        
        InputStream in = null;
        try {
            long max = 20 * 1024 * 1024;
            if (file.length() > max) {
                return;
            }

            in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
            String charset = null;
            if (TextUtils.isEmpty(options.charset)) {
                // Mark and reset with the 64 KB buffer size let the detector peek at the start of
                // the file and rewind, so the reader begins at byte 0.
                in.mark(64 * 1024);
                charset = new CharsetDetector().detectCharset(in, false);
                in.reset();
            }
            else {
                charset = options.charset;
            }


            try {
                BufferedReader reader = null;
                // When detection yields no charset, the platform default charset is used.
                if (charset != null)
                    reader = new BufferedReader(new InputStreamReader(in, charset), 8 * 1024);
                else
                    reader = new BufferedReader(new InputStreamReader(in), 8 * 1024);
                // Each task reuses one Matcher for all lines of its file through reset; Matcher is
                // not thread-safe, so it is never shared between tasks.
                Pattern p = this.pattern;
                int lineCount = 0;
                Matcher matcher = null;

                // Locked because several tasks update the shared progress object at once.
                synchronized (this) {
                    progress.fileCount++;
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled())
                        break;

                    lineCount++;
                    if (matcher == null) {
                        matcher = p.matcher(line);
                    }
                    else {
                        matcher.reset(line);
                    }

                    if (matcher.find()) {
                        // The cap check and the increment happen together under the lock, so at
                        // most 1001 hits are recorded: the hit that lifts the count from 1000 to
                        // 1001 is kept and triggers OverFound, and any later hit in any thread
                        // stops here.
                        synchronized (this) {
                            if (matchCount > 1000)
                                break;
                            progress.matchCount = ++matchCount;
                        }
                        SearchHit hit = new SearchHit(file, lineCount, line, charset);
                        results.add(hit);

                        // Posts an update only when more than 1500 ms have passed since the last
                        // post from any thread.
                        if ((System.currentTimeMillis() - lastNotifyTime) > 1500) {
                            notifyProgress(progress);
                            lastNotifyTime = System.currentTimeMillis();
                        }

                        // Reaching the cap posts OverFound at once, bypassing the 1500 ms spacing.
                        if (matchCount > 1000) {
                            progress.status = SearchStatus.OverFound;
                            progress.overflow = true;
                            notifyProgress(progress);
                            break;
                        }

                        if (isCancelled())
                            break;
                    }
                }
                // Closing the reader also closes in; the finally block closes in again when an
                // exception skips these lines.
                reader.close();
                in.close();

                // A last spaced post after each file, so counts such as fileCount reach listeners
                // even when no hit triggered a post.
                if ((System.currentTimeMillis() - lastNotifyTime) > 1500) {
                    notifyProgress(progress);
                    lastNotifyTime = System.currentTimeMillis();
                }
            }
            catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
        catch (OutOfMemoryError ex) {
            AppLog.logThrowable(ex);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

        
    /**
     * Searches the contents of text files and adds the matching lines to the given vector.
     */
    public void search(Vector out)
    {
        // Nothing is posted, not even Start, when external storage is unreadable or the query is
        // empty.
        if (!FileUtils2.canReadExternalStorage())
            return;

        this.results = out;

        if (!StringUtils.isNotEmpty(options.query))
            return;

        String key = options.query;
        // Unless regex mode is on, the query is escaped to a literal; with ignoreCase,
        // UNICODE_CASE extends case folding beyond ASCII.
        if (!options.useRegularExp) {
            key = escapeRegex(key);
        }

        if (options.ignoreCase) {
            try {
                pattern = Pattern.compile(key, Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                AppLog.logThrowable(e);
                String s = escapeWildcards(key);
                try {
                    pattern = Pattern.compile(s, Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e1) {
                    AppLog.logThrowable(e1);
                    // If the retry also fails, search returns here before any Start event is
                    // posted.
                    if (e1.getMessage() != null) {
                        return;
                    }
                }
            }
        }
        else {
            try {
                pattern = Pattern.compile(key);
            } catch (PatternSyntaxException e) {
                AppLog.logThrowable(e);
                String s = escapeWildcards(key);
                try {
                    pattern = Pattern.compile(s);
                } catch (PatternSyntaxException e1) {
                    AppLog.logThrowable(e1);
                    if (e1.getMessage() != null) {
                        e1.getMessage();
                        return;
                    }
                }
            }
        }

        // Start is posted only after a pattern has compiled.
        SearchProgress progress = new SearchProgress();
        progress.status = SearchStatus.Start;
        progress.keyword = options.query;
        notifyProgress(progress);

        searchAll(progress);
        // A SearchHit instance serves as the comparator; a cancelled search leaves results in the
        // order threads added them.
        if (!options.cancelled) {
            Collections.sort(this.results, new SearchHit());
        }
        thumbnailDir = null;

        progress.status = SearchStatus.End;
        // canceled reflects only options.cancelled; stopping at the 1000-hit cap is reported
        // through overflow instead.
        progress.canceled = options.cancelled;
        notifyProgress(progress);
    }
}
