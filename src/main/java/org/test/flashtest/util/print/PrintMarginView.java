/*
 * Draws a fixed preview of print margins. Red I-shaped markers sit centred on each of the four
 * edges, and inside them a black rectangle with the word "PHOTO" in its top-left corner stands for
 * the printed content. Both constructors build the paints once through initPaints. onDraw derives
 * every position from the current view size plus fixed dp offsets converted with DensityUtil. No
 * margin values come in, so the picture changes only with view size and density.
 */
package org.test.flashtest.util.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.DensityUtil;

/**
 * View that draws a simple custom representation of print margins.
 */
public class PrintMarginView extends View {

    private Paint redPaint;

    private Paint blackPaint;

    private Paint textPaint;

    public PrintMarginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PrintMarginView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Red strokes are 1dp wide and the black stroke is 2 raw pixels. The text is 10dp bold with
     * antialiasing.
     */
    private void initPaints() {
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 1));
        redPaint.setStyle(Paint.Style.STROKE);
        
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(2);
        blackPaint.setStyle(Paint.Style.STROKE);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextSize(DensityUtil.dpToPx(getContext(), 10));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        blackPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until layout has given the view a size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int centerX = width/2;
        int centerY = height/2;

        // Draw lines of the margin guides
        int lineLength = (int) DensityUtil.dpToPx(getContext(), 20);;
        int lineOffsetFromEdge = (int) DensityUtil.dpToPx(getContext(), 10);;
        int topLine = (int) DensityUtil.dpToPx(getContext(), 5);;
        int leftLine = (int) DensityUtil.dpToPx(getContext(), 5);;
        // The right and bottom lines are measured back from the far edges, so the four markers
        // stay symmetric at any size.
        int rightLine = width - (int) DensityUtil.dpToPx(getContext(), 5);;
        int bottomLine = height - (int) DensityUtil.dpToPx(getContext(), 5);;

        // Top lines
        canvas.drawLine(centerX-lineLength/2, topLine, centerX + lineLength/2, topLine, redPaint);
        canvas.drawLine(centerX, topLine, centerX, lineOffsetFromEdge+topLine, redPaint);
        canvas.drawLine(centerX-lineLength/2, topLine + lineOffsetFromEdge, centerX + lineLength/2,
                topLine + lineOffsetFromEdge, redPaint);

        // Left lines
        canvas.drawLine(leftLine, centerY-lineLength/2, leftLine, centerY + lineLength/2, redPaint);
        canvas.drawLine(leftLine, centerY, leftLine + lineOffsetFromEdge, centerY, redPaint);
        canvas.drawLine(leftLine + lineOffsetFromEdge, centerY-lineLength/2, leftLine + lineOffsetFromEdge,
                centerY + lineLength/2, redPaint);

        // Right lines
        canvas.drawLine(rightLine - lineOffsetFromEdge, centerY-lineLength/2,
                rightLine - lineOffsetFromEdge, centerY + lineLength/2, redPaint);
        canvas.drawLine(rightLine - lineOffsetFromEdge, centerY, rightLine, centerY, redPaint);
        canvas.drawLine(rightLine, centerY-lineLength/2, rightLine, centerY + lineLength/2, redPaint);

        // Bottom lines
        canvas.drawLine(centerX-lineLength/2, bottomLine - lineOffsetFromEdge,
                centerX + lineLength/2, bottomLine - lineOffsetFromEdge, redPaint);
        canvas.drawLine(centerX, bottomLine - lineOffsetFromEdge, centerX, bottomLine, redPaint);
        canvas.drawLine(centerX-lineLength/2, bottomLine, centerX + lineLength/2, bottomLine, redPaint);

        // Draw example picture
        int pictureOffset = (int) DensityUtil.dpToPx(getContext(), 7);;
        // The content rectangle starts at the 5dp edge lines and is inset by the gap plus
        // pictureOffset, 17dp per side. For a view 200px wide at density 2, rightLine is 190 and
        // the rectangle runs from 44 to 156px.
        Rect rect = new Rect(leftLine, topLine, rightLine, bottomLine);
        rect.inset(pictureOffset + lineOffsetFromEdge, pictureOffset + lineOffsetFromEdge);
        canvas.drawRect(rect, blackPaint);

        // Draw sample text
        int textStartOffset = (int) DensityUtil.dpToPx(getContext(), 5);;

        // getTextBounds gives the ink box relative to the baseline origin, with a negative top.
        // Subtracting left and top shifts the text so its visible ink starts textStartOffset
        // inside the rectangle's corner, rather than putting the baseline there. The count 5 is
        // the length of "PHOTO".
        Rect mBoundsHelper = new Rect();
        String text = "PHOTO";
        textPaint.getTextBounds(text, 0, 5, mBoundsHelper);

        canvas.drawText(text, rect.left - mBoundsHelper.left + textStartOffset,
                rect.top - mBoundsHelper.top + textStartOffset, textPaint);
    }

}
