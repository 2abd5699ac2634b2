/*
 * Screen where the user taps colors from a fixed palette grid and sees them mixed into one running
 * color. onCreate only finds the views and waits for the first global layout, because the grid's
 * column count depends on the RecyclerView's measured width. That callback builds the grid and
 * adapter, fills in the palette, and sizes the preview and bottom views. Each tap adds a chip to
 * the flex box, folds the tapped color into blendedColor, animates the preview to it and shows its
 * hex code, plus a name when ColorTracker finds one. The reset button clears the chips, the
 * selection flags, the mix and the preview.
 */
package org.dalvero.colormixer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;

import colorname.ColorTracker;
import app.decor.CheckedValue;
import app.decor.GridSpacingDecoration;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

/**
 * 색 혼합 화면
 */
@TargetApi(14)
public class ColorMixerActivity extends MyAppCompatActivity implements View.OnClickListener {
    private final static String TAG = ColorMixerActivity.class.getSimpleName();

    //Layout Views
    private ViewGroup rootLayout;
    private GridLayoutManager layoutManager;
    private RecyclerView colorRecyclerView;

    private TextView resetButton;
    private ViewGroup selectedColorLayout;
    private FlexboxLayout selectedColorBox;
    private ImageView blendedColorView;
    private TextView blendedColorText;

