/*
 * Tracks one checked row for a list view: setItemChecked records or clears a single position
 * without calling the base class, then asks the adapter to redraw, and isItemChecked compares
 * against that position alone.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

public class ActTextListView extends SwipeEffectListView {
    private int lastCheckedPosition = -1;
    private WeakReference adapterRef;

    public ActTextListView(Context context) {
        super(context);
    }

    public void setAdapter(TextListAdapter adapter) {
    	super.setAdapter(adapter);
        adapterRef = new WeakReference(adapter);
        // Resets to -1, meaning no row is checked, so a position from the old data is not carried
        // over.
        lastCheckedPosition = -1;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // Checking 3 then 5 leaves 5; unchecking 3 afterwards changes nothing, since only the
        // recorded row is cleared.
        if (value) 
            this.lastCheckedPosition = position;
        else if (position == lastCheckedPosition)
            this.lastCheckedPosition = -1;

        if (adapterRef != null && adapterRef.get() != null) {
        	((TextListAdapter)adapterRef.get()).notifyDataSetChanged();
        }
    }
    
    
    public ActTextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActTextListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getLastItemCheckedPosition() {
        return lastCheckedPosition;
    }

    @Override
    public boolean isItemChecked(int position) {
        if (lastCheckedPosition == position)
            return true;

        return false;
    }
}
