/*
 * A Toolbar that recolors itself after every layout. tintToolbar walks its direct children, and
 * tintView recurses through nested view groups to set icon color filters and text colors; the
 * title and subtitle colors are set last. A view with the backdrop id is kept out of the toolbar
 * color and gets a fixed filter instead.
 */
package org.test.flashtest.viewer.web;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import org.dalvero.zipperplus.R;

public class LocalWebToolbar extends androidx.appcompat.widget.Toolbar {
    public LocalWebToolbar(Context context) {
        super(context);
    }

    public LocalWebToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * SRC_IN keeps each drawable's shape and alpha but replaces its pixels with the given color,
     * so icons come out as flat silhouettes in that color. The context argument is not used in the
     * body.
     */
    public static void tintToolbar(Toolbar toolbar, int color, Context context) {
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        for(int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);

            tintView(v, filter, color);
        }

        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
    }
    public static void tintView(View v, ColorFilter filter, int color) {
        // The backdrop view is cast straight to ImageView, so that id must belong to an ImageView.
        // It is filtered with the fixed color in SRC mode, and its children are not visited.
        if (v.getId() == R.id.backdrop) {
            ImageView  imgView = (ImageView)v;
            imgView.setColorFilter(0xd1ffffff, PorterDuff.Mode.SRC);
        } else {
            // The type checks are independent, so a view that matches several of them gets each
            // step. An ImageButton is also an ImageView, so its alpha is reset and its filter
            // applied twice. EditText and AutoCompleteTextView are TextViews, so their text color
            // is set more than once.
            if (v instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) v;
                imageButton.getDrawable().setAlpha(255);
                imageButton.getDrawable().setColorFilter(filter);
            }

            if (v instanceof ImageView) {
                ImageView imgView = (ImageView) v;
                imgView.getDrawable().setAlpha(255);
                imgView.getDrawable().setColorFilter(filter);
            }

            if (v instanceof AutoCompleteTextView) {
                AutoCompleteTextView txtView = (AutoCompleteTextView) v;
                txtView.setTextColor(color);
            }

            if (v instanceof TextView) {
                TextView txtView = (TextView) v;
                txtView.setTextColor(color);
            }

            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                editText.setTextColor(color);
            }

            // The recursion reaches every descendant, so nested icons and labels are tinted as
            // well as direct children.
            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    tintView(viewGroup.getChildAt(i), filter, color);
                }
            }

            // An ActionMenuView is also a ViewGroup and has already been recursed into above. This
            // extra pass tints the compound drawables of its menu item views, which hold the item
            // icons, and skips empty drawable slots.
            if (v instanceof ActionMenuView) {
                ActionMenuView actionMenuView = (ActionMenuView) v;

                for (int i = 0; i < actionMenuView.getChildCount(); ++i) {

                    View innerView = actionMenuView.getChildAt(i);

                    if (innerView instanceof ActionMenuItemView) {
                        ActionMenuItemView itemView = (ActionMenuItemView) innerView;

                        int drawablesCount = itemView.getCompoundDrawables().length;
                        for (int j = 0; j < drawablesCount; ++j) {
                            if (itemView.getCompoundDrawables()[j] != null) {
                                itemView.getCompoundDrawables()[j].setColorFilter(filter);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tinting runs after every layout pass, so views added since the previous layout are tinted
     * too. The color is fixed at opaque black.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LocalWebToolbar.tintToolbar(this, 0xff000000, getContext());
    }
}
