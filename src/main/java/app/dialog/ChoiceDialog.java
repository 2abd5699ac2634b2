package app.dialog;

import android.content.Context;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

import listener.ResultListener;

/**
 * Offers to keep a folder as a bookmark (-1) or as a favourite folder (-2); the listener gets
 * the chosen value, or nothing when the dialog is cancelled.
 */
public class ChoiceDialog {

    public void show(Context context, String title, final ResultListener listener) {
        String[] items = {context.getString(R.string.popup_menitem_bookmark), context.getString(R.string.favorites)};
        new RoundCornerAlertDialogBuilder(context).setTitle(title)
                .setItems(items, (dialog, which) -> listener.accept(which == 0 ? -1 : -2))
                .show();
    }
}
