/*
 * Base class that keeps the list fragment and its RecyclerView only through weak references, so
 * holding a subclass does not keep them in memory. Each getter returns null once its referent has
 * been collected, and callers check for that before use.
 */
package browser.actions;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import app.filelist.FileListFragment;

import org.dalvero.astrotheme.activity.BaseActivity;

/**
 * 以弱引用持有 fragment 与 RecyclerView 的组件基类。
 */
public abstract class WeakFragmentHolder {
    private WeakReference<FileListFragment> fragmentRef;
    private WeakReference<RecyclerView> viewRef;

    public WeakFragmentHolder(FileListFragment fragment, RecyclerView recyclerView) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.viewRef = new WeakReference<>(recyclerView);
    }

    protected BaseActivity getActivity() {
        if (fragmentRef != null && fragmentRef.get() != null) {
            return (BaseActivity) fragmentRef.get().getActivity();
        }
        return null;
    }

    protected FileListFragment getFragment() {
        if (fragmentRef != null && fragmentRef.get() != null) {
            return fragmentRef.get();
        }
        return null;
    }

    protected RecyclerView getRecyclerView() {
        if (viewRef != null && viewRef.get() != null) {
            return viewRef.get();
        }
        return null;
    }

    protected boolean isFragmentAlive() {
        // Alive means the fragment is still referenced and its isUnavailable reports false.
        return getFragment() != null && !getFragment().isUnavailable();
    }
}
