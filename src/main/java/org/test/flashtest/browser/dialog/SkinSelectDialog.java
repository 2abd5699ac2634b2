/*
 * Shows a dialog listing string items as stacked clickable rows and reports the index of the row
 * tapped. onCreate reads the display's scaled density and calls initViews, which sets the title
 * and adds one row per item through addItem. Each row is tagged with its position, which onClick
 * passes to itemClickListener or, when none is set, just dismisses. A cancel is forwarded to
 * cancelListener only if cancelable was true when the views were built. title and items must be
 * set before onCreate, because initViews reads items.length.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

@Deprecated
public class SkinSelectDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private Context context;
    
    private String title;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemClickListener;
    private DialogInterface.OnCancelListener cancelListener;

    private TextView titleView;
    private ScrollView scrollView;
    private boolean cancelable;
    /**
     * Scaled density from the display metrics, used to turn dp sizes into pixels.
     */
    private float density;

    private void initViews() {
        setContentView(R.layout.skin_selectdialog_sel);

        titleView = (TextView) findViewById(R.id.popup_title);
        scrollView = (ScrollView) findViewById(R.id.popup_scrollView);
        scrollView.setVerticalFadingEdgeEnabled(false);

        titleView.setText(title);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.popup_contextLayout);
        int id = parentLayout.getId();
        // Each call returns the id it gave its row, which becomes the base for the next row.
        for (int i = 0; i < items.length; i++) {
            id = addItem(parentLayout, id, items[i], i);
        }
        setCancelable(cancelable);
        if (cancelable) {
            setOnCancelListener(this);
        }
    }

    /**
     * Rows are 48 dp tall, so at density 2.0 each is 96 px; ids go up by 10 from the parent's id,
     * so row i gets parentId + 10 × (i + 1).
     */
    private int addItem(LinearLayout parentLayout, int id, CharSequence title, int position) {
        View item = (LinearLayout) getLayoutInflater().inflate(R.layout.skin_selectdialog_selitem, null);

        int H = (int) (48 * density);
        parentLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, H));

        View view = item.findViewById(R.id.grayLineView);
        TextView labelView = (TextView) item.findViewById(R.id.textview);
        labelView.setText(title);

        // The first row hides its gray divider and middle rows keep theirs; the last row also gets
        // a 1.5 dp line below it (3 px at density 2.0). With a single item only the first-row
        // branch runs, so no bottom line is added.
        if (position == 0) {
            view.setVisibility(View.INVISIBLE);
        } else if (position != items.length - 1) {
        } else {
            View line = new View(context);
            line.setBackgroundResource(R.drawable.popup_line_grey);
            parentLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (1.5 * density)));
        }

        id = id + 10;
        item.setId(id);
        item.setClickable(true);
        item.setOnClickListener(this);
        item.setTag(position);
        return id;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in addItem.
        int pos = (Integer) v.getTag();
        if (itemClickListener != null) {
            itemClickListener.onClick(this, pos);
        } else {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaysmetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaysmetrics);
        density = displaysmetrics.scaledDensity;
        initViews();
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    protected SkinSelectDialog() {
        super(null);
    }

}
