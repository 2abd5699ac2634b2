/*
 * Turns a numeric action code for a clicked file into a call on FileIntentUtils, and opens the
 * file's folder in ScrollMain when the code is not handled. handleAction and onItemAction first
 * check that the fragment is still alive. dispatchAction then picks the branch, and openInBrowser
 * is the fallback. Code files may instead go through an EncodingCheckerTask held in checkerTask;
 * only one such task is kept, and starting a new one stops the previous.
 */
package browser.actions;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import callback.ResultCallback;
import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.filelist.FileListFragment;
import app.filelist.task.FileSorter;

import java.io.File;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * 根据文件类型码把打开动作分发到对应的处理方法
 */
public class FileActionDispatcher extends WeakFragmentHolder {
    /**
     * The pending encoding check, or null; replaced whenever a new check starts.
     */
    private EncodingCheckerTask checkerTask;

    public FileActionDispatcher(FileListFragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView);
    }

    /**
     * 分发单个文件的打开动作，未被处理时在文件浏览器中定位该文件
     */
    public void handleAction(int actionId, File file, View originView, FileSorter sortModel) {
        if (!isFragmentAlive()) return;
        // dispatchAction returns false for codes it leaves to the folder view, which is then
        // opened here.
        boolean handled = dispatchAction(actionId, file, originView, sortModel);
        if (!handled) {
            openInBrowser(file);
        }
    }

    /**
     * 在 ScrollMain 中打开被点中文件所在的目录
     */
    private void openInBrowser(File file) {
        if (getActivity() == null || !file.exists()) return;
        String startpath;
        // A directory opens on itself; a file opens on its parent folder, with its name passed as
        // lauchfile. Both startpath and browserroot get the same folder.
        if (file.isDirectory()) {
            startpath = file.getAbsolutePath();
        } else {
            startpath = file.getParent();
        }
        Intent i = new Intent();
        i.setClass(getActivity(), ScrollMain.class);
        i.putExtra("startpath", startpath);
        i.putExtra("browserroot", startpath);
        i.putExtra("lauchfile", file.getName());
        getActivity().startActivity(i);
    }

    /**
     * Returns true unless the code is one left to the folder view. Exact codes are tested before
     * their group masks: 96 and 97 come before the 0xf0 group of 96 to 111, so those two go to
     * openTextFile while 98 to 111 reach openOfficeFile. Within 32 to 47 only 32, 33, 35 and 36
     * have branches; other codes there, such as 34, fall to the last branch, as does 113.
     */
    private boolean dispatchAction(int actionId, File file, View originView, FileSorter sortModel) {
        boolean handled = true;
        BaseActivity act = getActivity();
        if (actionId == 32) {
            FileIntentUtils.openFlashFile(act, file, true);
        } else if ((actionId & 0xf0) == 16) {
            FileIntentUtils.openImageWithTransition(act, file, sortModel, true, originView);
        } else if ((actionId & 0xf0) == 48) {
            FileIntentUtils.openAudioFile(act, file, true);
        } else if ((actionId & 0xf0) == 64) {
            FileIntentUtils.openVideo(act, file, true);
        } else if ((actionId & 0xf0) == 80 || (actionId == 128)) {
            // Codes 80 to 95 and 128 return false, so handleAction opens the folder instead.
            handled = false;
        } else if (actionId == 96) {
            FileIntentUtils.openTextFile(act, file, true);
        } else if (actionId == 97) {
            FileIntentUtils.openTextFile(act, file, true);
        } else if ((actionId & 0xf0) == 96) {
            FileIntentUtils.openOfficeFile(act, file, actionId, true);
        } else if (actionId == 33) {
            FileIntentUtils.openPdf(act, file, true);
        } else if (actionId == 35) {
            try {
                // 窗口被遮挡（例如使用屏幕滤镜）时点击安装无效，先提示用户
                if (act != null && act.getLastTouchEvent() != null && (act.getLastTouchEvent().getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    Toasts.showResToastDuration(act, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
                    // Returning true here skips both the installer and the folder fallback.
                    return handled;
                }
            } catch (Exception e) {
                // A failure while reading the touch flags is only logged, and the installer still
                // opens.
                AppLog.logThrowable(e);
            }
            FileIntentUtils.openApkInstaller(act, file, false);
        } else if (actionId == 36) {
            FileIntentUtils.openFile(act, file, false);
        } else if (actionId == 113) {
            String filename = file.getName();
            // The second part is named by replacing the last extension with .002, for example
            // a.zip.001 becomes a.zip.002. If there is no dot, or the only dot is the first
            // character, the name is left empty.
            int index = filename.lastIndexOf('.');
            String name;
            if (index > 0) {
                name = filename.substring(0, index) + ".002";
            } else {
                name = "";
            }
            File secondPart = new File(file.getParentFile(), name);
            // With both parts present as files, the code returns false and the folder view opens
            // instead of a chooser.
            if (file.exists() && file.isFile() && secondPart.exists() && secondPart.isFile()) {
                // 只有两个zip分割文件都存在，且都是文件的时候
                handled = false;
            } else {
                FileIntentUtils.openWithChooser(act, file, false);
            }
        } else {
            String ext = FileUtils2.getFileExtension(file);
            // With openWithText on, code files go through encoding detection and are then loaded as
            // text. All other files go to a chooser.
            if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(ext.toString())) {
                // 编码检查还在处理的情况下，后面点击的取消刚才的编码检查
                stopChecker();
                // The result arrives later through the callback; this branch returns true at once.
                startEncodingCheck(file);
            } else {
                FileIntentUtils.openWithChooser(act, file, false);
            }
        }

        return handled;
    }


    private void stopChecker() {
        if (checkerTask != null) {
            checkerTask.stopTask();
            checkerTask = null;
        }
    }

    /**
     * Stops any earlier task before the fragment check, so a late call on a dead fragment still
     * cancels the old check. The callback opens the file with the detected encoding only if that
     * encoding is non-empty and the fragment is still alive when the result arrives.
     */
    void startEncodingCheck(final File file) {
        if (checkerTask != null) {
            checkerTask.stopTask();
        }
        if (!isFragmentAlive()) return;

        checkerTask = new EncodingCheckerTask(getActivity(), file,
                new ResultCallback() {
                    public void onResult(String encode) {
                        if (StringUtils.isNotEmpty(encode) && isFragmentAlive()) {
                            FileIntentUtils.openTextFile(getActivity(), file, encode, true);
                        }
                    }

                    @Override
                    public void run(Object o) {
                        // The task delivers its result through run, and it is cast to String here.
                        onResult((String) o);
                    }
                });

        checkerTask.startCheck();
    }

    /**
     * 按条目的类型码打开对应的文件
     */
    public void onItemAction(File f, ImageInfo targetItem, File rootPath,
                              View originView, FileSorter sortModel) {
        if (!isFragmentAlive()) return;
        // The item's fileType carries the action code, and rootPath is the file acted on.
        handleAction(targetItem.fileType, rootPath, originView, sortModel);
    }
}
