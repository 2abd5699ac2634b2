/*
 * Shows a list of menu entries in a rounded dialog with an optional title bar and logo, and a
 * down-arrow hint that fades in while rows remain below the visible area. A tap on an entry
 * dismisses the dialog and passes that entry's order to the callback; cancelling passes null
 * instead. Setters called before onCreate only store their values in fields, and onCreate applies
 * them to the views. After onCreate sets initialized, the same setters update the views directly.
 * onCreate hands the item list to the inner adapter and clears the dialog's own reference, so from
 * then on the adapter owns the list. reset clears the per-use state so one instance can be reused.
 */
package org.test.flashtest.browser.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ResultCallback;
import app.dialog.ListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.image.FileIconDisplayHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;

public class ContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private List items;
    private Context context;
    private ListView listView;
    private ItemAdapter adapter;
    private TextView titleView;
    private Drawable icon;
    private Object tag;
    private ResultCallback callback;
    private LayoutInflater inflater;
    private RelativeLayout titleBar;
    private ImageView logoView;
    private boolean initialized = false;
    private boolean titleVisible = true;
    private ImageView downArrowView;
    /**
     * Holds the file weakly; its icon is shown only if the file is still reachable when onCreate
     * runs.
     */
    private WeakReference fileRef;
    private DisplayImageOptions displayOptions;
    private int position;
    private String titleText = "";

    /**
     * Shared with the adapter's click handler to ignore taps that come within 1000 ms of the last
     * accepted one.
     */
    private long lastClickTime = 0L;

    public ContextMenuDialog(Context context, List items, ResultCallback callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.callback = callback;
        // Registering here makes a back-press or outside-touch cancel report null through
        // onCancel.
        setOnCancelListener(this);
    }

    /**
     * Animates alpha to 1 or 0 over 500 ms, and the end listener pins the final alpha. Each call
     * replaces the listener on the view's shared animator.
     */
    private void fadeView(final View view, boolean fadeIn) {
        if(fadeIn) {
            view.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setAlpha(1.0f);
                }
            });
        }
        else {
            view.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(0.0f);
                }
            });
        }
    }

    /**
     * Before onCreate the list is kept and picked up there; afterwards this.items is cleared, so
     * the list must go straight to the adapter.
     */
    public void updateItems(List items) {
        if (initialized) {
            adapter.setItems(items);
        } else {
            this.items = items;
        }
    }

    /**
     * Does nothing before onCreate because the list view does not exist yet.
     */
    public void scrollToTop() {
        if (initialized) {
            listView.setSelection(0);
        }
    }

    /**
     * Must be called before the dialog is first shown; the logo is only read from this reference
     * in onCreate.
     */
    public void setFile(File file) {
        fileRef = new WeakReference(file);
    }

    public void setTitleText(String title) {
        this.titleText = title;
        if(initialized) {
            titleView.setText(title);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Null means no choice was made; item clicks pass the item's order instead.
        callback.run(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView or the window rejects it.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.context_menu_dialog);
        listView = (ListView)findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);
        downArrowView = (ImageView) findViewById(R.id.downArrowIv);

        adapter = new ItemAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        // Updates the arrow only once scrolling stops. For example, with 10 items and last visible
        // index 6, 6 < 9 fades it in; at index 9 it fades out.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int lastItem = absListView.getLastVisiblePosition();
                if(i == SCROLL_STATE_IDLE) {
                    if(adapter.getCount() > 0 && lastItem < adapter.getCount() - 1)
                        fadeView(downArrowView, true);
                    else
                        fadeView(downArrowView, false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        // Runs the same arrow check 500 ms later to give the list time to lay out its rows, so the
        // visible range is known. Exceptions are logged so that a late run cannot crash.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int lastItem = listView.getLastVisiblePosition();
                    if(adapter.getCount() > 0 && lastItem < adapter.getCount() - 1)
                        fadeView(downArrowView, true);
                    else
                        fadeView(downArrowView, false);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }, 500);
        this.setOnCancelListener(this);
        // The arrow starts transparent, so only fadeView can make it appear.
        downArrowView.setAlpha(0f);

        if(titleVisible) {
            titleBar.setVisibility(View.VISIBLE);
            if(this.icon != null) {
                this.logoView.setImageDrawable(icon);
            }
        }
        else {
            titleBar.setVisibility(View.GONE);
        }
        titleView.setText(titleText);
        titleView.setSelected(true);
        // When a file is set, it first shows a type icon chosen from the file name. It then passes
        // the file to FileIconDisplayHolder with memory-cached image options, which can replace
        // that icon.
        if(fileRef != null && fileRef.get() != null) {
            File file = (File) fileRef.get();
            int drawableId = FileUtils2.getFileTypeOfName(file.getName());
            FileIcons.create(getContext()).showIcon(logoView, drawableId);
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
            FileIconDisplayHolder.showFileIcon(ImageLoader.getInstance(), file, logoView, null, displayOptions, Integer.MAX_VALUE);
        }

        // Used by the adapter's getView, so it must be set before rows are drawn.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // From here on, the setters write to the views instead of only storing values.
        initialized = true;

        // The adapter now holds the list; clearing this field leaves a single owner.
        this.items = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The flag is stored even after init, so a later onCreate honours it.
     */
    public void setTitleVisible(boolean visible) {
        if (initialized) {
            if (visible) {
                this.titleBar.setVisibility(View.VISIBLE);
            } else {
                this.titleBar.setVisibility(View.GONE);
            }
        }
        this.titleVisible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Clears the adapter list, the callback extras, the tag, the icon and the position. The title
     * text and file reference are kept.
     */
    public void reset() {
        if(adapter != null) {
            adapter.setItems(null);
        }
        callback.removeExtras();

        this.items = null;
        this.tag = null;
        this.icon = null;
        this.position = 0;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * A null drawable is stored but does not clear a logo that is already shown.
     */
    public void setIcon(Drawable drawable) {
        this.icon = drawable;
        if (initialized) {
            if (drawable != null) {
                this.logoView.setImageDrawable(drawable);
            }
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Serves the menu rows and handles their clicks, using its own reference to the item list.
     */
    private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List items;

        private TextView labelView;
        private ImageView iconView;
        private ImageView rightIconView;
        /**
         * Set by setItems; the next getCount call clears it and issues one more
         * notifyDataSetChanged.
         */
        private AtomicBoolean needsRefresh = new AtomicBoolean(false);

        @Override
        public ListItem getItem(int position) {
            // Positions outside the list give null, which getView and onItemClick both skip.
            if (position >= 0 && position < getCount()) {
                return (ListItem) items.get(position);
            }
            return null;
        }

        public void setNeedsRefresh(boolean needsRefresh) {
            this.needsRefresh.set(needsRefresh);
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
            setNeedsRefresh(true);
        }

        @Override
        public int getCount() {
            if (needsRefresh.get()) {
                needsRefresh.set(false);
                notifyDataSetChanged();
            }
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout resultView = null;
            if (convertView == null) {
                resultView = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                resultView = (RelativeLayout) convertView;
            }
            // Looks up the row's child views on every call and overwrites these fields each time.
            this.iconView = (ImageView) resultView.findViewById(androidx.loader.R.id.icon);
            this.labelView = (TextView) resultView.findViewById(R.id.label);
            this.rightIconView = (ImageView) resultView.findViewById(androidx.loader.R.id.right_icon);
            ListItem item = getItem(position);
            if (item != null) {
                // Both icons are set or cleared explicitly, so a recycled row does not keep the
                // previous item's images.
                if (item.icon != null) {
                    iconView.setImageDrawable(item.icon);
                } else {
                    iconView.setImageDrawable(null);
                }

                if (item.selectedIcon != null) {
                    rightIconView.setVisibility(View.VISIBLE);
                    rightIconView.setImageDrawable(item.selectedIcon);
                } else {
                    rightIconView.setVisibility(View.GONE);
                }
                labelView.setText(item.label);
            }
            return resultView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            long thisClick = System.currentTimeMillis();

            // Debounce: if a tap is accepted at 5000 ms, a tap at 5800 is ignored and one at 6000
            // is accepted. Ignored taps do not move lastClickTime.
            if(thisClick - lastClickTime < 1000) {
                return;
            }
            else
                lastClickTime = thisClick;

            ListItem item = getItem(i);
            if (item != null) {
                // Uses dismiss rather than cancel, so onCancel does not fire and the callback runs
                // once with the order.
                ContextMenuDialog.this.dismiss();
                callback.run(item.order);
            }
        }

    }
}
