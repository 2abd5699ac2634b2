/*
 * On Android 7.0 (API 24) and later, subclasses empty the saved-state bundle right after the
 * parent fills it, so no state is kept for restoring.
 */
package org.test.flashtest.customview.transactionexception;

import android.os.Build;
import android.os.Bundle;

import org.test.flashtest.customview.MyAppCompatActivity;

public abstract class TrFreeAppCompatAct extends MyAppCompatActivity {
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (outState != null) {
                outState.clear();
            }
        }
    }
}
