/*
 * Hands WebView download requests to the system DownloadManager, which saves each file into the
 * public Downloads folder under a name guessed from the URL, content disposition and MIME type.
 * After the request is queued, the expected destination is turned into a path on an IO thread, and
 * that path is shown in a toast on the main thread. If building or queuing the request throws, the
 * exception is logged and its message, when present, is toasted.
 */
package org.test.flashtest.viewer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;

import media.UriUtils;

import io.reactivex.rxjava3.core.Single;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class DownloadHandler implements DownloadListener {

    /**
     * Owning activity, used for toasts, string resources and the DownloadManager system service.
     */
    final LocalWebViewActivity activity;

    DownloadHandler(LocalWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Resolves a URI to a filesystem path through UriUtils with the application instance as
     * context; it is called on the IO scheduler from onDownloadStart.
     */
    private static String getPathFromUri(Uri uri) {
        return UriUtils.getPath(ImageViewerApp.getInstance(), uri);
    }

    /**
     * An empty or null path shows no toast at all.
     */
    private void showDownloadToast(String path) {
        if (StringUtils.isNotEmpty(path)) {
            Toasts.showToastDuration(activity.getApplicationContext(),
                    String.format("%s\n%s", activity.getString(R.string.img_format_downloading_file), path), Toast.LENGTH_SHORT);
        }
    }

    private static void logError(Throwable error) {
        AppLog.logThrowable(error);
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // The WebView's cookies for this URL go on the request, so the DownloadManager fetch
            // carries the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The destination name comes from the same guess as the title, and the path shown in
            // the toast is built from this name.
            String fmt = URLUtil.guessFileName(url, contentDisposition, mimetype);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fmt);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);

            File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The URI of the expected file is the Downloads folder's share URI with the name
            // appended. The download has only been queued at this point, so the file may not exist
            // yet.
            Uri uriFile = Uri.withAppendedPath(FileUris.getShareUri(destFolder, null), fmt);
            Single.fromCallable(() -> getPathFromUri(uriFile))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            val -> showDownloadToast(val),
                            err -> logError(err)
                    );
        } catch (Exception e) {
            // Any failure while building or queuing the request ends here, so no toast with a path
            // is shown.
            AppLog.logThrowable(e);
            String msg = e.getMessage();
            if (StringUtils.isNotEmpty(msg)) {
                Toasts.showToastDuration(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
        }
    }

}
