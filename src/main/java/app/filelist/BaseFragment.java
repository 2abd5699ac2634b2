/*
 * Base fragment with helpers to pop itself off the host activity, to check whether it is still
 * attached, and to opt into back-press interception; subclasses can override getFragmentId and
 * shouldInterceptBack.
 */
package app.filelist;

import app.ui.ArgsClearingFragment;
import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus.R;

public class BaseFragment extends ArgsClearingFragment {

    protected boolean popThisFragment() {
        // Returns false when there is no host activity, for example once the fragment is detached.
        if (getBaseActivity() != null) {
            return getBaseActivity().popFragment(getFragmentId());
        }
        return false;
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected int getFragmentId() {
        return R.id.fragment;
    }

    public boolean isUnavailable() {
        return !isAdded() || isDetached() || isRemoving();
    }

    /**
     * @return true if you REALLY want to intercept onBack of the activity
     */
    public boolean shouldInterceptBack() {
        return false;
    }

}
