/*
 * Draws an animated pixel-style clock from square cells on a grid of 11 rows: the current 12-hour
 * time as 3-by-5 digit glyphs, a fixed 5-by-5 mark near the right edge, and a shape that slides
 * left. On the first draw with a real size, onDraw derives the cell size from the view height,
 * allocates an off-screen bitmap and creates the ColumnAnimator. Every draw then clears that
 * bitmap, runs drawFrame into it and copies it to the screen. frameCount is shared by drawFrame,
 * drawSparkCell and maybeFinish: it makes digit cells appear more often over the first 18 frames
 * and gates the onColumnDone hook. Nothing here schedules redraws, so the animation only advances
 * when something else invalidates the view.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

public class BitPainter extends View {
    private final String tag = "BitPainter";
    /**
     * Number of grid rows; set to 11 on the first sized draw, so each cell is one eleventh of the
     * view height.
     */
    private int cellCount;
    /**
     * Number of whole cells that fit across the width, computed once from cellSize; the mark and
     * the sliding shape are placed relative to it.
     */
    private int columnCount;
    /**
     * Used both as the row count of the sliding shape and as the column step between digits in
     * drawNumber.
     */
    private final int digitRows = 3;
    /**
     * Offset from the bottom and right of the grid. The sliding shape starts at row cellCount -
     * padding and column columnCount - 2 * padding, and the clock top is (cellCount - padding) /
     * 2.
     */
    private final int padding = 5;
    private final int spacing = 2;
    /**
     * Extra columns between the two digits of a number, added on top of the 3-column digit step.
     */
    private final int gap = 2;
    /**
     * Created once in createColumn after the grid size is known; it is null until the first sized
     * draw, which is why drawFrame and maybeFinish check it.
     */
    private ColumnAnimator column;
    /**
     * Off-screen frame sized to the view on the first sized draw and reused afterwards;
     * bufferCanvas draws into it and bufferPaint copies it to the screen.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Paint bufferPaint;
    private int cellSize;
    private int cellHeight;
    /**
     * Count of completed drawFrame calls; drawSparkCell reads it for the fade-in, and maybeFinish
     * waits until it exceeds 10.
     */
    private int frameCount = 0;
    private Random random = new Random();
    private boolean animating = false;
    private boolean lightTheme = false;
    /**
     * Colors start as dark-theme defaults in every constructor and are replaced by loadTheme for a
     * light theme. dimColor paints the sliding shape, activeColor the clock and mark, and
     * backgroundColor clears the buffer before each frame, transparent by default.
     */
    private int dimColor;
    private int activeColor;
    private int backgroundColor;

    public BitPainter(Context context) {
        super(context);
        // Defaults must be assigned before loadTheme, because loadTheme only overwrites them in
        // the light case; reversing the order would discard the light colors.
        dimColor = Color.GRAY;
        activeColor = 0xFFBDBDBD;
        backgroundColor = 0x00000000;
        loadTheme(context);
    }

    public BitPainter(Context context, AttributeSet attr) {
        super(context, attr);
        dimColor = Color.GRAY;
        activeColor = 0xFFBDBDBD;
        backgroundColor = 0x00000000;
        loadTheme(context);
    }

    public BitPainter(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        dimColor = Color.GRAY;
        activeColor = 0xFFBDBDBD;
        backgroundColor = 0x00000000;
        loadTheme(context);
    }

    /**
     * Empty hook that maybeFinish calls; a subclass can override it to react once the sliding
     * shape has reached its end.
     */
    public void onColumnDone() {
    }

    /**
     * The shape finishes after 20 draws, and frameCount is above 10 by then, so the hook runs on
     * every frame from the 20th draw onward rather than just once.
     */
    private void maybeFinish() {
        // notify once enough frames were drawn and the colon animation is finished
        if (frameCount > 10) {
            if (column != null) {
                if (column.isFinished()) {
                    onColumnDone();
                }
            }
        }
    }

    /**
     * Renders one complete frame in a fixed order: clock digits, then the mark, then the sliding
     * shape, which is drawn last so it covers any cells it overlaps. With 11 rows the clock top is
     * (11 - 5) / 2 = 3, so the digits occupy rows 3 to 7 starting at column 10. The mark covers
     * rows 1 to 5, starting 20 columns in from the right edge.
     */
    private void drawFrame(Canvas canvas) {
        final Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(dimColor);

        // The dimColor set just before is replaced here, so the clock and the mark use
        // activeColor.
        paint.setColor(activeColor);

        // time digits
        drawClock(canvas, paint, ((cellCount - padding) / 2), 10, cellSize);

        // decorative mark
        drawBorder(canvas, paint, 1, columnCount - 6 - 14, cellSize);
        
        
        // moving colon
        if (column != null) {
            column.draw(canvas);
        }

        // Incremented after drawing, so the first frame's spark cells see frameCount 0;
        // maybeFinish then runs with the updated count.
        frameCount++;
        maybeFinish();
    }

    /**
     * Fills a 3-row, 9-column pattern at the given grid position. Row 0 has only columns 2 and 3,
     * row 1 has every column except 0, 5 and 8, and row 2 is solid. It uses the caller's paint,
     * which for ColumnAnimator is the dimColor paint.
     */
    private void drawColon(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        for (int row = 0; row < digitRows; row++) {
            for (int col = 0; col < 9; col++) {
                if (row == 0) {
                    if (col == 2 || col == 3) {
                        drawCell(canvas, paint, row + top, col + left, cellSize);
                    }
                } else if (row == 1) {
                    if (col == 0 || col == 5 || col == 8) {
                    } else {
                        drawCell(canvas, paint, row + top, col + left, cellSize);
                    }
                } else {
                    drawCell(canvas, paint, row + top, col + left, cellSize);
                }
            }
        }
    }

    /**
     * Despite their names, top is a grid row and left a grid column; both are scaled by cellSize
     * into the pixel y and x of the cell's top-left corner. For example, with cellSize 10, row 3
     * and column 10 fill the square from (100, 30) to (110, 40).
     */
    private void drawCell(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        int bottom = cellSize * top;
        int right = cellSize * left;
        canvas.drawRect(right, bottom, right + cellSize,
                bottom + cellSize, paint);
    }

    /**
     * Draws the cell only with a probability that rises with frameCount, so digits fade in.
     * nextInt(10) returns 0 to 9, and the cell is drawn when that value is at most 2 before frame
     * 6 (3 in 10), at most 5 before frame 12 (6 in 10), at most 8 before frame 18 (9 in 10), and
     * always from frame 18 on. A fresh random value is taken on every call, so the pattern
     * flickers from frame to frame.
     */
    private void drawSparkCell(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        final int threshold = random.nextInt(10);
        if (frameCount < 6) {
            if (threshold > 2) {
                return;
            }
        } else if (frameCount < 12) {
            if (threshold > 5) {
                return;
            }
        } else if (frameCount < 18) {
            if (threshold > 8) {
                return;
            }
        }

        drawCell(canvas, paint, top, left, cellSize);
    }

    /**
     * Draws a digit as a 3-column, 5-row glyph whose top-left cell is at (top, left), with each
     * cell going through drawSparkCell. Some cells are listed twice, such as the ends of the
     * middle row; each listing gets its own random roll, so during the fade-in those cells show up
     * more often than the others. Values outside 0 to 9 draw nothing.
     */
    private void drawDigit(int digit, Canvas canvas, Paint paint, int top, int left, int cellSize) {
        if (digit == 0) {
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            drawSparkCell(canvas, paint, top + 0, left, cellSize);
            drawSparkCell(canvas, paint, top + 1, left, cellSize);
            drawSparkCell(canvas, paint, top + 2, left, cellSize);
            drawSparkCell(canvas, paint, top + 3, left, cellSize);
            drawSparkCell(canvas, paint, top + 4, left, cellSize);

            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 1) {
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 2) {
            // Top row.
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            // Upper right.
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Lower left.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 3) {
            // Top row.
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            // Upper right.
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Lower right.
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 4) {
            // Upper left.
            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Right column.
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 5) {
            // Top row.
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            // Upper left.
            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Lower right.
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 6) {
            // Top row.
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            // Left column.
            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Lower right.
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 7) {
            // Top row.
            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 0, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);

            // Right column.
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        } else if (digit == 8) {
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            // Center.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
        } else if (digit == 9) {
            // Top row.
            drawSparkCell(canvas, paint, top, left + 0, cellSize);
            drawSparkCell(canvas, paint, top, left + 1, cellSize);
            drawSparkCell(canvas, paint, top, left + 2, cellSize);

            // Upper left.
            drawSparkCell(canvas, paint, top + 0, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);

            //  Middle row.
            drawSparkCell(canvas, paint, top + 2, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);

            // Right column.
            drawSparkCell(canvas, paint, top + 0, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 1, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 2, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 3, left + 2, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);

            // Bottom row.
            drawSparkCell(canvas, paint, top + 4, left + 0, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 1, cellSize);
            drawSparkCell(canvas, paint, top + 4, left + 2, cellSize);
        }
    }
    
    private void drawNumber(int number, Canvas canvas, Paint paint, int top, int left, int cellSize) {
        // Values below 10 are padded to two characters, so 5 is drawn as 05 and the clock always
        // shows two digit glyphs per number.
        String numberString = String.valueOf(number);
        if (numberString.length() == 0) {
            return;
        } else if (numberString.length() == 1) {
            // Pad single digits.
            numberString = "0" + numberString;
        }
        for (int i = 0; i < numberString.length(); i++) {
            int offset;
            if (i > 0) {
                // The first digit sits at left and each later one at left + i * 3 + 2, leaving two
                // empty columns between glyphs. With left 10, the digits of a two-digit number
                // cover columns 10 to 12 and 15 to 17.
                offset = left + i * digitRows + gap;
            } else {
                offset = left;
            }
            // getNumericValue yields -1 for a character such as a minus sign, which the range
            // check then skips.
            int currentDigit = Character.getNumericValue(numberString.charAt(i));
            if (currentDigit >= 0 && currentDigit <= 9) {
                drawDigit(currentDigit, canvas, paint, top, offset, cellSize);
            }
        }
    }

    /**
     * Reads the current local time on every frame, so a new minute shows on the next redraw. The
     * hours start at column left, the two colon cells sit at left + 10 and the minutes start at
     * left + 12. With left 10, the hour digits cover columns 10 to 17, the colon is in column 20
     * and the minute digits cover 22 to 29.
     */
    private void drawClock(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        final Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.HOUR is the 12-hour value 0 to 11, so midnight and noon read 0 and are shown as
        // 12.
        int hours = cal.get(Calendar.HOUR);
        hours = hours==0?12:hours;
        int minutes = cal.get(Calendar.MINUTE);
        drawNumber(hours, canvas, paint, top, left, cellSize);
        // The colon cells go on the second and fourth of the five digit rows and, like the digits,
        // fade in through drawSparkCell.
        drawSparkCell(canvas, paint, top + 1, left + 10, cellSize);
        drawSparkCell(canvas, paint, top + 3, left + 10, cellSize);
        drawNumber(minutes, canvas, paint, top, left + 12, cellSize);
    }

    /**
     * Fills a fixed 5-by-5 pattern with solid cells. The top and bottom rows use columns 0, 2 and
     * 4, the second and fourth rows use columns 1 to 3, and the middle row uses all five. Unlike
     * the digits it does not go through drawSparkCell, so it is fully visible from the first
     * frame.
     */
    private void drawBorder(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        final int height = 5;
        final int width = 5;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (row == 0 || row == height - 1) {
                    if (col == 1 || col == width - 2) {
                    } else {
                        drawCell(canvas, paint, row + top, col + left, cellSize);
                    }
                } else if (row == 1 || row == height - 2) {
                    if (col == 0 || col == width - 1) {
                    } else {
                        drawCell(canvas, paint, row + top, col + left, cellSize);
                    }
                } else {
                    drawCell(canvas, paint, row + top, col + left, cellSize);
                }
            }
        }
    }

    /**
     * Moves the drawColon shape one column left on each draw until it has moved length columns,
     * then keeps drawing it at that final spot. It is an inner class because it calls the outer
     * view's drawColon.
     */
    class ColumnAnimator {
        private int left;
        private int top;
        private int length;
        private int progress;
        private Paint paint;
        private final int cellSize;

        public ColumnAnimator(int top, int left, int length, Paint paint, int cellSize ) {
            this.left = left;
            this.top = top;
            this.length = length;
            this.paint = paint;
            this.cellSize = cellSize;
            progress = 0;
        }

        public void draw(Canvas canvas) {
            if (progress < length) {
                // progress grows before drawing, so the first draw already places the shape at
                // left - 1; with length 20, the last position is left - 20.
                progress++;
            }
            drawColon(canvas, paint, top, left - progress, cellSize);
        }

        /**
         * True once draw has run length times; maybeFinish polls this after each frame.
         */
        public boolean isFinished() {
            return progress >= length;
        }
    }

    /**
     * Only the light theme changes the colors: both cell colors become the same gray, on a light
     * gray background. Otherwise the constructor's defaults stay.
     */
    private void loadTheme(Context context) {
        lightTheme = ThemeUtils.isLightTheme(context);
        if (lightTheme) {
            dimColor = 0xFF9E9E9E;
            activeColor = 0xFF9E9E9E;
            backgroundColor = 0xffeeeeee;
        }
    }

    /**
     * Must run after onDraw has set cellCount, columnCount and cellSize, since they fix where the
     * shape starts and how big its cells are. With 11 rows and 40 columns, the shape starts at row
     * 6, column 30, covers rows 6 to 8, and ends 20 columns further left at column 10.
     */
    private void createColumn() {
        final Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(dimColor);
        column = new ColumnAnimator(cellCount - padding, columnCount - 2 * padding, 20, paint, cellSize);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returns before any setup while the view has no size, since a bitmap cannot be created
        // with a zero width or height.
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        // The grid and the buffer are built only on the first sized draw and kept afterwards; they
        // are not rebuilt here if the view size later changes.
        if (buffer == null) {
            AppLog.logDebug(tag, "Height: " + getHeight() + "Width: " + getWidth());
            cellCount = 11;
            // The cell size comes from the height alone and the column count from the width. A
            // view 110 pixels high and 400 wide gives cells of 10 pixels and 40 columns;
            // remainders are dropped, so leftover pixels on the bottom and right stay empty.
            cellSize = cellHeight = getHeight() / cellCount;
            columnCount = getWidth() / cellSize;
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            bufferPaint = new Paint();
            bufferPaint.setDither(true);
            bufferPaint.setAntiAlias(true);
            bufferPaint.setFilterBitmap(true);
            bufferPaint.setDither(true);

            createColumn();
            
        }
        // Put the frame to the buffer.
        buffer.eraseColor(backgroundColor);
        // drawFrame paints onto the freshly erased buffer. Without the erase, randomly skipped
        // spark cells and the shape's earlier positions from previous frames would stay visible.
        drawFrame(bufferCanvas);
        // Render buffer to screen.
        canvas.drawBitmap(buffer, 0, 0, bufferPaint);
    }
}