    //color
    private String[] colorNames;
    /**
     * Running mix; null means nothing has been picked, so the first pick is taken as it is instead
     * of being blended.
     */
    private Integer blendedColor = null;
    /**
     * Created on the first pick and updated on each later one; used only to get an index into
     * colorNames.
     */
    private ColorTracker colorTracker = null;
    private ColorAdapter adapter;
    /**
     * The most recently started preview animation, kept so that reset can stop it before clearing
     * the preview.
     */
    private ValueAnimator backgroundAnimator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colormixer_main_activity);
        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        colorRecyclerView = (RecyclerView) findViewById(R.id.colorRv);
        resetButton = (TextView) findViewById(R.id.colorResetTv);
        selectedColorLayout = (ViewGroup) findViewById(R.id.selectedColorLayout);
        selectedColorBox = (FlexboxLayout) findViewById(R.id.selectedColorFlexBox);
        blendedColorView = (ImageView) findViewById(R.id.blendedColorIv);
        blendedColorText = (TextView) findViewById(R.id.blendedColorTv);

        // Stays hidden until the first pick; the click listener makes it visible.
        selectedColorLayout.setVisibility(View.GONE);

        resetButton.setOnClickListener(this);

        colorNames = getResources().getStringArray(R.array.color_names);

        setupLayoutListener();
    }

    /**
     * Layout 이 배치되었을 때 컬러 그리드 생성
     */
    private void setupLayoutListener() {
        // Views have no size yet in onCreate, so grid setup waits for the first layout pass; the
        // listener removes itself so the grid and adapter are built only once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // ViewTreeObserver methods throw on an observer that is no longer alive, so
                    // removal is guarded; any other failure is caught and logged below.
                    if (rootLayout.getViewTreeObserver().isAlive()) {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Must run before setColors because it creates the adapter used there.
                        setupColorGrid();

                        ArrayList<CheckedValue> colorList = new ArrayList<>();
                        int[] colors = {Color.BLACK, Color.WHITE, Color.RED, 0xffff7f00,
                                Color.GREEN, Color.BLUE, Color.YELLOW, 0xff4b0082, 0xff9400d3,
                                Color.CYAN, Color.MAGENTA, 0xffc0c0c0, 0xff808080, 0xff800000,
                                0xff808000, 0xff008000, 0xff800080, 0xff008080, 0xff000080};
                        for (Integer color : colors) {
                            colorList.add(new CheckedValue(color));
                        }
                        adapter.setColors(colorList);

                        int rootHeight = rootLayout.getHeight();
                        // Gives the blended preview a minimum height of a quarter of the root; for
                        // example, a 2000px root gives at least 500px.
                        if (blendedColorView.getHeight() < rootHeight / 4) {
                            ViewGroup.LayoutParams lp = blendedColorView.getLayoutParams();
                            lp.height = rootHeight / 4;
                            blendedColorView.setLayoutParams(lp);
                        }
                        // Delayed so the grid has laid out its rows first; the bottom view then
                        // fills the space left below the grid, for example a 2000px root with the
                        // grid ending at 1400 gives 600.
                        colorRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int height = rootLayout.getHeight() - colorRecyclerView.getBottom();
                                View view = findViewById(R.id.bottomView);
                                ViewGroup.LayoutParams lp = view.getLayoutParams();
                                lp.height = height;
                                view.setLayoutParams(lp);
                                AppLog.logDebug(TAG, "height=" + height);
                            }
                        }, 100);
                    }

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * 색 혼합
     *
     * @param srcColor 색상
     * @param dstColor 색상
     */
    private int blendColors(int srcColor, int dstColor, float ratio) {
        // Ratio is clamped to 0..1 so every mixed channel stays within 0..255.
        if (ratio > 1f) {
            ratio = 1f;
        } else if (ratio < 0f) {
            ratio = 0f;
        }
        float iRatio = 1.0f - ratio;

        // The arithmetic shift copies the sign bit for opaque colors, so the & 0xff is needed to
        // keep only the alpha byte.
        int a1 = (srcColor >> 24 & 0xff);
        int r1 = ((srcColor & 0xff0000) >> 16);
        int g1 = ((srcColor & 0xff00) >> 8);
        int b1 = (srcColor & 0xff);

        int a2 = (dstColor >> 24 & 0xff);
        int r2 = ((dstColor & 0xff0000) >> 16);
        int g2 = ((dstColor & 0xff00) >> 8);
        int b2 = (dstColor & 0xff);

        // Each channel is a linear mix where ratio 0 keeps srcColor and 1 gives dstColor. For
        // example, red 0xffff0000 and blue 0xff0000ff at 0.5 give 0xff7f007f, because 255*0.5 =
        // 127.5 truncates to 127.
        int a = (int) ((a1 * iRatio) + (a2 * ratio));
        int r = (int) ((r1 * iRatio) + (r2 * ratio));
        int g = (int) ((g1 * iRatio) + (g2 * ratio));
        int b = (int) ((b1 * iRatio) + (b2 * ratio));

        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * 배경색 에니메이션
     */
    private void animateBackground(final View view, final int destColor) {
        try {
            // Starts from the current color only when the background is a plain ColorDrawable;
            // otherwise it starts from 0, which is fully transparent.
            Drawable d = view.getBackground();
            Integer colorFrom;
            if (d instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) d;
                colorFrom = cd.getColor();
            } else {
                colorFrom = 0;
            }
            // ArgbEvaluator interpolates each ARGB channel separately over the 500 ms.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, destColor);
            colorAnimation.setDuration(500);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Skips updates once the activity is finishing so the view is not changed
                    // during teardown.
                    if (isFinishing())
                        return;
                    view.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            backgroundAnimator = colorAnimation;
            colorAnimation.start();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * 색 그리드 정의
     */
    private void setupColorGrid() {
        int width = colorRecyclerView.getWidth();
        int itemSpacing = (int) getResources().getDimension(R.dimen.colormixer_item_left_margin);
        // Edge spacing is twice the gap used between items.
        int edgeSpacing = (int) getResources().getDimension(R.dimen.colormixer_item_left_margin) * 2;

        int iconWidth = (int) getResources().getDimension(R.dimen.colormixer_item_width);
        // The largest n with n*icon + (n-1)*spacing <= inner width is (inner + spacing) / (icon +
        // spacing); for example, inner 1000, icon 120 and spacing 10 give 1010/130 = 7 columns.
        // The result is at least 1 even for a very narrow grid.
        int spanCount = (width - (colorRecyclerView.getPaddingLeft() + colorRecyclerView.getPaddingRight()) + itemSpacing) / (iconWidth + itemSpacing);
        if (spanCount < 1)
            spanCount = 1;

        // Nested scrolling is turned off through both the view and the compat helper.
        colorRecyclerView.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(colorRecyclerView, false);

        // The layout manager gets the RecyclerView so it can rewrite its size after measuring.
        layoutManager = new WrappableGridLayoutManager(this, spanCount, colorRecyclerView);
        colorRecyclerView.setLayoutManager(layoutManager);

        adapter = new ColorAdapter(this);
        colorRecyclerView.setAdapter(adapter);

        //Click
        adapter.setColorClickListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClick(View view, int position, CheckedValue checkedValue) {
                // The chip is inflated with no parent, so the layout params built below set its
                // wrap-content size and its 5dp left and top margins.
                View v = LayoutInflater.from(ColorMixerActivity.this).inflate(R.layout.colormixer_selected_color, null);
                v.findViewById(R.id.colorView).setBackgroundColor(checkedValue.value);
                int leftMargin = (int) DensityUtil.toPixels(ColorMixerActivity.this, 5);
                int topMargin = (int) DensityUtil.toPixels(ColorMixerActivity.this, 5);
                ViewGroup.MarginLayoutParams lp = new FlexboxLayoutManager.LayoutParams(FlexboxLayoutManager.LayoutParams.WRAP_CONTENT,
                        FlexboxLayoutManager.LayoutParams.WRAP_CONTENT);
                lp.setMargins(leftMargin, topMargin, 0, 0);
                selectedColorBox.addView(v, lp);

                //color blending
                if (blendedColor != null) {
                    blendedColor = blendColors(blendedColor, checkedValue.value, 0.5f);
                } else {
                    blendedColor = checkedValue.value;
                }
                animateBackground(blendedColorView, blendedColor);

                if (colorTracker == null) {
                    colorTracker = new ColorTracker(blendedColor);
                } else {
                    colorTracker.updateColor(blendedColor);
                }

                int index = colorTracker.getColorIndex();
                String colorTitle = "";
                // The name is left empty for a negative index or one past the end of colorNames,
                // and then only the hex code is shown.
                if (index >= 0) {
                    try {
                        colorTitle = colorNames.length > index ? colorNames[index] : "";
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }
                // Caption is the RGB hex of the mix, for example #7F007F, followed by the name in
                // parentheses when one was found.
                StringBuilder sb = new StringBuilder(String.format("#%06X", (0xFFFFFF & blendedColor)));
                if (StringUtils.isNotEmpty(colorTitle)) {
                    sb.append(" (" + colorTitle + ")");
                }
                blendedColorText.setText(sb.toString());
                if (selectedColorLayout.getVisibility() != View.VISIBLE) {
                    selectedColorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // add item decoration
        colorRecyclerView.addItemDecoration(new GridSpacingDecoration(
                itemSpacing,
                edgeSpacing,
                spanCount));
    }

    @Override
    public void onClick(View view) {
        // The mix is reset to null so the next pick starts fresh; the animation is cancelled
        // before the preview is made transparent so that an update still in flight cannot repaint
        // it.
        if (resetButton == view) {
            selectedColorBox.removeAllViews();
            adapter.clearSelection();
            selectedColorLayout.setVisibility(View.GONE);
            blendedColor = null;
            if (backgroundAnimator != null) {
                backgroundAnimator.cancel();
            }
            blendedColorView.setBackgroundColor(Color.TRANSPARENT);
            blendedColorText.setText("");
        }
    }
}
