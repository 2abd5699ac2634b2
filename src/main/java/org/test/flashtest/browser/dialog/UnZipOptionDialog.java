/*
 * Shows an options dialog with two spinners, a view type and a copy type for files that already
 * exist, and reports the chosen positions. The static show() creates the dialog, stores the mode,
 * initial selections and callback on it, then shows it. onCreate, which runs on that first show,
 * inflates the layout, sizes the window, fills both spinners from string-array resources and uses
 * the mode to hide or reveal sections. OK sends {viewPosition, copyPosition} to the callback and
 * Cancel sends null. StringArrayAdapter draws the spinner rows and reuses them through a
 * ViewHolder.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.DensityUtil;

public class UnZipOptionDialog extends RoundCornerAppCompatDialog implements View.OnClickListener {
    /**
     * Mode values checked in onCreate; any other value leaves every section as the layout defines
     * it.
     */
    public static int MODE_OVERWRITE = 1;
    public static int MODE_COPY_TYPE = 2;
    public static int MODE_SKIP = 3;

    private Context context;
    private Spinner viewTypeSpinner;
    private Spinner copyTypeSpinner;
    private TextView overwriteText;
    private Button okButton, cancelButton;
    /**
     * Initial spinner selections; onCreate passes them to setSelection, so they should be valid
     * indices into the resource arrays.
     */
    private int viewTypeIndex = 0;
    private int copyTypeIndex = 0;

    private int mode;
    private ResultCallback resultCallback;

    private LinearLayout viewTypeLayout;
    private LinearLayout copyTypeLayout;

    public UnZipOptionDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Puts one background-colour span over the whole current text; bgColor is parsed by
     * Color.parseColor, as in "#FFEB3B". The padding is in raw pixels.
     */
    private void highlightText(TextView tv, String bgColor) {
        String normalText = tv.getText().toString();
        SpannableString spanString = new SpannableString(normalText);
        int color = Color.parseColor(bgColor);
        spanString.setSpan(new BackgroundColorSpan(color), 0, normalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanString);
        tv.setPadding(16, 8, 16, 8);
    }

    /**
     * Window features must be requested before content is set, and the fields are assigned before
     * show() because onCreate reads them.
     */
    public static UnZipOptionDialog show(Context context, int mode, int viewType, int copyType, ResultCallback callback) {
        UnZipOptionDialog progress = new UnZipOptionDialog(context);
        progress.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        progress.mode = mode;
        progress.viewTypeIndex = viewType;
        progress.copyTypeIndex = copyType;
        progress.resultCallback = callback;
        progress.show();
        return progress;
    }


    @Override
    public void onClick(View v) {
        // Both positions are always sent, even when the copy-type section is hidden; in that case
        // copyPos is the preselected copyTypeIndex.
        if (okButton == v) {
            dismiss();
            int view_pos = viewTypeSpinner.getSelectedItemPosition();
            int copy_pos = copyTypeSpinner.getSelectedItemPosition();
            resultCallback.run(new Integer[]{view_pos, copy_pos});
        } else if (cancelButton == v) {
            dismiss();
            // A null result tells the caller that the dialog was cancelled with the button.
            resultCallback.run(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // supportRequestWindowFeature must come before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_option_dialog);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // The width is the screen width minus 20 dp; for example, 1080 px at density 3 gives 1080
        // − 60 = 1020 px.
        int width = displaymetrics.widthPixels - (int) DensityUtil.dpToPx(context, 20.0F);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(true);

        viewTypeLayout = (LinearLayout) findViewById(R.id.viewTypeLayout);
        viewTypeSpinner = (Spinner) findViewById(R.id.viewTypeSpn);
        copyTypeLayout = (LinearLayout) findViewById(R.id.copyTypeLayout);
        copyTypeSpinner = (Spinner) findViewById(R.id.copyTypeSpn);
        overwriteText = (TextView) findViewById(R.id.overwriteExpTv);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);

        String[] viewNames = context.getResources().getStringArray(R.array.fb_viewtype);
        StringArrayAdapter viewTypeAdapter = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, viewNames);
        viewTypeSpinner.setAdapter(viewTypeAdapter);
        viewTypeSpinner.setSelection(viewTypeIndex);

        String[] copyTypeNames = context.getResources().getStringArray(R.array.copytype_for_exist);
        StringArrayAdapter copyTypeAdapter = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, copyTypeNames);
        copyTypeSpinner.setAdapter(copyTypeAdapter);
        copyTypeSpinner.setSelection(copyTypeIndex);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Overwrite hides the copy-type row and shows a yellow-highlighted note, copy-type shows
        // that row and hides the note, and skip hides the view-type row and the note.
        if (MODE_OVERWRITE == mode) {
            copyTypeLayout.setVisibility(View.GONE);
            overwriteText.setVisibility(View.VISIBLE);
            highlightText(overwriteText, "#FFEB3B");
            overwriteText.setTextColor(Color.BLACK);
        } else if (MODE_COPY_TYPE == mode) {
            copyTypeLayout.setVisibility(View.VISIBLE);
            overwriteText.setVisibility(View.GONE);
        } else if (MODE_SKIP == mode) {
            viewTypeLayout.setVisibility(View.GONE);
            overwriteText.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Caches a row's label so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView label;
    }

    /**
     * Keeps its own reference to the string array so both row methods can read items[position]
     * directly.
     */
    private class StringArrayAdapter extends ArrayAdapter {
        String[] items;
        Context context;

        public StringArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View cryptoRowView, ViewGroup parent) {
            ViewHolder holder = null;

            if (cryptoRowView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                cryptoRowView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

                holder = new ViewHolder();
                holder.label = (TextView) cryptoRowView.findViewById(android.R.id.text1);

                cryptoRowView.setTag(holder);
            } else {
                holder = (ViewHolder) cryptoRowView.getTag();
            }

            holder.label.setText(items[position]);

            return cryptoRowView;
        }

        @Override
        public View getView(int position, View cryptoRowView, ViewGroup parent) {
            ViewHolder holder = null;

            if (cryptoRowView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                cryptoRowView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) cryptoRowView.findViewById(android.R.id.text1);

                cryptoRowView.setTag(holder);
            } else {
                holder = (ViewHolder) cryptoRowView.getTag();
            }

            holder.label.setText(items[position]);

            return cryptoRowView;
        }
    }
}
