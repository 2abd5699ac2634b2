package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.click.DebouncedClickListener;
import app.events.Subscribe;
import app.bitmapcache.ViewerSettings;
import app.filebrowser.copymove.CacheCallback;
import app.filelist.task.FileSorter;
import app.filesort.FolderSortInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicBoolean;

import guide.FileActionHelper;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIntentUtils;

import uk.co.deanwild.materialshowcaseview.f_2;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {
	public FolderListAdapter listAdapter;

	private FileActionHelper guideView;

	private f_2 showcaseView;

	/** begin variable **/
	private boolean backPressedOnce;
	private File rootFolder;
	public File rootFolder2, currentFolder;
	public boolean isFromIntent;
	public boolean selectionMode;
	private boolean allSelected;
	private boolean dragAndDropEnabled;
	public int sortMode2;
	public SwipeRefreshLayout swipeRefreshLayout;
	ViewGroup copyInfoBar;
	private Button actionButton;
	public enum ApplyScope{Undefined, Default,  AllApply, FolderOnlyApply }
	 
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	         // The checks run in a fixed order and the first match consumes the key: the parent's
	         // showcase, then the local showcase, then selection mode, then the search bar, and
	         // only then going up a folder.
	         try {
	            ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
	            if (scrollableTabActivity != null && scrollableTabActivity.dismissShowcase()) {
	               return true;
	            }

	            if (this.showcaseView != null && !this.showcaseView.h()) {
	               this.showcaseView.p();
	               this.showcaseView = null;
	               return true; // Consume the back press
	            }

	            if (this.selectionMode) {
	               // Uses the same tab index as the multisel menu item.
	               this.selectTabIndex(13);
	               return true;
	            }

	            if (this.hideSearchBar()) {
	               return true;
	            }

	            // Only goes up a level when the current folder is neither root; at either root the
	            // key falls through to super.onKeyUp.
	            if (!this.rootFolder2.equals(this.currentFolder) && !this.rootFolder.equals(this.currentFolder)) {
	               if (scrollableTabActivity != null
	                     && (scrollableTabActivity.getViewPager().getCurrentItem() != 0 || !scrollableTabActivity.isFolderTreeShown())) {
	                  scrollableTabActivity.showMainPage();
	               }

	               this.resetScrollPosition();
	               this.popScrollPosition();
	               this.openFolder(this.currentFolder.getParentFile(), this.currentFolder, false, true);
	               return true;
	            }
	         } catch (Exception e) {
	            AppLog.logException(e);
	         }
	      }

	      if (keyCode != KeyEvent.KEYCODE_BACK) {
	         // Any other key clears the pressed-once flag, so only consecutive back presses count
	         // together.
	         this.backPressedOnce = false;
	      }

	      return super.onKeyUp(keyCode, event);
	   }
   
   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onMessageEvent(EventBusHelper.Event event) {
      if (event != null && !event.isCanceled() && !ActivityUtils.isActivityGone(this)) {
         switch (event.type) {
            case ArchiveCompleted:
            case UnZipCompleted:
               if (event.data != null && event.data instanceof String) {
                  final String destPath1 = (String) event.data;
                  // Waits 300 ms before checking whether the finished path is the current folder;
                  // non-String data is ignored.
                  this.runDelayed(() -> {
                     this.refreshIfCurrent(destPath1);
                  }, 300L);
               }
               break;
            case RefreshFileBrowser:
               if (this.currentFolder != null) {
                  this.onRefresh();
               }
               break;
            default:
               break;
         }
      }

   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch(item.getItemId()) {
	      case R.id.addBookmark:
	         if (this.currentFolder != null && this.currentFolder.isDirectory()) {
	            this.showInputDialog(this.currentFolder.getPath(), this.currentFolder.getName());
	         }
         break;
	      case R.id.filesort:
	      case R.id.refresh:
	      case R.id.multisel:
	      case R.id.createfolder:
	         if (item.getItemId() == R.id.multisel) {
	            this.selectTabIndex(13);
	         } else if (item.getItemId() == R.id.filesort) {
	            this.selectTabIndex(15);
	         } else if (item.getItemId() == R.id.createfolder) {
	            this.selectTabIndex(17);
	         } else if (item.getItemId() == R.id.refresh) {
	            this.selectTabIndex(14);
	         }
         break;
	      case org.dalvero.zipperplus.R.id.edit:
	         this.showContextMenu();
	         break;
	      case R.id.update:
	         FileIntentUtils.checkForUpdate(this);
         break;
	      case R.id.selectall:
	         this.toggleSelectAll();
      break;
	      case R.id.preference:
	         Intent pref = new Intent(this, AllPreferences.class);
	         this.startActivity(pref);
      break;
	      case androidx.loader.R.id.info:
	         FileIntentUtils.showAppInfo(this);
      break;
	      case R.id.close:
	         // The result is set before the app exits.
	         this.finishWithResult(0);
	         AppExitUtil.exitApp(this);
	         break;
	      default:
	         break;
	   }

	   // Every item, including unmatched ids, is reported as handled.
	   return true;
	}
	
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.MEDIA_EJECT");
			intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
			intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
			intentFilter.addAction("android.intent.action.MEDIA_SHARED");
			// Media broadcasts carry a file data URI, so without this scheme the filter would not
			// match them.
			intentFilter.addDataScheme("file");
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug("FileBrowserActivity", "Received MEDIA event: " + intent);
			if (!FileBrowserActivity.this.isFinishing()) {
				FileBrowserActivity.this.restoreFolderState();
			}
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String searchText = s.toString();
			// filterText starts as null, so the first change always searches; repeated identical
			// text does not search again.
			if (!searchText.equals(FileBrowserActivity.this.filterText)) {
				FileBrowserActivity.this.filterText = searchText;
				FileBrowserActivity.this.searchFolder(searchText);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	 @Override
	protected void onPause() {
	      super.onPause();
	      this.saveScrollPosition();
	      // The search is cancelled only when the activity is finishing; a plain pause keeps it
	      // running.
	      if (this.isFinishing()) {
	         this.cancelSearch();
	      }

	      // Stops the refresh indicator so it is not left spinning after the pause.
	      if (this.swipeRefreshLayout.isRefreshing()) {
	         this.swipeRefreshLayout.setRefreshing(false);
	      }
	      this.dismissGuideView();
	   }

	 
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		  // Returning false keeps the menu from showing once the activity is gone.
		  if (ActivityUtils.isActivityGone(this)) {
		     return false;
		  } else {
		     MenuItem miSelectAll = menu.findItem(R.id.selectall);
		     if (miSelectAll != null) {
		        if (!this.allSelected) {
		           miSelectAll.setTitle(this.getString(R.string.menu_item_selectall));
		        } else {
		           miSelectAll.setTitle(this.getString(R.string.menu_item_deselectall));
		        }
		     }

		     return true;
		  }
		}
	 @Override
	 public void onRefresh() {
	    if (ActivityUtils.isActivityAlive(this)) {
	       // Uses the same tab index as the refresh menu item.
	       this.selectTabIndex(14);
	    }

	 }
	 
	 @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  if (savedInstanceState != null) {
	     if (savedInstanceState.containsKey("current_folder")) {
	        this.currentFolder = new File(savedInstanceState.getString("current_folder"));
	     }

	     if (savedInstanceState.containsKey("root_folder")) {
	        this.rootFolder2 = new File(savedInstanceState.getString("root_folder"));
	     }

	     // These keys, including the space inside "ic_get_cont entmode", must match the ones
	     // written in onSaveInstanceState, or the value is silently not restored.
	     if (savedInstanceState.containsKey("ic_get_cont entmode")) {
	        this.contentPickMode = savedInstanceState.getBoolean("ic_get_cont entmode");
	     }
	  }

	  super.onRestoreInstanceState(savedInstanceState);
	}

	 private boolean contentPickMode = false;
	 private String filterText;
	    AtomicBoolean activityResultReady;
	@Override
	protected void onResume() {
	   super.onResume();
	   int lastViewMode;
	   // Finishes while settings are loading, or when the view mode or sort mode no longer matches
	   // tabWidth or marginLeft, so the activity never continues with stale modes.
	   if (ViewerSettings.isLoading.get()) {
	      this.finish();
	   } else if (this.viewMode != ViewerSettings.getInstance().tabWidth) {
	      this.finish();
	   } else if (this.sortMode2 != ViewerSettings.getInstance().marginLeft) {
	      this.finish();
	   } else {
	      if (this.dragAndDropEnabled != ViewerSettings.getInstance().showHeader) {
	         this.dragAndDropEnabled = ViewerSettings.getInstance().showHeader;
	         if (this.viewMode == 0) {
	            this.listView.setEnableDragAndDrop(this.dragAndDropEnabled);
	         } else {
	            this.gridView.setEnableDragAndDrop(this.dragAndDropEnabled);
	         }
	      }

	      this.swipeRefreshLayout.setEnabled(true);
	      if (this.isFromIntent != ViewerSettings.getInstance().showFooter) {
	         this.isFromIntent = ViewerSettings.getInstance().showFooter;
	      }

	      	// A set flag skips exactly one folder reload and is cleared, so the next resume
	      	// reloads again.
	      	if (this.activityResultReady.get()) {
	         	this.activityResultReady.set(false);
	      } else {
	         	// The depth level is read before restoreFolderState, so the value from before the
	         	// reload is the one passed on with the saved scroll position.
	         	lastViewMode = this.viewMode == 0 && this.listAdapter != null ? this.listAdapter.depthLevel : 0;
	         	this.restoreFolderState();
	         	if (lastViewMode > 0 && this.listAdapter != null) {
	            		this.listAdapter.scheduleDepthUpdate(lastViewMode, this.savedFirstPosition, this.savedTopOffset);
	         }
	      }

	      FileIntentUtils.onActivityResume(this);
	      this.stopDirectoryWatch();
	   }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   if (outState != null) {
	      // Both currentFolder and rootFolder2 must already be set here; only the super call below
	      // is guarded against a NullPointerException.
	      outState.putString("current_folder", this.currentFolder.getAbsolutePath());
	      outState.putString("root_folder", this.rootFolder2.getAbsolutePath());
	      outState.putBoolean("ic_get_cont entmode", this.contentPickMode);
	   }

	   try {
	      super.onSaveInstanceState(outState);
	   } catch (NullPointerException e) {
	      AppLog.logException(e);
	   }

	}
	
	@Override
	public void onSafeClick(View v) {
	 if (v == this.actionButton) {
	    Object selectMode = this.copyInfoBar.getTag();
	    if (selectMode != null && selectMode instanceof Integer) {
	       int selectModex = (Integer)selectMode;
	       // Only tags 85 and 86 trigger an action; any other tag or a missing one ignores the
	       // click.
	       if (selectModex == 85) {
	          this.processSelectionFirst();
	       } else if (selectModex == 86) {
	          this.processSelectionSecond();
	       }
	    }
	 }
	}

	@Override
	protected void onStart() {
	   super.onStart();
	   // Paired with unregister in onStop, so events are delivered only while the activity is
	   // started.
	   EventBusHelper.register(this);
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   EventBusHelper.unregister(this);
	}
   private boolean guideShown;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       if (hasFocus) {
          try {
             if (this.isFinishing() || this.guideShown) {
                return;
             }

             // Set before anything is shown, so the guide or tutorial is attempted at most once
             // per instance, even if showing it throws.
             this.guideShown = true;
             View decorView = this.getWindow().getDecorView();
             View rootView = decorView.getRootView();

             if (rootView != null && FileActionHelper.isAvailable(this, 7)) {
                if (this.guideView == null) {
                   this.guideView = new FileActionHelper(this, 7);
                   this.guideView.setTutorialDismissListener(() -> {
                      try {
                         if (this.guideView != null && this.guideView.isShowing()) {
                            this.guideView.dismiss();
                         }
                      } catch (Exception e) {
                         AppLog.e("Error dismissing guide view", e);
                      } finally {
                         // Cleared in finally so a later show creates a new helper, even when
                         // dismissing failed.
                         this.guideView = null;
                      }
 
                   });
                   this.guideView.setOnDismissListener(() -> {
                      try {
                         if (ActivityUtils.isActivityAlive(this)) {
                            ScrollableTabActivity parent = this.getScrollMainParent();
                            if (parent != null) {
                               parent.showTutorial();
                            }
                         }
                      } catch (Exception e) {
                         AppLog.e("Error in onDismiss", e);
                      }
 
                   });
                }

                if (!this.guideView.isShowing()) {
                   this.guideView.show(rootView);
                }
             } else {
                ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
                if (scrollableTabActivity != null) {
                   scrollableTabActivity.showTutorial();
                }
             }
          } catch (Exception e) {
             AppLog.logException(e);
          }

       }
    }


	public static class NonHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// Only a leading dot hides a file: ".nomedia" is rejected, "a.txt" and an empty name
			// are accepted.
			return name == null || name.length() < 1 || name.charAt(0) != '.';
		}
	}

	public void setRootFolder(String folderPath) {
	 File folder = new File(folderPath);
	 // A path that does not exist leaves rootFolder2 unchanged.
	 if (folder.exists()) {
	    this.rootFolder2 = new File(folderPath);
	 }

	}
   @Override
   public void setRequestedOrientation(int requestedOrientation) {
     // On API level 26 the orientation request is dropped entirely; on other levels a failure is
     // only logged.
     if (Build.VERSION.SDK_INT != 26) {
        try {
           super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
           AppLog.logException(e);
        }
     }

  }
   
	public void setTabsScrollable(boolean scrollable) {
	   ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
	   if (scrollableTabActivity != null) {
	      // Passes the flag to the parent's loading indicator; without a parent this does nothing.
	      scrollableTabActivity.setLoadingVisible(scrollable);
	   }

	}

   public FileSorter toDisplayItem(FolderSortInfo sortInfo) {
  	 FileSorter di = null;
      switch(sortInfo.sortType) {
         // Types 33, 34 and 35 always turn natural sort off; 35 also forces separate on.
         case 32:
            di = FileSorter.createSorterWithAllOptions(
               32,
               sortInfo.separate,
               sortInfo.folderSortUp,
               sortInfo.ascending,
               sortInfo.naturalSort,
               sortInfo.useFolderSort,
               sortInfo.folderNameAscend,
               sortInfo.folderNatural);
            break;
         case 33:
            di = FileSorter.createSorterWithAllOptions(
                33,
                sortInfo.separate,
                sortInfo.folderSortUp,
                sortInfo.ascending,
                false,
                sortInfo.useFolderSort,
                sortInfo.folderNameAscend,
                sortInfo.folderNatural);
             break;
         case 34:
            di = FileSorter.createSorterWithAllOptions(
                    34,
                    sortInfo.separate,
                    sortInfo.folderSortUp,
                    sortInfo.ascending,
                    false,
                    sortInfo.useFolderSort,
                    sortInfo.folderNameAscend,
                    sortInfo.folderNatural);
            break;
         case 35:
            di = FileSorter.createSorterWithAllOptions(
                    35,
                    true,
                    sortInfo.folderSortUp,
                    sortInfo.ascending,
                    false,
                    sortInfo.useFolderSort,
                    sortInfo.folderNameAscend,
                    sortInfo.folderNatural);
            break;
         // Built as type 32 with separate, folderSortUp and ascending forced true and natural sort
         // off; only the folder options come from sortInfo.
         case 36:
            // sort type 36 is built as type 32 with fixed options
            di = FileSorter.createSorterWithAllOptions(
                32,
                true,
                true,
                true,
                false,
                sortInfo.useFolderSort,
                sortInfo.folderNameAscend,
                sortInfo.folderNatural);
            break;
         // An unknown sort type returns null, so callers must handle a null sorter.
         default:
            di = null;
            break;
      }

      return di;
   }
 }
