/*
 * Lets the user pick a sort key (size, date, name or type) and an ascending or descending order in
 * one dialog. The title, the listener and whether the size and type options are hidden are all set
 * before the dialog is shown; onCreate inflates the layout and initViews applies them once.
 * Tapping a sort option dismisses the dialog and reports the checkbox state, with that option's
 * numeric id, to the listener. The close button only dismisses.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class SortTypeSelectDialog extends Dialog implements View.OnClickListener {

    private ViewGroup bySizeSortBtn;
    private ViewGroup byDateSortBtn;
    private ViewGroup byNameSortBtn;
    private ViewGroup byTypeSortBtn;

    private TextView titleTv;

    private Button closeBtn;
    private String title;

    private CheckBox descendCheckBox;

    private SortSelectListener listener;

    private Context context;

    /**
     * Both hide flags default to false, so all four options show unless a setter turns one off
     * before creation.
     */
    private boolean sizeSortHidden = false;
    private boolean typeSortHidden = false;

    public interface SortSelectListener {
        // sortTypeId: 1 = size, 2 = date, 3 = name, 4 = type
        void onSortSelected(boolean isDescend, int sortTypeId);
    }

    public SortTypeSelectDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        initDefaults(context);
    }

    private void initViews() {

        titleTv = findViewById(R.id.titleTv);
        closeBtn = findViewById(R.id.closeBtn);
        descendCheckBox = findViewById(R.id.descendChk);
        bySizeSortBtn = findViewById(R.id.bySizeSortBtn);
        byDateSortBtn = findViewById(R.id.byDateSortBtn);
        byNameSortBtn = findViewById(R.id.byNameSortBtn);
        byTypeSortBtn = findViewById(R.id.byTypeSortBtn);

        // Adds 10 dp of left padding to the checkbox, converted to pixels with rounding: at
        // density 2.75, 10 * 2.75 + 0.5 = 28.0, which truncates to 28 px.
        float density = context.getResources().getDisplayMetrics().density;
        descendCheckBox.setPadding(descendCheckBox.getPaddingLeft() + (int) ((10) * density + 0.5f), descendCheckBox.getPaddingTop(), descendCheckBox.getPaddingRight(), descendCheckBox.getPaddingBottom());
        // Descending is preselected whenever a dialog instance is created, so every new dialog
        // starts in descending order.
        descendCheckBox.setChecked(true);

        closeBtn.setOnClickListener(this);
        bySizeSortBtn.setOnClickListener(this);
        byDateSortBtn.setOnClickListener(this);
        byNameSortBtn.setOnClickListener(this);
        byTypeSortBtn.setOnClickListener(this);

        titleTv.setText(title);
        if (sizeSortHidden) {
            bySizeSortBtn.setVisibility(View.GONE);
        }
        if (typeSortHidden) {
            byTypeSortBtn.setVisibility(View.GONE);
        }
        setCanceledOnTouchOutside(false);
    }

    private void initDefaults(Context context) {
        this.context = context;
    }

    public void setOnSortSelectedListener(SortSelectListener lis) {
        listener = lis;
    }

    public void setSizeSortHidden(boolean sizeSortHidden) {
        this.sizeSortHidden = sizeSortHidden;
    }

    /**
     * Stored only; the text reaches the view in initViews, so calls made after creation do not
     * show.
     */
    public void setTitleText(String s) {
        this.title = s;
    }

    public void setTypeSortHidden(boolean typeSortHidden) {
        this.typeSortHidden = typeSortHidden;
    }

    @Override
    public void onClick(View v) {
        if (closeBtn == v) {
            dismiss();
        } else if (bySizeSortBtn == v) {
            // Each option dismisses first and reads the checkbox afterwards. The checkbox keeps
            // its state through dismiss, so the reported order is the one the user last set.
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheckBox.isChecked(), 1);
            }
        } else if (byDateSortBtn == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheckBox.isChecked(), 2);
            }
        } else if (byNameSortBtn == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheckBox.isChecked(), 3);
            }
        } else if (byTypeSortBtn == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheckBox.isChecked(), 4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_sort_select_dlg);

        initViews();
    }
}
