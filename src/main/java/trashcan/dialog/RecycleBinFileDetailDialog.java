/*
 * A dialog that shows a file's name, path and size, with a close button and three action buttons.
 * Values are stored through setters before the dialog is shown. onCreate inflates the layout, and
 * initViews copies the values into the views and registers this class as click listener on all
 * four buttons. Each action button dismisses the dialog and then passes its ACTIO_ constant to the
 * ActionListener, if one is set. The close button only dismisses.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class RecycleBinFileDetailDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives one of ACTIO_OPEN, ACTIO_DELETE or ACTIO_RESTORE after the dialog has already been
     * dismissed.
     */
    public static interface ActionListener {
        void onAction(int actionIndex);
    }

    /**
     * The three values passed to ActionListener.onAction, one for each action button.
     */
    public static final int ACTIO_OPEN = 1;
    public static final int ACTIO_DELETE = 2;
    public static final int ACTIO_RESTORE = 3;

    private Context context;
    private TextView fileNameView;
    private TextView filePathView;
    private TextView fileSizeView;
    private Button closeButton;
    private ViewGroup openButton;
    private ViewGroup deleteButton;
    private ViewGroup restoreButton;

    private String fileName;
    private CharSequence filePath;
    private String fileSize;
    private boolean hideOpen;
    private ActionListener actionListener;

    public RecycleBinFileDetailDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    /**
     * Name and path default to empty strings. fileSize gets no default and stays null unless
     * setFileSize is called.
     */
    private void init(Context context) {
        this.context = context;
        this.fileName = "";
        this.filePath = "";
    }

    /**
     * Like the other setters, this only stores the value. Views are filled once in initViews, so
     * later calls do not refresh a dialog that has already been created.
     */
    public RecycleBinFileDetailDialog setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public RecycleBinFileDetailDialog setFilePath(CharSequence filePath) {
        this.filePath = filePath;
        return this;
    }

    public RecycleBinFileDetailDialog setFileSize(String fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * This only sets a flag, which initViews reads. It must be called before the dialog is first
     * shown to hide the open button.
     */
    public void hideOpenButton() {
        this.hideOpen = true;
    }

    @Override
    public void onClick(View view) {
        if (closeButton == view) {
            this.dismiss();
        } else if (openButton == view) {
            // The dialog is dismissed before the listener is notified. With no listener set, each
            // action button just closes the dialog.
            this.dismiss();
            if (actionListener != null) {
                actionListener.onAction(ACTIO_OPEN);
            }
        } else if (deleteButton == view) {
            this.dismiss();
            if (actionListener != null) {
                actionListener.onAction(ACTIO_DELETE);
            }
        } else if (restoreButton == view) {
            this.dismiss();
            if (actionListener != null) {
                actionListener.onAction(ACTIO_RESTORE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclebin_file_detail_dialog);
        initViews();
    }

    private void initViews() {
        fileNameView = (TextView) findViewById(R.id.fileNameTv);
        filePathView = (TextView) findViewById(R.id.filePathTv);
        fileSizeView = (TextView) findViewById(R.id.fileSizeTv);

        closeButton = (Button) findViewById(R.id.closeBtn);
        // The action buttons are looked up as ViewGroup containers, not Button widgets. Any view
        // type works for the identity checks in onClick.
        openButton = (ViewGroup) findViewById(R.id.openBtn);
        deleteButton = (ViewGroup) findViewById(R.id.deleteBtn);
        restoreButton = (ViewGroup) findViewById(R.id.restoreBtn);

        closeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        setCanceledOnTouchOutside(false);

        fileNameView.setText(fileName);
        filePathView.setText(filePath);
        fileSizeView.setText(fileSize);

        // GONE removes the open button from the layout entirely instead of leaving an empty gap.
        if (hideOpen) {
            openButton.setVisibility(View.GONE);
        }
    }

    /**
     * Not chainable, unlike the setters. It may be set at any time before a click, because onClick
     * reads the field when the click happens.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

}
