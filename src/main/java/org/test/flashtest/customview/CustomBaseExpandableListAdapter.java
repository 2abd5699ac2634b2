/*
 * Base for expandable list adapters whose notifyDataSetChanged logs an IndexOutOfBoundsException
 * from the refresh instead of letting it reach the caller.
 */
package org.test.flashtest.customview;

import android.widget.BaseExpandableListAdapter;

import org.test.flashtest.util.AppLog;

public abstract class CustomBaseExpandableListAdapter extends BaseExpandableListAdapter {

    @Override
    public void notifyDataSetChanged() {
        try {
            super.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            AppLog.logThrowable(e);
        }
    }
}
