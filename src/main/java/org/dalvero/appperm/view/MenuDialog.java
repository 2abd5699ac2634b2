package org.dalvero.appperm.view;

import android.app.Dialog;

public class MenuDialog extends Dialog {
    /**
     * Protected, so instances come only from subclasses or this package.
     */
    protected MenuDialog() {
        super(null);
    }
}
