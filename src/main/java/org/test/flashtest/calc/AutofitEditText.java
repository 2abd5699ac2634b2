package org.test.flashtest.calc;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that shrinks its text, down to a third of the size it was laid out with, until its
 * longest line fits the width; shorter text grows back to that size.
 */
public class AutofitEditText extends AppCompatEditText {

    private float maxTextSize;
    private float minTextSize;
    private final Paint measurePaint = new Paint();

    public AutofitEditText(Context context) {
        this(context, null);
    }

    public AutofitEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutofitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = maxTextSize / 3f;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refitText();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText();
    }

    /** The text size that lets the longest line fit, between the minimum and the maximum size. */
    protected void refitText() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || getText() == null) {
            return;
        }
        measurePaint.set(getPaint());
        float size = maxTextSize;
        String[] lines = getText().toString().split("\n");
        while (size > minTextSize) {
            measurePaint.setTextSize(size);
            float widest = 0;
            for (String line : lines) {
                widest = Math.max(widest, measurePaint.measureText(line));
            }
            if (widest <= available) {
                break;
            }
            size -= 1f;
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
        }
    }
}
