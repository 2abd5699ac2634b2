package browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * A message dialog with two actions and a cancel action.
 */
public class DialogUtils {

    /**
     * negativeText runs negative, positiveText runs positive, back or a touch outside runs cancel.
     */
    public static Dialog showActionDialog(Context context, String title, String message,
                                          String negativeText, final Runnable negative,
                                          String positiveText, final Runnable positive,
                                          final Runnable cancel) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negative != null) {
                    negative.run();
                }
            }
        });
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positive != null) {
                    positive.run();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        return builder.show();
    }
}
