package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;

import org.test.flashtest.ImageViewerApp;

/**
 * Opens a "latitude, longitude" location, as the details dialog shows it for a photo's EXIF GPS
 * tags, in the map app the user picks.
 */
public abstract class LocationUtil {

    public static void openLocation(String location) {
        if (StringUtils.isNotEmpty(location)) {
            // "37.5, 127.0" becomes "geo:37.5,127.0?q=37.5,127.0", which map apps center and mark.
            String latLng = location.replace(" ", "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ImageViewerApp.instance.startActivity(Intent.createChooser(intent, location).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
