/*
 * Deletes a list of file paths once a confirmation of true arrives, then removes the matching
 * entries from a GridViewerPage2's item list and refreshes the page, list and pager adapters. The
 * paths and page fields must be set before run is called. run casts its argument to Boolean, so
 * null or false does nothing. When the last item is gone, a short notice is shown and the viewer
 * activity is closed.
 */
package org.test.flashtest.viewer.grid;

import android.widget.Toast;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback;
import org.test.flashtest.browser.dialog.CmdProgressDialog;

class GridDeleteCallback extends Callback {
  ArrayList paths;
  GridViewerPage2 page;

  @Override
  public void run(Object o) {
    onDeleteConfirmed((Boolean) o);
  }

  public void onDeleteConfirmed(Boolean confirmed) {
    if (confirmed != null && confirmed) {
      CmdProgressDialog.start(page.activity, CmdProgressDialog.TYPE_DELETE, page.activity.getString(R.string.delete_job), "", (ArrayList<String>) paths, new Callback() {
        @Override
        public void run(Object o) {
          onRemoveConfirmed((Boolean) o);
        }

        public void onRemoveConfirmed(Boolean deleted) {
          // The list is not touched once the activity is finishing.
          if (!page.activity.isFinishing()) {
            try {
              for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < page.items.size(); j++) {
                  // Only the first item with a matching path is removed; the break ends the inner
                  // scan before it reads indexes that remove has shifted.
                  if (((String) paths.get(i)).equals(((FileItem) page.items.get(j)).path)) {
                    page.items.remove(j);
                    break;
                  }
                }
              }

              page.adapter.notifyDataSetChanged();
              page.activity.listAdapter.notifyDataSetChanged();
              page.activity.pagerAdapter.notifyDataSetChanged();

              if (page.items.size() <= 0) {
                Toast.makeText(page.activity, page.activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT)
                        .show();
                page.activity.finish();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }
}
