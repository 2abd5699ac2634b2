/*
 * Wraps dismiss and show so that their exceptions are logged instead of thrown; a failed dismiss
 * falls back to dismissing with state loss allowed.
 */
package app.emoji;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.test.flashtest.util.AppLog;

public class SafeBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            super.dismissAllowingStateLoss();
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Removes this fragment from the manager before showing it again.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
