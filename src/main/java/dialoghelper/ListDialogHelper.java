package dialoghelper;

import app.dialog.DialogHelper;

/**
 * The dialog helper a screen keeps at hand; the list and choice dialogs are DialogHelper's.
 */
public class ListDialogHelper extends DialogHelper {
}
