/*
 * Background task that reads the text line by line and writes it into numbered chunk files of 1000
 * lines each in the activity's split directory, posting a UI refresh after each full chunk. Lines
 * already counted in loader.lineCount are read and discarded first. When reading ends uncancelled,
 * it writes the last partial chunk, marks the loader loaded, posts the final refresh and, if a
 * saved position exists, restores the scroll. cancel only sets a flag that the loops check between
 * lines.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.SystemUtils;

import task.CancellableTask;

import app.bitmapcache.ViewerSettings;

/**
 * the process to write to multiple files.
 */
class SplitLoadTask extends CancellableTask {

    final ActText.TextLoader loader;
    volatile boolean cancelled = false;

    SplitLoadTask(ActText.TextLoader l) {
        super();
        this.loader = l;
    }

    @Override
    public void run() {
        try {

            boolean needGotoLine = false;
            // A "lno" extra asks for a specific line. It is removed so later loads ignore it, and
            // in that case the saved position is not fetched.
            if (loader.activity.startIntent != null && loader.activity.startIntent.hasExtra("lno")) {
                needGotoLine = true;
                loader.activity.startIntent.removeExtra("lno");
            }

            String str;
            // Holds the item position and top offset. If left at {0, 0}, no scroll is restored
            // later.
            int[] tmppos = { 0, 0 };
            if (ViewerSettings.getInstance().moveToLastPosition && !needGotoLine) {
                //保存pos的地方
                loader.activity.getSavedPosition(tmppos);
            }

            int index = 0;
            // Skips lines already split. Without a cancel, index ends equal to lineCount.
            while (!cancelled && index < loader.lineCount) {
                loader.reader.readLine();
                index ++;
            }

            //將內容每1000行切割存成檔案.
            TextFileWriter tw = new TextFileWriter();
            while (!cancelled && (str = loader.reader.readLine()) != null) {
                //將要寫入的檔案內容放入buffer,直到1000筆才寫入檔案,最後再將不是滿1000(末端為n*1000+m,所以將m加入buffer)才寫入檔案.
                tw.addText(str);
                index ++;

                if (tw.entryCount == 1000) {
                    //寫入檔案
                    tw.writeToFile(new File(loader.activity.splitDir, String.format("%d", ((index - 1) / 1000))));
                    tw.reset();
                    // Inside the loop lineCount moves only at chunk boundaries, so it counts only
                    // lines already in files.
                    loader.lineCount = index;

                    loader.activity.uiHandler.post(new RefreshRunnable(this));
                }
            }

            if (!cancelled) {
                if (tw.entryCount > 0) {
                    //因為將line末端小於1000的資料也將它塞到buffer,所以將剩餘的寫入檔案.最後再放剩餘的m.
                    tw.writeToFile(new File(loader.activity.splitDir, String.format("%d", ((index - 1) / 1000))));
                    tw.reset();
                }
                loader.lineCount = index;
                loader.loaded = true;
                loader.activity.uiHandler.post(new RefreshAndScrollRunnable(this));
                if (ViewerSettings.getInstance().moveToLastPosition && (tmppos[0] > 0 || tmppos[1] > 0)) {
                    //ui thread
                    if (!ActivityUtils.isActivityGone(loader.activity)) {
                        loader.activity.runOnUiThread(new ScrollRestoreTask(this, tmppos));
                    }
                }
                // Reached only when not cancelled. A cancel leaves any written chunk files and
                // these flags untouched.
                loader.activity.loadComplete.set(true);
                loader.activity.loadCompleteTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            // Tells the user the text was too large for memory.
            loader.activity.showMessage(loader.activity.getString(R.string.error_outof_memory_textviewer), false);
            SystemUtils.requestGarbageCollection();
        } finally {
            SystemUtils.requestGarbageCollection();
        }
    }

    @Override
    public void cancel() {
        // The field is volatile, so the loading thread sees the change at its next line.
        cancelled = true;
    }

}
