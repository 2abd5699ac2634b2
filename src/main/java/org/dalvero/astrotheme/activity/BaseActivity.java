/*
 * Base activity that tracks whether fragment transactions may be committed and manages a shallow
 * fragment stack in its container. The resumed flag is set on create and when fragments resume,
 * and cleared when state is saved. While it is false, replace and pop operations first clear the
 * fragment manager's saved-state flag through reflection before committing. fragmentDepth follows
 * the back stack size, capped at five, and popFragment uses it to decide when to clear the whole
 * stack. The class also holds at most one progress dialog, a toolbar spinner toggle and the most
 * recent touch event.
 */
package org.dalvero.astrotheme.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.filelist.BaseFragment;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;

abstract public class BaseActivity extends MyAppCompatActivity {

    private boolean resumed = false;
    protected int fragmentDepth = 0;
    private ProgressDialog progressDialog = null;
    protected Toolbar toolbar;
    /**
     * Holds the event object from the most recent dispatchTouchEvent call.
     */
    private MotionEvent lastTouchEvent = null;

    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isStateResumed() {
        return resumed;
    }

    /**
     * Uses reflection to set the manager's private mStateSaved field to false and then call its
     * noteStateNotSaved method, logging the field before and after. It returns true only if every
     * reflective step succeeds. Any failure, such as the field not existing on the runtime class,
     * is logged and yields false.
     */
    public boolean forceNoteStateNotSaved() {
        FragmentManager frgManager = getSupportFragmentManager();
        try {
            Field mStateSaved = frgManager.getClass().getDeclaredField("mStateSaved");
            mStateSaved.setAccessible(true);
            mStateSaved.set(frgManager, false);
            AppLog.logInfo("" + mStateSaved.get(frgManager));
            Method noteStateNotSaved = frgManager.getClass().getMethod("noteStateNotSaved");
            noteStateNotSaved.invoke(frgManager);
            AppLog.logInfo("" + mStateSaved.get(frgManager));
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    public synchronized boolean popFragment(int removedFragmentId) {
        FragmentManager frgManager = getSupportFragmentManager();
        int cnt = frgManager.getBackStackEntryCount();
        // With an empty back stack there is nothing to pop. If there are entries but the depth is
        // zero, the whole stack is cleared instead of removing a single fragment.
        if (cnt == 0 || fragmentDepth == 0) {
            if (cnt > 0) {
                popFragmentBackStack();
                return true;
            } else {
                return false;
            }
        }

        // The fragment is looked up by the given id. If none is found, nothing is popped or
        // removed, but the depth below still drops by one.
        Fragment f = frgManager.findFragmentById(removedFragmentId);
        try {
            if (f != null) {
                frgManager.popBackStack();
                FragmentTransaction ft = frgManager.beginTransaction();
                ft.remove(f);
                ft.commit();
            }
            // Runs the pop and the removal at once, so the back stack is up to date before the
            // depth changes.
            frgManager.executePendingTransactions();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Depth is kept at zero or above. When it reaches zero, any remaining back stack entries
        // are cleared.
        fragmentDepth--;
        if (fragmentDepth < 0)
            fragmentDepth = 0;
        if (fragmentDepth == 0) {
            popFragmentBackStack();
        }

        return true;
    }

    abstract public int getFragmentContainerId();

    public void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void setSpinnerVisible(boolean visible) {
        // Assumes the subclass has assigned toolbar. A toolbar layout without spinnerPB is
        // ignored.
        ProgressBar pb = toolbar.findViewById(R.id.spinnerPB);
        if (pb != null) {
            if (visible) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only one dialog exists at a time. If one is already showing, its message is left unchanged
     * and false is returned; use setProgressMessage to change the message.
     */
    public boolean showProgressDialog(String message) {
        boolean started = false;
        if (progressDialog == null) {
            progressDialog = org.test.flashtest.util.ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
            started = true;
        }
        return started;
    }

    /**
     * Exceptions from normal dispatch are logged, and the event is then reported as not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = ev;
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
    }

    @Override
    protected void onResumeFragments() {
        resumed = true;
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before saving, so later transactions take the reflective path. An
        // IllegalStateException raised while saving is logged instead of thrown.
        resumed = false;
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * replace fragment with animation
     *
     * @param enterAnim           enter animation resource id
     * @param exitAnim            exit animation resource id
     *                            (animations are applied only when either id is positive)
     */
    public synchronized void replaceFragment(int fragmentContainerId, BaseFragment fragment, String tag, int enterAnim,
                                             int exitAnim) {
        FragmentManager frgManager = getSupportFragmentManager();
        int cnt = frgManager.getBackStackEntryCount();
        // Depth becomes the back stack size after this push, capped at five: with 2 entries it
        // becomes 3, and with 7 entries it stays 5.
        if (cnt >= 5)
            fragmentDepth = 5;
        else
            fragmentDepth = cnt + 1;
        FragmentTransaction ft = frgManager.beginTransaction();
        if (enterAnim > 0 || exitAnim > 0)
            ft.setCustomAnimations(enterAnim, exitAnim);
        ft.replace(fragmentContainerId, fragment, tag);
        ft.addToBackStack(tag);

        // Once state has been saved, a commit would throw, so the saved-state flag is reset first.
        if (!isStateResumed()) {
            forceNoteStateNotSaved();
        }
        ft.commit();
        // Executes at once, so the next call reads a back stack count that already includes this
        // entry.
        frgManager.executePendingTransactions();
    }

    public void pushFragment(BaseFragment f, String tag) {
        // Both animation ids are zero, so the push runs without animation.
        replaceFragment(getFragmentContainerId(), f, tag, 0, 0);
    }

    public synchronized boolean popFragmentBackStack() {
        FragmentManager frgManager = getSupportFragmentManager();
        int cnt = frgManager.getBackStackEntryCount();
        if (cnt > 0) {
            if (isStateResumed()) {
                // Pops inclusively from the first entry, so every entry is removed and the
                // container is left as it was before any push.
                frgManager.popBackStack(frgManager.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                frgManager.executePendingTransactions();
                fragmentDepth = 0;
                return true;
            } else {
                // After state has been saved, the pop is tried only if the reflective reset
                // succeeds; otherwise nothing changes and false is returned.
                if (forceNoteStateNotSaved()) {
                    frgManager.popBackStack(frgManager.getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    frgManager.executePendingTransactions();
                    fragmentDepth = 0;
                    return true;
                }
            }
        }
        return false;
    }
}
