package infodialog;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.test.flashtest.util.crouton.CroutonBodyView;

/**
 * Shows a result summary (files found, sizes) as a Crouton at the top of the screen, in the
 * app's message body view. Callers clear the previous one first with Crouton.cancelAllCroutons.
 */
public class InfoDialogUtil {

    public static final InfoDialogUtil INSTANCE = new InfoDialogUtil();

    public void show(Activity activity, String message) {
        CroutonBodyView body = new CroutonBodyView(activity);
        body.setMessage(message);
        Crouton.make(activity, body).show();
    }
}
