package hiddenzone;

import android.content.Context;

import org.dalvero.zipperplus.R;

import app.dialog.DialogHelper;
import callback.ResultCallback;

/**
 * Asks whether the listed files should move into the hidden zone; the callback gets true for OK
 * and false for Cancel.
 */
public class ConfirmMoveDialog {

    public void show(Context context, String message, ResultCallback<Boolean> callback) {
        DialogHelper.showYesNoDialog(context, context.getString(R.string.to_hidden_cabinet), message, callback);
    }
}
