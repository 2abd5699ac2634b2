package app.paint2;

import android.graphics.Paint;

/**
 * Plain mutable holder; the two paints are stored by reference, not copied.
 */
public class TextStyle {
    public int size;
    public String name;
    public Paint fillPaint;
    public Paint strokePaint;

    public TextStyle(int size, String name, Paint fillPaint, Paint strokePaint) {
        this.size = size;
        this.name = name;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }
}
