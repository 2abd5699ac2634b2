/*
 * An auto-fitting text view for home buttons: every constructor limits it to two centred lines,
 * and setText cuts any text longer than 14 characters down to its first 14.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;

import me.grantland.widget.AutofitTextView;

public class HomeButtonTextView extends AutofitTextView {
    public HomeButtonTextView(Context context) {
        super(context);
        initView(context);
    }

    public HomeButtonTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HomeButtonTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setMaxLines(2);
        setGravity(Gravity.CENTER);
    }

    @Override public void setText(CharSequence text, TextView.BufferType type) {
        // Null text and text of up to 14 characters pass unchanged; a 20-character label is shown
        // as characters 0 to 13.
        if (text != null && text.length() > 0 && text.length() > 14) {
            super.setText(text.subSequence(0, 14), type);
        } else {
            super.setText(text, type);
        }
    }
}
