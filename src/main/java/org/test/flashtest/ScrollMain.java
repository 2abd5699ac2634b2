/*
 * Tab host for the file browser, search and history screens, passing launch options from its own
 * intent on to the browser tab. onCreate picks a light theme for theme codes 2 and 3 before
 * super.onCreate, copies the start path, browser root, launch file and file-to-focus extras when
 * non-empty, and marks get-content mode for ACTION_GET_CONTENT or ringtone picker launches.
 * returnFileResult sends a picked file back to the caller and finishes. The shared scanInProgress
 * flag on ImageViewerApp is set while this activity lives and cleared in onDestroy, where the
 * image loader is also stopped.
 */
package org.test.flashtest;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class ScrollMain extends ScrollableTabActivity {
	
	private String startPath;
	private String browserRoot;
	private String launchFile;
	private String fileToFocus;
	private boolean isGetContentMode = false;
	
	public void returnFileResult(File file) {
		// The result URI is the provider base URI followed by the file's path string; a ringtone
		// picker caller also gets it under the picked-URI extra.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(FileManagerProvider.BASE_URI + file));
		if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction())) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, intent.getData());
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int theme = ViewerSettings.getInstance().appTheme;
        // setTheme must come before super.onCreate to apply; other theme codes keep the default
        // theme.
        if (theme == 2 || theme == 3) {
            setTheme(R.style.AppCompat_NoActionBar_White);
        }
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			try {
                if (intent.hasExtra("startpath")) {
                    startPath = intent.getStringExtra("startpath");
                }
                if (intent.hasExtra("browserroot")) {
                    browserRoot = intent.getStringExtra("browserroot");
                }
                // The key is spelled lauchfile here and on the browser intent, so both sides must
                // keep the same spelling.
                if (intent.hasExtra("lauchfile")) {
                    launchFile = intent.getStringExtra("lauchfile");
                }
                if (intent.hasExtra("file_to_focus")) {
                    fileToFocus = intent.getStringExtra("file_to_focus");
                }

                if (intent.getAction() != null &&
                        (intent.getAction().equals(Intent.ACTION_GET_CONTENT) || intent.getAction().equals(RingtoneManager.ACTION_RINGTONE_PICKER))) {
                    isGetContentMode = true;
                }

			} catch (Exception e) {
				// A failure while reading extras only logs and shows a toast; the tabs are still
				// built from whatever was read before it.
				AppLog.logThrowable(e);
				if (e.getMessage()!=null) {
					Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		}
		
		
		Intent fileBrowserIntent = new Intent(this, FileBrowserActivity.class);
		// Empty or missing values are not forwarded, so the browser sees the extra only when it
		// carries text.
		if (startPath != null && startPath.length() > 0) {
			fileBrowserIntent.putExtra("startpath", startPath);
		}
		if (browserRoot != null && browserRoot.length() > 0) {
			fileBrowserIntent.putExtra("browserroot", browserRoot);
		}
		if (launchFile != null && launchFile.length() > 0) {
			fileBrowserIntent.putExtra("lauchfile", launchFile);
		}
		if (fileToFocus != null && fileToFocus.length() > 0) {
			fileBrowserIntent.putExtra("file_to_focus", fileToFocus);
		}
		// Always present, false unless a picker action was seen.
		fileBrowserIntent.putExtra("is_get_contentmode", isGetContentMode);
		
		//making browser intent
		tabIntents.put(10, fileBrowserIntent);
		// Keys 10, 11 and 12 pair each tab's intent in tabIntents with its id string in tabUrls.
		tabUrls.put(10, getString(R.string.tab_explorer_id));
		//making search intent
		Intent searchIntent = new Intent(this, SearchActivity.class);
		tabIntents.put(11, searchIntent);
		tabUrls.put(11, getString(R.string.tab_search_id));
		//making history intent
		Intent historyIntent= new Intent(this, HistoryActivity.class);
		tabIntents.put(12, historyIntent);
		tabUrls.put(12, getString(R.string.tab_history_id));
		
		setupToolbarListeners();

		ImageViewerApp.scanInProgress.set(true);

		// set app language
		FileIntentUtils.applyLanguage(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared after super.onDestroy; a failure stopping the image loader is only logged.
		ImageViewerApp.scanInProgress.set(false);
		try {
			ImageLoader.getInstance().stop();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

}
