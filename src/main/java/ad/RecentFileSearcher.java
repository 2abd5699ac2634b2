package ad;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.bitmapcache.ImageInfo;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;

/**
 * Lists the newest image, audio and video files the media store knows, newest first, with their
 * modification time as label. The task hears the count found so far and can stop the search.
 */
public class RecentFileSearcher {
    private static final int MAX_FILES = 300;

    public void search(Context context, SimpleDateFormat dateFormat, List<ImageInfo> results, CommonTask task) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?, ?)";
        String[] args = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext() && results.size() < MAX_FILES && !task.isCancelled()) {
                String path = cursor.getString(0);
                File file = path == null ? null : new File(path);
                if (file == null || !file.isFile()) {
                    continue;
                }
                ImageInfo info = new ImageInfo();
                info.file = file;
                info.title = file.getName();
                info.path = file.getAbsolutePath();
                info.label = dateFormat.format(new Date(file.lastModified()));
                results.add(info);
                task.notifyProgress(results.size());
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
