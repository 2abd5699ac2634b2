/*
 * Round-corner alert dialog whose show only defers to the parent and whose protected constructor
 * passes null.
 */
package org.test.flashtest.browser.dialog.folder;

import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;

public class FolderDetailDialog extends RoundCornerAlertDialog {

    @Override
    public void show() {
        super.show();
    }

    protected FolderDetailDialog() {
        super(null);
    }
}
