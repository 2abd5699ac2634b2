/*
 * Draws a fixed palette of 117 colours as a 13 × 9 grid of cells with 4 px gaps, painted into an
 * offscreen bitmap, and lets a caller pick a cell by position. onSizeChanged records the size,
 * builds the bitmap and calls redraw. redraw computes the cell size that setSelection later uses
 * to map x and y to a column and row. setSelection then repaints, and during painting redraw
 * outlines the chosen cell in red and stores its colour for getColor. Out-of-memory errors while
 * drawing are logged.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

public class ColorPaletteView extends View {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;

    private int width;
    private int height;

    /**
     * Set by redraw from the view size. They stay 0 until the first sized redraw, and setSelection
     * measures against them.
     */
    private float cellWidth;
    private float cellHeight;
    private final int columns = 13;
    private final int rows = 9;
    private final int gap = 4;

    /**
     * Read from the theme at construction; when true, onDraw paints a translucent backdrop under
     * the bitmap.
     */
    private boolean showTransparency;

    private ArrayList colors = new ArrayList<Integer>();
    /**
     * -1 in both means no cell is chosen; redraw compares each cell it paints against these.
     */
    private int selectedColumn;
    private int selectedRow;
    /**
     * Null until a redraw reaches the selected cell. It keeps its last value when a later
     * setSelection falls outside the grid, because no redraw happens then.
     */
    private Integer selectedColor;

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPaletteView(Context context) {
        super(context);
        init();
    }

    private void init() {
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        final String[] colorArray = {"#330000", "#331900", "#333300", "#193300", "#003300", "#003319", "#003333",
                "#001933", "#000033", "#190033", "#330033", "#330019", "#000000", "#660000", "#663300", "#666600",
                "#336600", "#006600", "#006633", "#006666", "#003366", "#000066", "#330066", "#660066", "#660033",
                "#202020", "#990000", "#994C00", "#999900", "#4C9900", "#009900", "#00994C", "#009999", "#004C99",
                "#000099", "#4C0099", "#990099", "#99004C", "#404040", "#CC0000", "#CC6600", "#CCCC00", "#66CC00",
                "#00CC00", "#00CC66", "#00CCCC", "#0066CC", "#0000CC", "#6600CC", "#CC00CC", "#CC0066", "#606060",
                "#FF0000", "#FF8000", "#FFFF00", "#80FF00", "#00FF00", "#00FF80", "#00FFFF", "#0080FF", "#0000FF",
                "#7F00FF", "#FF00FF", "#FF007F", "#808080", "#FF3333", "#FF9933", "#FFFF33", "#99FF33", "#33FF33",
                "#33FF99", "#33FFFF", "#3399FF", "#3333FF", "#9933FF", "#FF33FF", "#FF3399", "#A0A0A0", "#FF6666",
                "#FFB266", "#FFFF66", "#B2FF66", "#66FF66", "#66FFB2", "#66FFFF", "#66B2FF", "#6666FF", "#B266FF",
                "#FF66FF", "#FF66B2", "#C0C0C0", "#FF9999", "#FFCC99", "#FFFF99", "#CCFF99", "#99FF99", "#99FFCC",
                "#99FFFF", "#99CCFF", "#9999FF", "#CC99FF", "#FF99FF", "#FF99CC", "#E0E0E0", "#FFCCCC", "#FFE5CC",
                "#FFFFCC", "#E5FFCC", "#CCFFCC", "#CCFFE5", "#CCFFFF", "#CCE5FF", "#CCCCFF", "#E5CCFF", "#FFCCCC",
                "#FFCCE5", "#FFFFFF"};
        // The 117 entries fill exactly nine full rows of 13, matching rows; Color.parseColor
        // throws on any malformed entry.
        for (int i = 0; i < colorArray.length; i++) {
            colors.add(Color.parseColor(colorArray[i]));
        }

        selectedColumn = -1;
        selectedRow = -1;

        showTransparency = ThemeUtils.isLightTheme(getContext());
    }

    private void redraw() {
        try {
            if (canvas != null) {
                // leave room for the gaps between the cells
                int renderWidth = width - (columns - 1) * gap;
                int renderHeight = height - (rows - 1) * gap;
                // Both operands are ints, so the remainder is dropped before the float is stored.
                // A 700 × 500 view gives renderWidth 700 − 12·4 = 652 and cellWidth 652 / 13 = 50.
                // Its height gives renderHeight 500 − 8·4 = 468 and cellHeight 52.
                cellWidth = renderWidth / columns;
                cellHeight = renderHeight / rows;

                Paint clearPaint = new Paint();
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(clearPaint);

                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.RED);
                p.setStrokeWidth(4);

                Paint rectPaint = new Paint();
                rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                rectPaint.setDither(true);

                float top = 0;
                float left;
                int colorIndex;
                // Integer division means a trailing partial row would not be drawn; the index
                // check below only stops a row from reading past the list.
                int rowCount = colors.size() / columns;
                for (int i = 0; i < rowCount; i++) {
                    // Positions grow by cell size plus gap after the first row and column, so cell
                    // (i, j) starts at (j·(cellWidth + gap), i·(cellHeight + gap)).
                    if (i > 0) {
                        top += cellHeight + gap;
                    }
                    left = 0;
                    for (int j = 0; j < columns; j++) {
                        colorIndex = i * columns + j;
                        if (colorIndex >= colors.size()) {
                            break;
                        }
                        if (j > 0) {
                            left += cellWidth + gap;
                        }
                        rectPaint.setColor((Integer) colors.get(colorIndex));
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, rectPaint);
                        // The selected colour is captured here, during painting, so getColor
                        // reflects a selection only after this redraw has run.
                        if (selectedColumn == j && selectedRow == i) {
                            selectedColor = new Integer((Integer) colors.get(colorIndex));
                            // In column 0 the outline's left edge sits at left + gap + 2 = 6 px.
                            // This keeps the 4 px stroke, which is centred on its edge, from being
                            // cut off at the bitmap's left border.
                            if (selectedColumn == 0) {
                                canvas.drawRect(left + gap + 2, top, left + cellWidth, top + cellHeight, p);
                            } else {
                                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, p);
                            }
                        }
                    }
                }
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showTransparency) {
            // Painted before the bitmap so the transparent gaps between cells show this backdrop.
            canvas.drawColor(0x80cccccc);
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            width = w;
            height = h;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redraw();
        }
    }

    /**
     * Scans columns left to right and picks the first one whose right edge is at or past x, then
     * does the same for rows with y. A point in a gap goes to the cell after it. With 50 px cells
     * and 4 px gaps, x = 120 checks right edges 50, 104 and 158, giving column 2. A coordinate
     * past the last cell leaves its index at -1, and the redraw is skipped.
     */
    public void setSelection(int x, int y) {
        selectedColumn = -1;
        selectedRow = -1;
        int left = 0;
        for (int j = 0; j < columns; j++) {
            if (j > 0) {
                left += (cellWidth + gap);
            }
            if (x <= left + cellWidth) {
                selectedColumn = j;
                break;
            }
        }

        int top = 0;
        for (int j = 0; j < rows; j++) {
            if (j > 0) {
                top += (cellHeight + gap);
            }
            if (y <= top + cellHeight) {
                selectedRow = j;
                break;
            }
        }

        if (selectedColumn >= 0 && selectedRow >= 0) {
            redraw();
        }
    }

    /**
     * Returns null if no cell has been highlighted yet.
     */
    public Integer getColor() {
        return selectedColor;
    }

}
