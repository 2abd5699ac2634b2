/*
 * Shows a themed popup with a title and a message, both captured in the constructor and written
 * into the layout when the dialog is created. Touches outside the popup do not close it, and
 * onClick closes it only for the OK button.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import org.dalvero.zipperplus.R;

public class CustomPopupDialog extends AppCompatDialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;

    private String title;
    private CharSequence message;

    /**
     * Protected, so instances come from subclasses or this package. The text is held in fields
     * until onCreate inflates the layout.
     */
    protected CustomPopupDialog(Context context, String title, CharSequence message) {
        super(context, R.style.Theme_DialogCommonSkin);
        this.title = title;
        this.message = message;
    }

    private void initViews() {

        titleView = findViewById(R.id.titleTv);
        messageView = findViewById(R.id.messageTv);

        okButton = findViewById(R.id.okBtn);
        cancelButton = findViewById(R.id.cancelBtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_common_dlg);

        // initViews looks up views that exist only after setContentView, so it must run after it.
        initViews();
    }
}
