/*
 * Selects a list item from a 1-based page number and keeps the activity's current page in step.
 */
package org.test.flashtest.viewer.text.LongText;

import callback.ResultCallback;

import org.test.flashtest.util.AppLog;

/**
* 依參數指定的頁次index加以選取
*/
class SelectItemTask extends ResultCallback {

    final ActText activity;

    SelectItemTask(ActText t) {
        this.activity = t;
    }

    @Override
    public void run(Object arg) {
        selectItem((Integer[])arg);
    }

    public void selectItem(Integer[] args) {
        if (args != null && args.length >= 1) {
            try {
                int item_index = args[0];
                // Converts to 0-based, so argument 3 selects item 2 and sets currentPage back to
                // 3. Indexes outside the adapter's range are ignored.
                item_index--;
                if (item_index >= 0 && (activity.listAdapter != null && item_index < activity.listAdapter.getCount())) {
                    activity.listView.setItemChecked(item_index, true);
                    // Scrolls the item to 50 pixels below the list top.
                    activity.listView.setSelectionFromTop(item_index, 50);
                    activity.currentPage = item_index + 1;
                    activity.updatePageInfo();
                }
            } catch (Exception e) {
                // Errors are logged, such as unboxing a null first element.
                AppLog.logThrowable(e);
            }
        }
    }
}
