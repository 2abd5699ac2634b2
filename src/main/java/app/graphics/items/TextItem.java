/*
 * Draws a text string either along its path or from a fixed baseline point, chosen by onPath,
 * shifted by offset plus drag. Hit testing uses the bounds moved by offset only.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.paint2.SerializablePath;

public class TextItem extends BaseShape {
    public boolean onPath;
    public PointF  position;
    public String  text;

    public TextItem(SerializablePath path, Paint paint, boolean onPath, float x, float y, String text) {
        super(path, paint);
        this.onPath = onPath;
        this.position = new PointF(x, y);
        this.text = text;
    }

    @Override
    public boolean hasArea() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // No save and restore are done when the total shift is zero.
        if( offsetX + dragX == 0 && offsetY + dragY == 0 ) {
            if( onPath ) {
                // Zero horizontal and vertical offsets start the text at the path's beginning,
                // sitting on the path line.
                canvas.drawTextOnPath(text, path, 0, 0, strokePaint);
            } else {
                // position is the baseline start of the text, as drawText takes it.
                canvas.drawText(text, position.x, position.y , strokePaint);
            }
        } else {
            canvas.save();
            canvas.translate(offsetX + dragX, offsetY + dragY);
            if( onPath ) {
                canvas.drawTextOnPath(text, path, 0, 0, strokePaint);
            } else {
                canvas.drawText(text, position.x, position.y , strokePaint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= bounds.left+offsetX && x <= bounds.right+offsetX
                && y >= bounds.top+offsetY && y <= bounds.bottom+offsetY;
    }

}
