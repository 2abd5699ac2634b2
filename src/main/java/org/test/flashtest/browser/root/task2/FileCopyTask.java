/*
 * Copies files and folders into a target directory by running shell commands through
 * GalvaTroManager on the background thread, while a dialog built in the constructor shows
 * progress. doInBackground walks the sources: plain files go through copyFile, which streams them
 * with cat, and folders go through copyDirectory, which lists them with ls, creates the target
 * with mkdir and recurses into each child. The volatile cancelled flag is set by the cancel button
 * and by failed copy steps, and the walk checks it between steps so it stops early. Counters
 * updated during the walk feed publishProgress, and onPostExecute closes the dialog, reports
 * errors and passes the result to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import galvatro.GalvaTroManager;

import rootfile.ChildFileEntry;
import rootfile.FileEntry;
import rootfile.FilePermissions;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import shell.command.ShellCommand;

public class FileCopyTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = FileCopyTask.class.getSimpleName();
    private final Dialog dialog;
    /**
     * True only after cancelTask runs; it separates a user cancel from a cancel caused by a failed
     * command, which also sets cancelled.
     */
    private boolean userCancelled = false;
    /**
     * Written by cancelTask on the UI thread and by failed steps, and polled by the background
     * walk between steps, which is why it is volatile.
     */
    private volatile boolean cancelled = false;
    private boolean hasError = false;
    private String errorMessage = "";
    private Activity activity = null;
    private File[] sourceFiles = null;
    private String targetDir = null;
    /**
     * Number passed to each runCommand call; only execCommandLines advances it.
     */
    private int commandCount = 0;
    private String totalLabel = null;
    /**
     * Overall item total and count of items started, sent as the last two progress values;
     * totalCount grows as folders are listed.
     */
    private long totalCount = 0;
    private long doneCount = 0;
    private String currentName = null;
    /**
     * Size and done amount of the current item, sent as the first two progress values.
     */
    private long currentSize = 0;
    private long currentDone = 0;
    private ResultCallback callback = null;
    private String currentPath = "";

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    /**
     * Every visited path, prefixed with one dash per folder depth.
     */
    private ArrayList pathLog = new ArrayList();

    /**
     * @param completionListener called with true if the copy job has completed, with false if it failed
     */
    public FileCopyTask(Activity activity, File[] files, String targetDir, ResultCallback completionListener) {
        super();
        this.activity = activity;
        this.sourceFiles = files;
        this.targetDir = targetDir;
        this.callback = completionListener;
        this.commandCount = 0;
        currentPath = activity.getString(R.string.copy_job);
        // Builds and shows the dialog right away, so the task has to be created on the UI thread;
        // both the Cancel button and a dialog cancel lead to cancelTask.
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
        infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
        openButton = (Button) dialog.findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);

        // Both bars run from 0 to 100, and onProgressUpdate feeds them whole percentages.
        progressBar1.setMax(100);
        progressBar2.setMax(100);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTask();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                cancelTask();
            }
        });
        dialog.setTitle(R.string.copy_job);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return copyFiles();
    }

    /**
     * progress holds currentSize, currentDone, totalCount and doneCount in that order, as every
     * publishProgress call passes them. The first pair drives the item bar, so size 4096 with 1024
     * done shows 25%. The second pair drives the overall bar and label, so 1 done of 4 shows 25%
     * and "(1/4)". A zero size or total gives 0% instead of dividing by zero.
     */
    @Override
    protected void onProgressUpdate(Long... progress) {
        // 프로그래스바와 텍스트 정보 업데이트
        String info1 = "";
        if (progress[0] >= 0) {
            double percent = 0;
            if (progress[0] > 0) {
                percent = ((double) progress[1] / (double) progress[0] * 100.0d);
            }
            progressBar1.setProgress((int) percent);
            info1 = String.format("%s (%d)%%", currentName, (int) percent);
        }
        infoText1.setText(info1);

        String info2 = "";
        if (progress[2] >= 0) {
            double percent = 0;
            if (progress[2] > 0) {
                percent = ((double) progress[3] / (double) progress[2] * 100.0d);
            }
            progressBar2.setProgress((int) percent);
            info2 = String.format("%s (%d/%d)", totalLabel, progress[3], progress[2]);
        }
        infoText2.setText(info2);
    }

    /**
     * The dismiss is wrapped because it can throw IllegalArgumentException once the dialog's
     * window is no longer attached.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            AppLog.logThrowable(e);
        }

        // 사용자가 취소하지 않았는데 오류가 발생한 경우 사용자에게 알림
        if (userCancelled == false && hasError == true) {
            Toasts.showToastDuration(activity, "Copy Error", Toast.LENGTH_SHORT);
        }

        // The callback gets the result on both paths; errorMessage is set only when a command
        // threw, and it is shown only on failure.
        if (result == true) {
            if (callback != null)
                callback.run(result);
        } else {
            if (TextUtils.isEmpty(errorMessage) == false)
                showError(errorMessage);

            if (callback != null)
                callback.run(result);
        }
    }

    /**
     * Returns true only when every top-level entry was handled without cancellation; an exception
     * is logged and gives false. totalCount starts as the number of top-level entries, and
     * copyDirectory adds each listed child, so the overall bar's denominator grows during the
     * walk.
     */
    private boolean copyFiles() {
        boolean result = false;
        try {
            StringBuilder userBuffer = new StringBuilder();
            ShellCommand.quote(targetDir);

            int len = sourceFiles.length;
            int max = sourceFiles.length;
            totalCount = max;
            totalLabel = "";
            for (int i = 0; i < len; i++) {
                if (cancelled == true)
                    break;

                File src = sourceFiles[i];
                new File(this.targetDir);
                // Each top-level source lands directly under targetDir with its own name, so b.txt
                // copied into folder x becomes x/b.txt.
                File dest = new File(this.targetDir, src.getName());
                if (src.isDirectory() == true) {
                    long stime = System.currentTimeMillis();
                    copyDirectory(src, dest, 0);
                    long etime = System.currentTimeMillis();
                    // Elapsed milliseconds divided by 1000 in integer math gives whole seconds.
                    AppLog.logDebug(tag, "used time: " + (etime - stime) / 1000);
                } else {
                    copyFile(src, dest, 0);
                }

                // A failed step inside a copy sets cancelled, and this turns it into a false
                // result at once.
                if (cancelled == true)
                    return false;
            }

            if (cancelled == true)
                return false;
            // A closing echo runs after all copies. Its result is ignored, and showOutput filters
            // its "Ended" output.
            execCommand("echo Ended", userBuffer, 60 * 1000);
            result = true;
            if (cancelled == false) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return result;
    }

    /**
     * Clears the caller's buffer first, because callers reuse one buffer for several commands and
     * read it after the call. Non-empty output is toasted through showOutput. An exception is
     * logged, its message is kept in errorMessage for onPostExecute, and false is returned.
     */
    private boolean execCommand(String command, StringBuilder userBuffer, int timeout) {
        boolean result = false;
        try {
            if (userBuffer.length() > 0)
                userBuffer.delete(0, userBuffer.length());
            boolean ok = GalvaTroManager.getInstance().runCommand(commandCount, new String[]{command}, userBuffer, timeout);
            if (userBuffer.length() > 0) {
                showOutput(userBuffer.toString());
            }
            AppLog.logDebug(tag, command + "--> " + userBuffer.toString());
            result = ok;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        }
        return result;
    }

    /**
     * Runs one command and splits its output on newlines into outLines. The list is cleared first,
     * so a failed or silent run leaves it empty, and lines are added only when the command reports
     * success. commandCount is passed and then incremented. The timeout is two minutes, 2 * 60 *
     * 1000 ms.
     */
    private boolean execCommandLines(String command, ArrayList outLines) {
        boolean result = false;
        try {
            outLines.clear();
            StringBuilder userBuffer = new StringBuilder();
            result = GalvaTroManager.getInstance().runCommand(commandCount++, new String[]{command}, userBuffer, 2 * 60 * 1000);
            if (result == true && userBuffer.length() > 0) {
                String output = userBuffer.toString();
                String[] lines = output.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    outLines.add(lines[i]);
                }
            }
            AppLog.logDebug(tag, command + "--> " + userBuffer.toString());
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        }
        return result;
    }

    private void showError(String error) {
        Toasts.showToastDuration(activity, error, Toast.LENGTH_LONG);
    }

    /**
     * Called from the background thread, so the toast is posted with runOnUiThread. The "Ended"
     * text from the closing echo and messages starting with "Unable to chmod" are dropped.
     * isFinishing is checked again inside the runnable because the activity may finish before it
     * runs.
     */
    private void showOutput(final String output) {
        if (activity.isFinishing())
            return;
        if (TextUtils.isEmpty(output))
            return;
        if ("Ended".equals(output))
            return;
        if (output.startsWith("Unable to chmod"))
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                Toasts.showToastDuration(activity, output, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Depth-first copy of one folder. level only sets the dash prefix in pathLog, so level 2 logs
     * "--" before the path. The folder counts as one started item with item size 1 and done 0, so
     * the item bar reads 0% for it.
     */
    private void copyDirectory(File src, File dest, int level) {
        // 오래걸리는 작업(백그라운드 쓰레드)에서 불러야함
        StringBuilder prifix = new StringBuilder();
        for (int i = 0; i < level; i++) {
            prifix.append("-");
        }
        pathLog.add(prifix.toString() + src.getPath());

        StringBuilder userBuffer = new StringBuilder();
        if (cancelled == true)
            return;
        doneCount++;
        currentDone = 0;
        currentSize = 1;
        currentName = src.getName();
        publishProgress(currentSize, currentDone, totalCount, doneCount);
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<File> childFiles = new ArrayList<File>();

        String targetname = dest.getName();
        String quotedTarget = ShellCommand.quote(targetname);
        quotedTarget = ShellCommand.quote(dest.getPath());
        String quotedSource = ShellCommand.quote(src.getPath());

        AppLog.logDebug(tag, quotedSource);
        currentPath = src.getPath();
        // ls -a -l gives one long-format line per entry; a failed listing aborts the whole job by
        // setting hasError and cancelled.
        if (!execCommandLines("ls -a -l " + quotedSource, lines)) {
            hasError = true;
            cancelled = true;
            return;
        }

        if (lines.size() == 0) {
            AppLog.logError(tag, "************************[check!!! -1]**********************");
        }

        if (cancelled == true)
            return;
        // 심볼릭 링크이면 링크 대상을 다시 조회
        if (lines.size() == 1 && lines.get(0).startsWith("l")) {
            // A link passed as the path lists as a single line starting with 'l', ending in "name
            // -> target"; the text after "-> " is quoted and listed instead.
            int pos = lines.get(0).indexOf("-> ");
            if (pos > -1) {
                quotedSource = ShellCommand.quote(lines.get(0).substring(pos + 3));
            }
            lines.clear();
            if (!execCommandLines("ls -a -l " + quotedSource, lines)) {
                hasError = true;
                cancelled = true;
                return;
            }
        }

        if (cancelled == true)
            return;

        {
            if (lines.size() == 0) {
                AppLog.logError(tag, "************************[check!!! -2]**********************");
            }
            for (int i = 0; i < lines.size(); i++) {
                if (cancelled == true)
                    return;
                String line = lines.get(i);
                if (line.length() > 0) {
                    char c = line.charAt(0);
                    // Only lines whose mode string starts with 'd', '-' or 'l' become children, so
                    // other entry kinds and non-entry lines such as the "total" line are skipped.
                    if (c == 'd' || c == '-' || c == 'l') {
                        FileEntry child = new FileEntry(lines.get(i));
                        if (!child.isValid())
                            continue;
                        // The -a flag lists "." and "..", and they are skipped so the walk does
                        // not recurse into the folder itself or its parent.
                        if (".".equals(child.getName()) || "..".equals(child.getName()) || TextUtils.isEmpty(child.getName())) {
                            continue;
                        }
                        // Keeps the parsed listing entry together with the File, so later copy
                        // steps can reapply that entry's owner and mode.
                        childFiles.add(new ChildFileEntry(src, child));
                    }
                }
            }
        }

        if (cancelled == true)
            return;
        {
            // The target folder is created before any child is copied into it; if mkdir fails, the
            // job stops.
            if (execCommand("mkdir " + quotedTarget, userBuffer, 0) == false) {
                hasError = true;
                cancelled = true;
                return;
            }

        }

        if (cancelled == true)
            return;

        FileEntry srcInfo = null;
        // A source that is not a ChildFileEntry has no listing entry, so it skips the chown and
        // chmod steps.
        if (src instanceof ChildFileEntry)
            srcInfo = ((ChildFileEntry) src).getEntry();

        // 소유주와 그룹 변경할것
        if (srcInfo != null) {
            FilePermissions perms = new FilePermissions(srcInfo.getPermissions());
            if (execCommand("chown " + perms.buildChownCommand().append(" ").append(quotedTarget).toString(), userBuffer, 0) == false) {
                hasError = true;
                cancelled = true;
                return;
            }

            if (execCommand("chmod " + perms.buildChmodCommand(perms).append(" ").append(quotedTarget).toString(), userBuffer, 0) == false) {
                hasError = true;
                cancelled = true;
                return;
            }
        }

        if (cancelled == true)
            return;
        // Children join the overall total only here, so a folder with 3 entries in a job of 2
        // roots raises the total from 2 to 5.
        totalCount += childFiles.size();
        //하위 폴더 후속 처리
        for (File file : childFiles) {
            if (cancelled == true)
                return;
            // Each child's name is appended to dest's absolute path. Files keep the current level
            // and subfolders go one deeper, which only changes the pathLog prefix.
            File dirChild = new File(dest.getAbsolutePath() + File.separator + file.getName());
            if (file.isFile() == true) {
                copyFile(file, dirChild, level);
            } else if (file.isDirectory() == true) {
                copyDirectory(file, dirChild, level + 1);
            }
        }

        lines.clear();
        childFiles.clear();

        // Publishes again so the overall bar reflects the count after the whole subtree.
        publishProgress(currentSize, currentDone, totalCount, doneCount);
    }

    /**
     * Copies one file by letting the shell redirect cat output into the destination, then
     * reapplies owner and mode when the source carries a listing entry. The item bar jumps from 0
     * to 100% in one step, because cat gives no partial progress.
     */
    private void copyFile(File src, File dest, int level) {

        StringBuilder prifix = new StringBuilder();
        for (int i = 0; i < level; i++) {
            prifix.append("-");
        }
        pathLog.add(prifix.toString() + src.getPath());

        if (cancelled == true)
            return;
        StringBuilder userBuffer = new StringBuilder();

        doneCount++;
        currentDone = 0;
        currentSize = src.length();
        currentName = src.getName();
        publishProgress(currentSize, currentDone, totalCount, doneCount);

        String targetname = dest.getName();
        String quotedTarget = ShellCommand.quote(targetname);
        quotedTarget = ShellCommand.quote(dest.getPath());
        String quotedSource = ShellCommand.quote(src.getPath());
        AppLog.logDebug(tag, "->" + quotedSource);
        FileEntry srcInfo = null;
        if (src instanceof ChildFileEntry) {
            srcInfo = ((ChildFileEntry) src).getEntry();
        }
        currentPath = src.getPath();

        if (execCommand("cat " + quotedSource + "  > " + quotedTarget, userBuffer, 2 * 60 * 1000) == false) {
            cancelled = true;
            hasError = true;
            return;
        }
        // Shell output that mentions "Read-only file system" is treated as a failure even when the
        // command reported success.
        if (userBuffer.length() > 0 && userBuffer.indexOf("Read-only file system") > 0) {
            cancelled = true;
            hasError = true;
            return;
        }


        if (cancelled == true)
            return;
        if (srcInfo != null) {
            FilePermissions perms = new FilePermissions(srcInfo.getPermissions());
            if (execCommand("chown " + perms.buildChownCommand().append(" ").append(quotedTarget).toString(), userBuffer, 0) == false) {
                cancelled = true;
                hasError = true;
                return;
            }

            if (cancelled == true)
                return;
            if (execCommand("chmod " + perms.buildChmodCommand(perms).append(" ").append(quotedTarget).toString(), userBuffer, 0) == false) {
                hasError = true;
                cancelled = true;
                return;
            }
        }

        if (cancelled == true)
            return;
        // Marks the item finished so the item bar reads 100%.
        currentDone = currentSize;
        publishProgress(currentSize, currentDone, totalCount, doneCount);
    }

    /**
     * userCancelled is set on every call, so onPostExecute skips the error toast. The cancel and
     * dismiss run only while cancelled is still false; after a failed step has set it, they are
     * skipped and the dialog stays open until onPostExecute.
     */
    public void cancelTask() {
        userCancelled = true;
        if (cancelled == false) {
            cancelled = true;
            cancel(false);
            dialog.dismiss();
        }
    }
}
