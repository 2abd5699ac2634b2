/*
 * Shows a block of text in a read-only, selectable field inside a rounded alert dialog. Once the
 * field has been laid out, it applies a requested selection and passes the field to
 * TouchUtils.simulateLongPress. All work happens in the single static method. The dialog must be
 * shown before the layout listener can fire, and the selection array is read only from inside that
 * listener.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.TouchUtils;

public abstract class TextEditDialog {
    public static void showEditDialog(Activity activity, String text, int[] selection) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The 20dp margin is applied on all four sides of the text field within the vertical
        // layout.
        int margin = (int) DensityUtil.dpToPx(activity, 20);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutParams.setMargins(margin, margin, margin, margin);


        AppCompatEditText editText = new AppCompatEditText(activity);
        editText.setBackgroundDrawable(null);
        editText.setTextIsSelectable(true);
        // Removing the key listener stops editing, while setTextIsSelectable above still allows
        // selecting and copying.
        editText.setKeyListener(null);
        editText.setLineSpacing(0, 1.2f);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setText(text);
        layout.addView(editText, layoutParams);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setView(layout);
        // The listener body is empty because AlertDialog buttons dismiss the dialog on their own.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Selection waits for layout, since the field has no laid-out text until the shown dialog
        // measures it.
        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the selection and long press
                // happen only once.
                if (editText.getViewTreeObserver().isAlive()) {
                    editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                try {
                    if (dialog.isShowing()) {
                        // selection holds inclusive start and end indices, so {3, 7} becomes
                        // setSelection(3, 8); a start of 0 or an end not after the start selects
                        // all text instead, and a null or too-short array throws inside the try
                        // and is only logged.
                        if (selection[0] > 0 && selection[1] > selection[0]) {
                            editText.setSelection(selection[0], selection[1] + 1);
                        } else {
                            editText.selectAll();
                        }
                        TouchUtils.simulateLongPress(editText);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }
}
