/*
 * A yes/no confirmation dialog. Its title, three message texts and an OK action are stored through
 * chainable setters before the dialog is shown. onCreate inflates the layout, and initViews copies
 * the stored texts into the views and wires both buttons to this class as click listener. OK runs
 * the stored action, if one was set, and then dismisses. Cancel only dismisses. Touching outside
 * the dialog does not close it.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class RecycleBinConfirmDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private TextView contentMessageView;
    private Button okButton;
    private Button cancelButton;

    private String titleText;
    private CharSequence messageText;
    private CharSequence contentMessage;
    private CharSequence subMessage;
    private Runnable okAction;

    public RecycleBinConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    /**
     * Every text defaults to an empty string, so a text that is never set still reaches setText as
     * a non-null value.
     */
    private void init(Context context) {
        this.context = context;
        this.titleText = "";
        this.messageText = "";
        this.contentMessage = "";
        this.subMessage = "";
    }

    /**
     * Setters only store values. The views read them once, in initViews during onCreate, so a
     * setter called after the dialog is first created does not change what is shown.
     */
    public RecycleBinConfirmDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    public RecycleBinConfirmDialog setContentMessage(CharSequence message) {
        this.contentMessage = message;
        return this;
    }

    public RecycleBinConfirmDialog setMessageText(CharSequence message) {
        this.messageText = message;
        return this;
    }

    public RecycleBinConfirmDialog setOkAction(Runnable okAction) {
        this.okAction = okAction;
        return this;
    }

    public RecycleBinConfirmDialog setSubMessage(CharSequence subMessage) {
        this.subMessage = subMessage;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Identity comparison against the buttons found in initViews. A click from any other view
        // is ignored.
        if (okButton == view) {
            // The action runs before dismiss, so it executes while the dialog is still showing.
            // With no action set, OK behaves like cancel.
            if (okAction != null) {
                okAction.run();
            }
            this.dismiss();
        } else if (cancelButton == view) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_delete_dlg);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        subMessageView = (TextView) findViewById(R.id.subMessageTv);
        contentMessageView = (TextView) findViewById(R.id.contentMessageTv);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Only the two buttons close the dialog. A touch outside it does nothing.
        setCanceledOnTouchOutside(false);

        titleView.setText(titleText);
        messageView.setText(messageText);
        contentMessageView.setText(contentMessage);
        subMessageView.setText(subMessage);
    }

}
