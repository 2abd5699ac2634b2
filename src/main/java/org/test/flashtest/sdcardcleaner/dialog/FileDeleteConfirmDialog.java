/*
 * Asks the user to confirm a deletion, showing a title and three message texts set through chained
 * setters before the dialog is shown. onCreate inflates the layout and copies the stored texts
 * into their views once, so setter calls after the dialog is first created do not change what is
 * displayed. Pressing OK runs the optional action and then dismisses; Cancel only dismisses.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class FileDeleteConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private TextView contentMessageView;

    private Button okButton;
    private Button cancelButton;

    private String title;
    private CharSequence message;
    private CharSequence subMessage;
    private CharSequence contentMessage;

    private Context context;
    private Runnable okAction;

    /**
     * Starts with empty texts and no action; callers chain setters such as setTitleText and
     * setMessage onto the returned instance.
     */
    public FileDeleteConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        initDefaults(context);
    }

    private void initViews() {

        titleView = findViewById(R.id.titleTv);
        messageView = findViewById(R.id.messageTv);
        subMessageView = findViewById(R.id.subMessageTv);
        contentMessageView = findViewById(R.id.contentMessageTv);

        okButton = findViewById(R.id.okBtn);
        cancelButton = findViewById(R.id.cancelBtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Outside touches are ignored, so the dialog closes through its buttons or the back key.
        setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(message);
        contentMessageView.setText(contentMessage);
        subMessageView.setText(subMessage);
    }

    /**
     * Empty-string defaults make any text a caller never sets show as blank.
     */
    private void initDefaults(Context context) {
        this.context = context;

        title = "";
        message = "";
        contentMessage = "";
        subMessage = "";
    }

    public FileDeleteConfirmDialog setContentMessage(CharSequence message) {
        this.contentMessage = message;
        return this;
    }

    public FileDeleteConfirmDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public FileDeleteConfirmDialog setOnOkListener(Runnable okAction) {
        this.okAction = okAction;
        return this;
    }

    public FileDeleteConfirmDialog setSubMessage(CharSequence message) {
        this.subMessage = message;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // The action runs before dismiss, on the thread that delivers the click, so long work
            // inside it delays closing the dialog.
            if (okAction != null)
                okAction.run();
            dismiss();
        } else if (cancelButton == v) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_delete_dlg);

        initViews();
    }

    public FileDeleteConfirmDialog setTitleText(String s) {
        this.title = s;
        return this;
    }
}
