/*
 * Draws a badge: an icon shape filled with a vertical color gradient, with a label below it
 * painted by a second gradient. The constructor decodes the bitmap resource, keeps only its alpha
 * channel as a mask, and calls setGradientStyle to build both shaders. draw centers the mask and
 * the label on the static viewWidth, so that value must be set before drawing.
 */
package app.filetree2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class GradientBadgeDrawable extends Drawable {
    /**
     * Shared by every instance; the width used to center the mask and the label.
     */
    public static int viewWidth;

    private String label;

    private Shader bgShader;
    private Shader textShader;
    /**
     * Alpha-only copy of the icon; drawing it with a paint fills its opaque pixels with the
     * paint's shader.
     */
    private Bitmap maskBitmap;
    private boolean lightStyle;

    Context context;

    public GradientBadgeDrawable(Context context, int bitmapResId, String label, boolean lightStyle, int gardientStyle) {
        this.lightStyle = lightStyle;
        this.context = context;

        this.label = label;
        InputStream in = this.context.getResources().openRawResource(bitmapResId);
        try {
            // The stream is closed in finally even if decoding throws; a failed close is ignored.
            this.maskBitmap = BitmapFactory.decodeStream(in).extractAlpha();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        setGradientStyle(gardientStyle);
    }

    /**
     * Styles 0 to 6 each pick a top and bottom color for the icon; any other value gives two zero
     * colors, which are fully transparent. textShader fills the mask and bgShader the label.
     */
    public void setGradientStyle(int gradientStyle) {
        int colors[];
        switch (gradientStyle) {
            case 0:
                colors = new int[] { Color.LTGRAY, Color.DKGRAY};
                break;

            case 1:
                colors = new int[] { Color.CYAN, Color.BLUE };
                break;
            case 2:
                colors = new int[] { Color.MAGENTA, Color.rgb(292, 52, 100) };
                break;
            case 3:
                colors = new int[] { Color.YELLOW, Color.rgb(255, 126, 0) };
                break;
            case 4:
                colors = new int[] { Color.GREEN, Color.rgb(0, 79, 4) };
                break;
            case 5:
                colors = new int[] { Color.MAGENTA, Color.RED };
                break;
            case 6:
                colors = new int[] { Color.rgb(255, 126, 0), Color.rgb(255, 90, 0) };
                break;
            default:
                colors = new int[2];
        }

        // Runs from the top of the mask to its height, so the icon shades from the first color at
        // the top to the second at the bottom, mirrored past that.
        this.textShader = new LinearGradient(0, 0, 0, this.maskBitmap.getHeight(), colors, null, Shader.TileMode.MIRROR);

        if (this.lightStyle) {
            int lightColors[] = new int[] { Color.WHITE, Color.LTGRAY };
            // A 10 px gradient, mirrored, matching the 10 px label text size used in draw.
            this.bgShader = new LinearGradient(0, 0, 0, 10, lightColors, null, Shader.TileMode.MIRROR);
        } else {
            int lightColors[] = new int[] { Color.LTGRAY, Color.DKGRAY};
            this.bgShader = new LinearGradient(0, 0, 0, 10, lightColors, null, Shader.TileMode.MIRROR);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        // Centers the mask horizontally: viewWidth 64 and mask width 48 give startX 8.
        int startX = (viewWidth - width) / 2;

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShader(this.bgShader);
        paint.setAntiAlias(true);

        // Align.CENTER centers the label on viewWidth / 2; the baseline sits 10 px below the
        // mask's height, that is 8 px below its bottom since the mask is drawn at y 2.
        canvas.drawText(label, viewWidth / 2, height + 10, paint);

        paint.setShader(this.textShader);

        // The same paint, now with textShader, fills the alpha mask drawn 2 px from the top.
        canvas.drawBitmap(maskBitmap, startX, 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
