/*
 * Adds a text search bar to the disk usage screen. showResults installs the layout and wires up
 * the cancel button, the back key and a text watcher, and every text change stores the query and
 * runs search. The query field also serves as the search-mode flag: it is non-null while the bar
 * is in use, so handleBack and showResults check it. onSearchResult tints the box when a search
 * reports no hits. hideSearchBar resets the text, tint and query before calling the subclass hook
 * onSearchClosed.
 */
package app.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.diskusage.DiskUsage;
import com.diskusage.DiskUsageBase;

import model.DiskNode;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

/**
 * Search bar implemented as a DiskUsage extension.
 */
public abstract class AbstractSearchBar extends DiskUsageBase {
    /**
     * Assigned in showResults, so showSearchBar and hideSearchBar need showResults to have run
     * first or these views are null.
     */
    protected View searchBar;
    protected EditText searchBox;
    /**
     * Null when search mode is off; set on every text change and cleared by hideSearchBar.
     */
    private String query;
    /**
     * Background of the box captured in showResults and used to undo the no-hit tint.
     */
    private Drawable originalBackground;

    public AbstractSearchBar(DiskUsage usage) {
        super(usage);
    }

    @Override
    public boolean onSearchResult(DiskNode hit, String query) {
        // The base class decides the result; here it only drives the box color.
        boolean result = super.onSearchResult(hit, query);

        if (result) {
            // Set default background (wipe out red color).
            searchBox.setBackgroundDrawable(originalBackground);
        } else {
            // Set red color to signal no hits.
            searchBox.setBackgroundColor(Color.parseColor("#FFDDDD"));
        }

        return result;
    }

    @Override
	public MenuItem addSearchMenuItem(Menu menu) {
        MenuItem searchQuery = menu.add(usage.getString(R.string.menu_search));
        searchQuery.setIcon(android.R.drawable.ic_menu_search);
        searchQuery.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
        	public boolean onMenuItemClick(MenuItem item) {
        	    showSearchBar();
                // Returning true marks the menu click as handled.
                return true;
        	}
        });
        return searchQuery;
    }

    @Override
    public void onSearchOptionsHidden() {
    }

    @Override
    public boolean handleBack() {
        // With a query active the bar is closed and false is returned; otherwise true is returned
        // without touching the bar.
        if (query != null) {
            // search mode is active. Just close the search bar.
            hideSearchBar();
            return false;
        }

        return true;
    }

    /**
     * Opens up the search bar.
     */
    @Override
    public void showSearchBar() {
        searchBar.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        // The keyboard request runs 500 ms after focus is requested; any failure is only logged,
        // so the bar still opens.
        searchBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) ImageViewerApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }, 500);
    }
    
    @Override
    public void showResults(View searchResult, final DiskNode top) {
        // setContentView below replaces the layout, so every view reference is fetched anew on
        // each call.
        super.showResults(searchResult, top);

        // Apply this search bar's content view.
        usage.setContentView(R.layout.disk_usage_main);

        // Add the search results to the layout.
        LinearLayout searchLayout = (LinearLayout) usage.findViewById(R.id.search_layout);
        searchLayout.addView(searchResult, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

        // Listen search bar events.
        searchBar = usage.findViewById(androidx.appcompat.R.id.search_bar);
        Button searchCancel = (Button) usage.findViewById(R.id.cancel_button);
        searchBox = (EditText) usage.findViewById(R.id.search_box);

        // Taken from the freshly inflated box, before any no-hit tint has been applied to it.
        originalBackground = searchBox.getBackground();

        searchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSearchBar();
            }
        });
        // A query kept from an earlier call is restored and searched again; setText runs before
        // the watcher is added below, so it does not trigger a second search.
        if (query != null) {
            searchBox.setText(query);
            search(query);
        } else {
            searchBar.setVisibility(View.GONE);
        }

        // The back key in the box closes the bar and consumes the event; other keys pass through.
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    hideSearchBar();
                    return true;
                }
                return false;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Each edit, including the clearing done by hideSearchBar, updates query and
                // reruns search.
                query = arg0.toString();
                search(query);
            }
        });
    }

    /**
     * Closes the search bar, and its results.
     */
    public void hideSearchBar() {
        searchBar.setVisibility(View.GONE);
        // setText fires the watcher, which sets query to "" and searches for it; query is nulled
        // only afterwards, so it ends up null.
        searchBox.setText("");
        searchBox.setBackgroundDrawable(originalBackground);
        query = null;
        // The hook runs last, after all search state has been reset.
        onSearchClosed();
    }

    /**
     * Subclasses should implement this to react to when the search bar is closed.
     */
    public abstract void onSearchClosed();

}
