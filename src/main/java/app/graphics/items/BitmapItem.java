/*
 * Imports an image file as a single-color silhouette and draws it scaled into a rectangle dragged
 * out between two points. The constructor decodes the file at about 400 by 400 through the shared
 * ImageLoader and bakes the color into a new bitmap. fitToPoints, which needs startPoint and
 * endPoint assigned first, sets both destRect and bounds. draw then scales the bitmap into
 * destRect.
 */
package app.graphics.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/*
    Класс импортированной картинки, его функции поддержки и последующего редактирования.
 */

public class BitmapItem extends BaseShape {
    Bitmap bitmap;
    public PointF startPoint;
    public PointF endPoint;
    /**
     * Target width and height passed to the loader as the decode size.
     */
    final int size = 400;
    Rect destRect = new Rect();

    public BitmapItem(int color, Paint paint, File file) {
        super(paint);
        // TODO может по-человечески? Почему нельзя из BitmapFactory?
        Uri mImageUri = Uri.fromFile(file);

        DisplayImageOptions opt = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        Bitmap source = ImageLoader.getInstance().loadImageSync(mImageUri.toString(), new ImageSize(size, size), opt);

        // If decoding fails, bitmap stays null and draw does nothing.
        if (source == null || source.isRecycled()) {
            return;
        }
        bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        Canvas canvas = new Canvas(bitmap);
        p.setFilterBitmap(true);

        // DST_IN keeps the color fill only where the source image is opaque, scaled by its alpha,
        // so the result is the image's shape in the given color.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawColor(color);
        canvas.drawBitmap(source, 0, 0, p);

        // The source is no longer needed once its alpha has been copied.
        source.recycle();
    }

    @Override
    public boolean hasArea() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if( bitmap == null || bitmap.isRecycled() ) {
            return;
        }
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        Rect srcRect = new Rect(0, 0, (int) width, (int) height);
        if( offsetX + dragX == 0 && offsetY + dragY == 0 ) {
            canvas.drawBitmap(bitmap, srcRect, destRect, strokePaint);
        } else {
            canvas.save();
            canvas.translate(offsetX + dragX, offsetY + dragY);
            canvas.drawBitmap(bitmap, srcRect, destRect, strokePaint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left+offsetX && x <= bounds.right+offsetX
                && y >= bounds.top+offsetY && y <= bounds.bottom+offsetY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void fitToPoints(float x, float y) {
        endPoint.x = x;
        endPoint.y = y;
        // Without a bitmap, the bounds just span the two points.
        if( bitmap == null || bitmap.isRecycled() ) {
            bounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
            bounds.union((int) endPoint.x, (int) endPoint.y);
            return;
        }

        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();

        // Uniform scale that keeps the aspect ratio: a 200 by 100 bitmap dragged from (50,50) to
        // (250,120) gives min(1.0, 0.7) = 0.7, so the rectangle runs from 50,50 to 190,120.
        float sxy = Math.min(Math.abs( (endPoint.x - startPoint.x) / width), Math.abs((endPoint.y - startPoint.y) / height));

        // по кнопке уголка влево
        float left = (startPoint.x <= endPoint.x) ? startPoint.x : startPoint.x - width * sxy;
        float right= (startPoint.x <= endPoint.x) ? startPoint.x + width * sxy : startPoint.x;
        // по кнопке уголка вверх
        float top = (startPoint.y <= endPoint.y) ? startPoint.y : startPoint.y - height * sxy;
        float bottom = (startPoint.y <= endPoint.y) ? startPoint.y + height * sxy : startPoint.y;

        // When the drag goes left or up, the rectangle grows from startPoint in that direction, so
        // left and top are always the smaller values.
        destRect.set((int) left, (int) top, (int) right, (int) bottom);
        bounds.set((int) left, (int) top, (int) right, (int) bottom);
    }
}
