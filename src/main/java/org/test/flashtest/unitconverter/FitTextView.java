/*
 * A text view that shrinks its font so the current text fits on one line within its width. It
 * tries the theme's large, medium and small sizes, then a floor of 70% of small. The three theme
 * sizes are resolved once and cached in static fields shared by every instance, while each
 * instance keeps its own starting size as a ceiling. Whenever the text or the width changes,
 * fitText measures the string with a private paint at each candidate size, largest first, and
 * applies the first that fits without exceeding the ceiling.
 */
package org.test.flashtest.unitconverter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FitTextView extends AppCompatTextView {
  private static final int[] textSizeAttr = new int[] {
    android.R.attr.textSize,
  };

  /**
   * -1 marks a size not yet resolved; resolveTextSize also returns -1 when the style gives no text
   * size.
   */
  private static int smallTextSize = -1;
  private static int mediumTextSize = -1;
  private static int largeTextSize = -1;
  private static int minTextSize = -1;
  private float defaultTextSize;

  private Paint paint;

  public FitTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (smallTextSize == -1) {
      smallTextSize = resolveTextSize(context, android.R.attr.textAppearanceSmall);
      if (minTextSize == -1) {
        // Example: a small size of 20 px gives a minimum of 14 px.
        minTextSize = (int) (smallTextSize * 0.7);
      }
    }
    if (mediumTextSize == -1) {
      mediumTextSize = resolveTextSize(context, android.R.attr.textAppearanceMedium);
    }
    if (largeTextSize == -1) {
      largeTextSize = resolveTextSize(context, android.R.attr.textAppearanceLarge);
    }
    defaultTextSize = getTextSize();
    paint = new Paint();
    // Measuring uses this separate copy, so trying sizes in fits leaves the paint the view draws
    // with unchanged.
    paint.set(getPaint());
  }

  private void fitText(String text, int textWidth) {
    if (textWidth > 0) {
      // Width left for the text after padding, e.g. a 300 px view with 16 px padding on each side
      // leaves 268 px.
      int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
      if (fits(text, availableWidth, largeTextSize) && largeTextSize <= defaultTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
      } else if (fits(text, availableWidth, mediumTextSize) && mediumTextSize <= defaultTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
      } else if (fits(text, availableWidth, smallTextSize) && smallTextSize <= defaultTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
      } else if (minTextSize < defaultTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
      }
    }
  }

  private int resolveTextSize(Context context, int id) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(id, typedValue, true);
    int[] attribute = textSizeAttr;
    // typedValue.data holds the text appearance style resolved from the theme, and textSize is
    // read from that style.
    TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
    int textSize = array.getDimensionPixelSize(0, -1);
    array.recycle();
    return textSize;
  }

  private boolean fits(String text, int textWidth, int textSize) {
    paint.setTextSize(textSize);
    // The test is strictly less than, so text exactly as wide as the space counts as not fitting.
    return paint.measureText(text) < textWidth;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Only a width change can change what fits, so height-only changes are ignored.
    if (w != oldw) {
      fitText(this.getText().toString(), w);
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int count) {
    // Before the first layout getWidth returns 0, so fitText does nothing until onSizeChanged
    // supplies a real width.
    fitText(text.toString(), this.getWidth());
  }
}
