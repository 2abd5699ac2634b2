package org.test.flashtest.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Intents to the camera and to the system image cropper that write their picture to a given file.
 */
public abstract class ImageIntents {

    /**
     * Takes a photo into target.
     */
    public static Intent createCameraIntent(File target) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getShareUri(target, intent));
        return intent;
    }

    /**
     * Crops source and writes the result to target as a JPEG.
     */
    public static Intent createCropIntent(File source, File target) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri sourceUri = FileUris.getShareUri(source, intent);
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getShareUri(target, intent));
        return intent;
    }
}
