package org.test.flashtest.editor.hex.ui;

import android.content.DialogInterface;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.editor.hex.HexEditorActivity;

/**
 * Lists the files recently opened in the hex editor, newest first; picking one opens it there.
 */
public class HexHistoryDialog {

    public void show(final HexEditorActivity activity, final File[] recentFiles) {
        String[] names = new String[recentFiles.length];
        for (int i = 0; i < recentFiles.length; i++) {
            names[i] = recentFiles[i].getName() + "\n" + recentFiles[i].getParent();
        }
        new RoundCornerAlertDialogBuilder(activity)
                .setTitle(R.string.history_list)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.openFile(recentFiles[which].getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
