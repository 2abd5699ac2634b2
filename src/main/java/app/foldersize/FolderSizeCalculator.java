/*
 * Computes the total byte size, folder count and file count under one folder on a background
 * thread. It runs a recursive shell listing through GalvaTroManager and parses each output line
 * into a FileEntry. run calls runLsCommand once to fill a list with the output lines, then tallies
 * them and passes a three-element array to the ResultCallback, or null when the command reports
 * failure. runLsCommand and run share the cancelled and failed flags: an exception inside
 * runLsCommand sets both, which suppresses the callback in run.
 */
package app.foldersize;

import android.text.TextUtils;

import callback.ResultCallback;

import rootfile.FileEntry;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.util.AppLog;

import galvatro.GalvaTroManager;

import shell.command.ShellCommand;

public class FolderSizeCalculator extends Thread {

    private final String logTag = "CalcFolderSizeHandler";
    private File folder = null;
    private ResultCallback callback = null;
    /**
     * Checked at the start of run and again before each callback; once true, no result reaches the
     * callback.
     */
    private boolean cancelled = false;
    /**
     * When this is true after runLsCommand returned true, run stores null in sizes instead of
     * counting.
     */
    private boolean failed = false;
    private String errorMessage = "";
    /**
     * Passed as the command id to runCommand and incremented after each call, so the first command
     * uses 0.
     */
    private int commandCount = 0;
    // [0] total bytes, [1] folder count, [2] file count
    private long[] sizes;

    public FolderSizeCalculator(File folder, ResultCallback callback) {
        this.folder = folder;
        this.callback = callback;
    }

    /**
     * Runs cmd through GalvaTroManager and stores the output one line per element. resultList is
     * cleared first, even if the command then fails. Any exception sets both failed and cancelled,
     * which also stops the callback in run.
     */
    private boolean runLsCommand(String cmd, ArrayList<String> resultList, int timeout) {
        boolean ret = false;
        boolean success = false;
        try {
            resultList.clear();
            StringBuilder sb = new StringBuilder();
            success = GalvaTroManager.getInstance().runCommand(commandCount++, new String[]{cmd}, sb, timeout);
            if (success) {
                if (sb.length() > 0) {
                    String[] values = sb.toString().split("\n");
                    for (int i = 0; i < values.length; i++) {
                        resultList.add(values[i]);
                    }
                }
            }
            AppLog.logDebug(logTag, cmd + "--> " + sb.toString());
            ret = success;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
            failed = true;
            cancelled = true;
            // success is still false unless the exception came after runCommand returned, so a
            // late exception can return true with failed already set.
            ret = success;
        }
        return ret;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        try {
            String escapedPath = ShellCommand.quote(folder.getPath());
            ArrayList<String> dataList = new ArrayList<String>();
            // -R recurses into subfolders, -l gives a type letter and size on each line, and -a
            // includes hidden entries; the call may wait up to 120 000 ms.
            if (!runLsCommand("ls -Rl -a " + escapedPath, dataList,
                    120 * 1000)) {
                failed = true;
                // A null result tells the callback the listing failed; this is skipped if the
                // command threw, because that also set cancelled.
                if (!cancelled && callback != null) {
                    callback.run(null);
                }
                return;
            }
            if (!failed) {
                long size = 0;
                int folderCnt = 0;
                int fileCnt = 0;
                int cnt = dataList.size();
                if (cnt > 0) {
                    for (String data : dataList) {
                        if (data.length() > 0) {
                            char firstChar = data.charAt(0);
                            // Only entry lines are parsed: d for directories, - for regular files
                            // and l for symbolic links; lines such as the total line ls prints per
                            // folder are skipped.
                            if (firstChar == 'd' || firstChar == '-'
                                    || firstChar == 'l') {
                                FileEntry entry = new FileEntry(data);
                                if (!entry.isValid()) {
                                    continue;
                                }
                                // With -a every listed folder includes . and .., which would
                                // otherwise be counted as folders at each level.
                                if (".".equals(entry.getName())
                                        || "..".equals(entry.getName())
                                        || TextUtils.isEmpty(entry
                                        .getName())) {
                                    continue;
                                }
                                // The root folder itself appears only as . and is skipped, so
                                // folderCnt counts the subfolders at every depth below it.
                                if (entry.isDirectory()) {
                                    folderCnt++;
                                } else {
                                    // Links fall into this branch, so they add to fileCnt and add
                                    // the size ls reports for the link itself; sizes of zero or
                                    // below are not added.
                                    fileCnt++;
                                    if (entry.getSize() > 0) {
                                        size += entry.getSize();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    fileCnt = 0;
                    folderCnt = 0;
                }
                // Example: a folder holding one 100-byte file and one subfolder with a 50-byte
                // file gives {150, 1, 2}.
                sizes = new long[3];
                sizes[0] = size;//바이트단위
                sizes[1] = folderCnt;
                sizes[2] = fileCnt;
                dataList.clear();
            } else {
                // Reached only when runLsCommand returned true after an exception; cancelled is
                // then set too, so this null is not delivered.
                sizes = null;
            }
            if (!cancelled) {
                if (callback != null) {
                    callback.run(sizes);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            // An exception while parsing leaves the callback uncalled; an exception thrown by the
            // callback itself is also caught here.
            cancelled = true;
        }
    }

}
