/*
 * Closes the search bar by also hiding the soft keyboard from the search box's window.
 */
package app.search;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.diskusage.DiskUsage;

/**
 * SearchBar implementation that dismisses the software keyboard on close.
 */
public class KeyboardHidingSearchBar extends AbstractSearchBar {

    public KeyboardHidingSearchBar(DiskUsage usage) {
        super(usage);
    }

    @Override
    public void onSearchClosed() {
    	InputMethodManager imm = (InputMethodManager) usage.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

}
