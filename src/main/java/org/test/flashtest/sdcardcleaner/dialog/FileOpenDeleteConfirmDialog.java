/*
 * Shows a file's name, path and size, with buttons to open the file, delete it or close the
 * dialog. Callers set the texts and, if needed, hide the open button before the dialog is shown,
 * because onCreate applies them to the views only once. Choosing open or delete dismisses the
 * dialog first and then passes the choice as an integer code to the registered listener, if any.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class FileOpenDeleteConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView fileNameView;
    private TextView filePathView;
    private TextView fileSizeView;

    /**
     * Open and delete are clickable view groups, not buttons, and onClick compares them by
     * identity.
     */
    private ViewGroup openBtn;
    private ViewGroup deleteBtn;

    private Button closeBtn;

    private String fileName;
    private String fileSize;
    private CharSequence filePath;
    private Context context;

    private boolean openButtonHidden;

    private OptionSelectListener listener;

    public interface OptionSelectListener {
        // 1 = open, 2 = delete
        void onOptionSelected(int optionType);
    }

    public FileOpenDeleteConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        initDefaults(context);
    }

    private void initViews() {

        fileNameView = findViewById(R.id.fileNameTv);
        filePathView = findViewById(R.id.filePathTv);
        fileSizeView = findViewById(R.id.fileSizeTv);

        closeBtn = findViewById(R.id.closeBtn);
        openBtn = findViewById(R.id.openBtn);
        deleteBtn = findViewById(R.id.deleteBtn);

        closeBtn.setOnClickListener(this);
        openBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        setCanceledOnTouchOutside(false);

        fileNameView.setText(fileName);
        filePathView.setText(filePath);
        fileSizeView.setText(fileSize);
        if (openButtonHidden)
            openBtn.setVisibility(View.GONE);
    }

    /**
     * Name and path default to empty text; size has no default and stays null until setFileSize is
     * called.
     */
    private void initDefaults(Context context) {
        this.context = context;

        fileName = "";
        filePath = "";
    }

    public FileOpenDeleteConfirmDialog setFileName(String s) {
        this.fileName = s;
        return this;
    }

    public FileOpenDeleteConfirmDialog setFilePath(CharSequence s) {
        this.filePath = s;
        return this;
    }

    public FileOpenDeleteConfirmDialog setFileSize(String s) {
        this.fileSize = s;
        return this;
    }

    /**
     * Only records the flag. It takes effect when initViews runs, so it must be called before the
     * dialog is created.
     */
    public void hideOpenButton() {
        openButtonHidden = true;
    }

    @Override
    public void onClick(View v) {
        if (closeBtn == v) {
            dismiss();
        } else if (openBtn == v) {
            // The dialog is dismissed before the listener runs. With no listener set, the choice
            // acts as a plain close.
            dismiss();
            if (listener != null) {
                listener.onOptionSelected(1);
            }
        } else if (deleteBtn == v) {
            dismiss();
            if (listener != null) {
                listener.onOptionSelected(2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_open_delete_dlg);

        initViews();
    }

    public void setOnOptionSelectedListener(OptionSelectListener lis) {
        listener = lis;
    }
}
