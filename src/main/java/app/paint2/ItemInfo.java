package app.paint2;

import org.dalvero.zipperplus.R;

public class ItemInfo {
    public int penWidth;
    public int eraserWidth;
    public int color;
    public int brushId;
    public int shapeId;
    public boolean fill;

    public int iconRes = R.drawable.paint_stamp_star1;
    public String title;
    public int opacity = 100;
    public String fontPath = "";
    public boolean directDrawing = false;

    /**
     * Only the widths, color, brush, shape and fill come from here; the icon, opacity 100, empty font path and cleared direct drawing
     * flag start as defaults.
     */
    public ItemInfo(int penWidth, int eraserWidth, int color, int brushId, int shapeId, boolean fill) {
        this.penWidth = penWidth;
        this.eraserWidth = eraserWidth;
        this.color = color;
        this.brushId = brushId;
        this.shapeId = shapeId;
        this.fill = fill;
    }
}
