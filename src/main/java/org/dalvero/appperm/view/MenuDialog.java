/*
 * Plain Dialog subclass that adds nothing; its protected constructor limits who can create it.
 */
package org.dalvero.appperm.view;

import android.app.Dialog;
import android.content.Context;

public class MenuDialog extends Dialog {
    protected MenuDialog(Context context) {
        super(context);
    }
}
