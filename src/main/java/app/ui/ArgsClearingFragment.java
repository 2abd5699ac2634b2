/*
 * Clears the fragment's argument Bundle in onActivityCreated on API 24 (N) and later, but only
 * once onViewCreated has run on this instance; the flag is never reset, so each later
 * onActivityCreated clears them again.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class ArgsClearingFragment extends Fragment {

    private boolean viewCreated = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (viewCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Bundle args = getArguments();

            if (args != null) {
                args.clear();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;
    }
}
