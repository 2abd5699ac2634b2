/*
 * Dialog that collects four margins plus either a scaling choice or a line range, and reports them
 * through PrintListener when OK is pressed. onCreate reads the scale mode flag once to show one of
 * the two option layouts, so setScaleMode must be called before the dialog is first shown. onClick
 * reads the same flag to choose which callback to fire. Blank or unparsable fields fall back to
 * defaults. The listener is cleared after OK or Cancel, so each setListener call yields at most
 * one callback.
 */
package org.test.flashtest.util.print;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;

public class PrintSettingDialog extends RoundCornerDialog implements View.OnClickListener {
    private boolean scaleMode;
    private RadioGroup scaleModeGroup, rangeGroup;
    private EditText leftEdit, topEdit, rightEdit, bottomEdit, startLineEdit, endLineEdit;
    private Button okBtn, cancelBtn;
    private ViewGroup scaleModeLayout, rangeModeLayout;
    private PrintListener listener;

    public interface PrintListener {
        void onPrintRange(final int left, final int top, final int right, final int bottom, final int startLine, final int endLine);

        void onPrintScaled(final int left, final int top, final int right, final int bottom, final int fillMode);
    }

    /**
     * Returns defaultValue for null, empty, whitespace-only or non-numeric text, and for numbers
     * outside int range. All of these either skip parsing or make Integer.parseInt throw
     * NumberFormatException, which is logged. For example " 12 " gives 12, while "abc" gives the
     * default.
     */
    private int parseIntOrDefault(String s, int defaultValue) {
        int num = defaultValue;
        try {
            if (s != null && s.length() > 0) {
                num = Integer.parseInt(s.trim());
            }
        } catch (NumberFormatException e) {
            AppLog.logThrowable(e);
        }
        return num;
    }

    /**
     * Must be set before the dialog is first shown, because onCreate reads it only once.
     */
    public void setScaleMode(boolean scaleMode) {
        this.scaleMode = scaleMode;
    }

    public PrintSettingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setListener(PrintListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_print_settings);

        scaleModeGroup = (RadioGroup) findViewById(R.id.scaleModeRG);
        leftEdit = (EditText) findViewById(R.id.leftInputEd);
        topEdit = (EditText) findViewById(R.id.topInputEd);
        rightEdit = (EditText) findViewById(R.id.rightInputEd);
        bottomEdit = (EditText) findViewById(R.id.bottomInputEd);

        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        scaleModeLayout = (ViewGroup) findViewById(R.id.scaleModeLayout);
        rangeModeLayout = (ViewGroup) findViewById(R.id.rangeModeLayout);
        rangeGroup = (RadioGroup) findViewById(R.id.rangeRG);
        startLineEdit = (EditText) findViewById(R.id.startLineEd);
        endLineEdit = (EditText) findViewById(R.id.endLineEd);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        setCanceledOnTouchOutside(false);

        // Only the layout for the chosen mode is visible. The range listener is attached only in
        // range mode, and it enables the start and end fields only while rangeRB is checked.
        if (scaleMode) {
            scaleModeLayout.setVisibility(View.VISIBLE);
            rangeModeLayout.setVisibility(View.GONE);
        } else {
            scaleModeLayout.setVisibility(View.GONE);
            rangeModeLayout.setVisibility(View.VISIBLE);
            rangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rangeRB) {
                        startLineEdit.setEnabled(true);
                        endLineEdit.setEnabled(true);
                    } else {
                        startLineEdit.setEnabled(false);
                        endLineEdit.setEnabled(false);
                    }

                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        if (okBtn == v) {
            if (listener != null) {
                // Each margin defaults to 0 when its field is blank or invalid.
                int paddingLeft = parseIntOrDefault(leftEdit.getText().toString().trim(), 0);
                int paddingTop = parseIntOrDefault(topEdit.getText().toString().trim(), 0);
                int paddingRight = parseIntOrDefault(rightEdit.getText().toString().trim(), 0);
                int paddingBottom = parseIntOrDefault(bottomEdit.getText().toString().trim(), 0);

                if (scaleMode) {
                    // fillMode is 2 when fillRB is checked and 1 for any other choice, including
                    // no choice at all.
                    int fillMode = 1;
                    if (scaleModeGroup.getCheckedRadioButtonId() == R.id.fillRB) {
                        fillMode = 2;
                    }
                    listener.onPrintScaled(paddingLeft, paddingTop, paddingRight, paddingBottom, fillMode);
                } else {
                    // When rangeRB is not checked, the range is sent as 1 to -1. When it is
                    // checked, a blank start still gives 1 and a blank end still gives -1.
                    int startLine = 1, endLine = -1;
                    if (rangeGroup.getCheckedRadioButtonId() == R.id.rangeRB) {
                        startLine = parseIntOrDefault(startLineEdit.getText().toString(), 1);
                        endLine = parseIntOrDefault(endLineEdit.getText().toString(), -1);
                    }
                    listener.onPrintRange(paddingLeft, paddingTop, paddingRight, paddingBottom, startLine, endLine);
                }
                // With the listener cleared, a second OK tap before dismissal completes only
                // dismisses the dialog.
                listener = null;
            }
            dismiss();
        } else if (cancelBtn == v) {
            listener = null;
            dismiss();
        }

    }

}
