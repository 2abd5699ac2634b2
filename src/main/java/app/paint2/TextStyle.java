/*
 * Plain holder pairing a tool id and a name with the fill and stroke paints used to draw text.
 */
package app.paint2;

import android.graphics.Paint;

public class TextStyle {
    public int toolId;
    public String name;
    public Paint fillPaint;
    public Paint strokePaint;

    public TextStyle(int toolId, String name, Paint fillPaint, Paint strokePaint) {
        this.toolId = toolId;
        this.name = name;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }
}
