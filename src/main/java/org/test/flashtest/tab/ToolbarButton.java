/*
 * An image button that keeps its own checked flag and shows one of two background resources for
 * it. setImageButtons only records the two resource ids. setChecked, refresh or refreshBackground
 * must run for a background to appear.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ToolbarButton extends AppCompatImageButton {

    private boolean checkEnabled;
    /**
     * Zero means no resource. applyBackground then leaves the current background unchanged instead
     * of clearing it.
     */
    private int normalBackground;
    private int checkedBackground;
    /**
     * A plain field, not the framework's checkable state, so drawable state lists do not react to
     * it.
     */
    private boolean checked;

    public ToolbarButton(Context context) {
        super(context);
        this.normalBackground = 0;
        this.checkedBackground = 0;
        initialize(context);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.normalBackground = 0;
        this.checkedBackground = 0;
        initialize(context);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.normalBackground = 0;
        this.checkedBackground = 0;
        initialize(context);
    }

    private void initialize(Context context) {
    }

    /**
     * Chooses the checked or normal resource and applies it only if its id is above zero.
     */
    private void applyBackground() {
        if (checked) {
            if (checkedBackground > 0) {
                setBackgroundResource(checkedBackground);
            }
        } else {
            if (normalBackground > 0) {
                setBackgroundResource(normalBackground);
            }
        }
    }

    public void refreshBackground() {
        applyBackground();
    }

    /**
     * Does the same as refreshBackground.
     */
    public void refresh() {
        applyBackground();
    }

    /**
     * Applies the background at once, even if the value did not change.
     */
    public void setChecked(boolean tf) {
        this.checked = tf;
        applyBackground();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCheckEnable(boolean tf) {
        this.checkEnabled = tf;
    }

    /**
     * Stores the ids without redrawing. A later refresh is needed, as updateSortIcon and init both
     * do.
     */
    public void setImageButtons(int normalResId, int pushedResId) {
        this.normalBackground = normalResId;
        this.checkedBackground = pushedResId;
    }
}
