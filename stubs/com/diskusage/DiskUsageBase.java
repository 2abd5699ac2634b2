// Part of the stand-in for the DiskUsage app embedded in the program (com.diskusage; no registry
// serves it): the base of its extensions, such as a search bar, with the hooks the screen calls.
package com.diskusage;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import model.DiskNode;

public class DiskUsageBase {
    protected final DiskUsage usage;

    public DiskUsageBase(DiskUsage usage) {
        this.usage = usage;
    }

    /** Shows the hit of a search; false when there is none. */
    public boolean onSearchResult(DiskNode hit, String query) {
        if (hit == null) {
            return false;
        }
        usage.show(hit);
        return true;
    }

    public MenuItem addSearchMenuItem(Menu menu) {
        return null;
    }

    public void onSearchOptionsHidden() {
    }

    /** True lets the screen handle Back. */
    public boolean handleBack() {
        return true;
    }

    public void showSearchBar() {
    }

    public void showResults(View searchResult, DiskNode top) {
    }

    public void search(String query) {
        onSearchResult(query.isEmpty() ? null : usage.find(query), query);
    }
}
