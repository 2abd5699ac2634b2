package bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;

public abstract class ImageUtils {
  public static String padTwoDigits(String value) {
    // Only one-character values are padded, so "7" becomes "07", "12" is unchanged, and an empty
    // string becomes "0".
    if (value.length() < 2) return "0" + value;
    return value;
  }

  /**
   * gets the pixel color
   * @param view the TouchImageView showing the bitmap
   * @param x touch x position
   * @param y touch y position
   * @return the color of the bitmap pixel under the touch position
   */
  public static int getPixelColor(View view, int x, int y) {
    // The view must be a TouchImageView holding a BitmapDrawable, or these casts throw
    // ClassCastException.
    BitmapDrawable mapDrawable = (BitmapDrawable) ((TouchImageView) view).getDrawable();
    Bitmap map = mapDrawable.getBitmap();
    // Invert the image matrix to map view coordinates to bitmap coordinates
    Matrix inverse = new Matrix();
    ((ImageView) view).getImageMatrix().invert(inverse);
    float[] pt = new float[2];
    pt[0] = x; //x position
    pt[1] = y; //y position
    // With the image scaled 2x and no offset, view point (100, 50) maps to bitmap pixel (50, 25).
    inverse.mapPoints(pt);
    Integer xPos = (int) (pt[0]);
    Integer yPos = (int) (pt[1]);
    // Clamping to the bitmap edges keeps getPixel in range for touches outside the drawn image.
    if (xPos < 0)
      xPos = 0;
    else if (xPos > map.getWidth() - 1) {
      xPos = map.getWidth() - 1;
    }

    if (yPos < 0) {
      yPos = 0;
    } else if (yPos > map.getHeight() - 1) {
      yPos = map.getHeight() - 1;
    }

    int pixel = map.getPixel(xPos, yPos);

    return pixel;
  }
}
