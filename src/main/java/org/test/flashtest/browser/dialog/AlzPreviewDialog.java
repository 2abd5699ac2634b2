/*
 * Shows the entries of an archive file in a full-screen dialog, lets the user browse its folders,
 * search entries by file name, select files and extract them to a chosen folder. showPreview sets
 * the archive, title and callback, then show() runs onCreate, which wires the views and calls
 * navigateTo(""); each navigation starts a LoadListTask that parses the archive listing into
 * allEntries once and then lists only the direct children of the current path. Search text is
 * debounced by startFilter into a FilterTask that fills searchAdapter from allEntries, and
 * currentAdapter always points at whichever list is on screen, so selection, the action bar and
 * the OK button act on it. ExtractTask holds a wake lock, reports progress through UnEgg listener
 * callbacks and passes the selected entry indexes to ArchiveExtractor. onStop cancels pending
 * work, clears the lists, unregisters the media receiver and restores the soft input mode.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import decorder.scapDec.UnEgg;

import app.bitmapcache.ViewerSettings;

import app.archive.extract.ArchiveExtractor;
import app.archive.extract.ExtractListener;

import app.dialog.DialogHelper;

import app.file.ExternalStorage;

import app.settings.AppPrefs;

import callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import model.ArchiveEntry;

import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.ExtensionStripper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AlzPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	// Preference key for the last extraction folder picked by the user; onCreate reads it to seed
	// selectedUnzipDir and the folder picker writes it back.
	private final String workDirPrefKey = "Pref_ZipPreview_WorkDir";
	// Tag given to PowerManager.newWakeLock when an extraction acquires the lock.
	public final String wakeLockTag = "zipper:AlzPreviewDialog";
	private Context context;
	private ResultCallback resultCallback;

	private File archiveFile;
	private LayoutInflater inflater;
	private Toolbar toolbar;
	private ListView mainListView;
	private ListView searchListView;
	private ViewSwitcher viewSwitcher;
	private TextView emptyTextView;
	private Button okButton;
	private Button cancelButton;
	private ImageButton selectAllButton;
	private ImageButton unselectButton;
	private MediaEventReceiver mediaReceiver;
	// Flat list of every archive entry, with a synthesized folder entry inserted before the first
	// entry that lives under it; loadEntries fills it once, and every folder listing and every
	// FilterTask read from it until onStop clears it.
	private ArrayList allEntries;
	private FilterTask filterTask;
	private FileListAdapter fileListAdapter;
	private SearchAdapter searchAdapter;
	private FileIcons iconProvider;
	protected SearchView searchView;
	protected MenuItem searchMenuItem;
	protected ActionMode actionMode;
	private boolean backPressedOnce;
	private HorizontalScrollView pathScrollView;
	private LinearLayout pathContainer;
	private View pathInfoLayout;
	private ImageView filterIcon;
	private ColorStateList defaultTextColors;
	// Global layout listener that hides bottomOptLayout while the soft keyboard takes up the
	// screen; attachLayoutListener registers it and removeLayoutListener drops it.
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private ViewGroup bottomOptLayout;

	private Spinner charsetSpinner;
	private TextView charsetText;
	
	private View filterInputLayout;
	private EditText filterEdit;
	private ImageView filterDeleteIcon;

	// Query text last applied from the SearchView; applyQuery compares against it so repeated
	// callbacks with unchanged text do nothing.
	private String filterText = "";
	// Keyword that filterRunnable hands to the FilterTask when the delay expires; SearchAdapter
	// also reads it to highlight the match in each row.
	private String searchKeyword = "";
	private SimpleDateFormat dateFormat;
	private View decorView;
	// Status bar height added back in the keyboard test, since the visible frame's top starts
	// below the status bar.
	private int statusBarHeight;
	private boolean keyboardVisible;
	// Set when a filter run is scheduled and cleared by cancelFilter.
	private AtomicBoolean filterPending = new AtomicBoolean(false);
	// Destination used while the "use current folder" box is checked: a subfolder next to the
	// archive, named in onCreate.
	private File currentUnzipDir;
	private String title;
	// Destination used while the box is unchecked; comes from the saved preference or falls back
	// to a Temp folder on external storage.
	private File selectedUnzipDir;
	// Adapter of the list now on screen, fileListAdapter or searchAdapter; setSearchMode and
	// navigateTo repoint it, and OK, select-all, deselect and the action bar title all act on it.
	private EntryAdapter currentAdapter = null;
	private int bufferSize = 10240;
	private PowerManager.WakeLock wakeLock;
	private ViewGroup progressLayout;
	private ViewGroup progressBackView;
	private ViewGroup progressContainer;
	private TextView progressInfoText1;
	private ProgressBar progressBar1;
	private TextView progressInfoText2;
	private ProgressBar progressBar2;
	private CheckBox useCurrentFolderCheck;
	private TextView useCurrentFolderText;
	private TextView unzipFolderText;
	private Button unzipFolderButton;
	private ViewGroup unzipFolderLayout;
	private ExtractTask extractTask;
	// Archive password handed to ArchiveExtractor; it is kept between extractions, so the prompt
	// only appears while it is empty, and a failed extraction clears it so the next attempt asks
	// again.
	private String password = "";
    // Set in onStop so that a delayed filterRunnable or a running FilterTask does not start or
    // publish after the dialog has stopped.
    private boolean stopped = false;
    // Set after a successful extraction into the folder next to the archive; onStop then posts one
    // RefreshFileBrowser event and clears it.
    private boolean refreshPending = false;
    // wakeLock type
    private boolean fullWakeLock = true;
    // Soft input mode the window had before onCreate changed it; onStop puts it back.
    private int savedSoftInputMode = 0;
    private boolean lightTheme = false;

	// Only builds the keyboard listener; no views exist yet, so the listener checks decorView,
	// which attachLayoutListener sets from onCreate.
	public AlzPreviewDialog(Context context) {
		super(context);
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		allEntries = new ArrayList();
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (decorView != null) {
					try {
						Rect r = new Rect();
						decorView.getWindowVisibleDisplayFrame(r);
						int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
						// Keyboard height estimate. Example: screen 2000 px, status bar 60 px,
						// visible frame top 60 and bottom 1100 gives 2000 - (1100 - 0) = 900,
						// which is above 2000 / 4 = 500, so the keyboard counts as visible; with
						// bottom at 2000 the difference is 0.
						int heightDifference = screenHeight - (r.bottom - (r.top - statusBarHeight));
						boolean visible = (heightDifference > screenHeight / 4);
						// Visibility is only changed on a transition, so repeated layout passes
						// while the keyboard stays up do not toggle the bottom bar again.
						if (keyboardVisible != visible) {
							if (visible)
								bottomOptLayout.setVisibility(View.GONE);
							else
								bottomOptLayout.setVisibility(View.VISIBLE);
						}
						keyboardVisible = visible;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		};
	}

	// Fields are set before show() because show() runs onCreate, which reads archiveFile and
	// title. The callback later receives null on cancel or storage removal and Boolean.FALSE from
	// the Cancel button.
	public static AlzPreviewDialog showPreview(Context context, String title, File file, ResultCallback result) {
		AlzPreviewDialog dlg = new AlzPreviewDialog(context);
		// The no-title feature has to be requested before onCreate calls setContentView, which is
		// why it is done here and not inside onCreate.
		dlg.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.resultCallback = result;
		dlg.archiveFile = file;
		dlg.title = title;
		dlg.show();
		return dlg;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtils.isLightTheme(context);
        setContentView(R.layout.zipfile_browser_horz_address_dialog);

		// Stretches the dialog window to the whole screen; the content layout alone would not.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        try {
            // The previous mode is kept so onStop can restore it for the window after the dialog
            // stops.
            savedSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }catch (Exception e){
            AppLog.logThrowable(e);
        }

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconProvider = FileIcons.create(context);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		mainListView = (ListView) findViewById(R.id.listview);
		emptyTextView = (TextView) findViewById(R.id.emptyView);
		mainListView.setEmptyView(emptyTextView);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		searchListView = (ListView) findViewById(R.id.searchListview);
		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		pathInfoLayout = (View) findViewById(R.id.pathInfoLayout);
		filterIcon = (ImageView) findViewById(R.id.filterIconIv);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
		useCurrentFolderText = (TextView) findViewById(R.id.useCurrentFolderTv);
		useCurrentFolderCheck = (CheckBox) findViewById(R.id.useCurrentFolderChk);
		useCurrentFolderCheck.setOnClickListener(this);
		// Remembered so whichever destination label is not active can get its normal color back.
		defaultTextColors = useCurrentFolderText.getTextColors();
		bottomOptLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);

		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);

		progressInfoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		progressInfoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);

		charsetText = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);
		
		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		filterEdit = (EditText) findViewById(R.id.filterEd);
		filterDeleteIcon = (ImageView) findViewById(R.id.filterDelIv);
		
		// update progress dialog background
		try {
			// Paints the progress backdrop with the theme's windowBackground color; if the
			// attribute does not resolve to a value, the layout's own background stays.
			TypedValue outValue = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, outValue, true)) {
				int backColor = outValue.data;
				progressBackView.setBackgroundColor(backColor);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		charsetText.setVisibility(View.GONE);
		charsetSpinner.setVisibility(View.GONE);

		// The saved work folder is used only if it exists, is a directory and is writable; an
		// empty preference or a failed check falls back to Temp on external storage, which is not
		// created here but by ExtractTask when missing.
		String workdir = AppPrefs.getStringPref(context, workDirPrefKey);
		File fworkdir = null;
		if (workdir == null || workdir.length() == 0) {
			workdir = Environment.getExternalStorageDirectory() + "/Temp";
		} else {
			fworkdir = new File(workdir);
			if (!fworkdir.exists() || !fworkdir.isDirectory() || !fworkdir.canWrite()) {
				workdir = Environment.getExternalStorageDirectory() + "/Temp";
			}
		}
		selectedUnzipDir = new File(workdir);
		unzipFolderText.setText(selectedUnzipDir.getAbsolutePath());

		// Adapters and click listeners must exist before navigateTo at the end of onCreate starts
		// the first load.
		setupListViews();

        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);
		pathInfoLayout.setOnClickListener(this);

		toolbar.setTitle(title);
		setupToolbar();

		// use current folder
		currentUnzipDir = archiveFile.getParentFile();
		// The target folder next to the archive is named from the archive name with its extension
		// stripped, made unique in that folder by FileUtils2.makeUniqueNameInFolder, so extraction
		// does not land in an existing folder.
		String dstName = FileUtils2.makeUniqueNameInFolder(ExtensionStripper.stripExtension(archiveFile.getName()), currentUnzipDir);
		currentUnzipDir = new File(currentUnzipDir, dstName);
		// The checkbox mirrors ViewerSettings.useCurrentFolderForPreview. Clicking it writes the value back, so
		// later dialogs start with the same choice.
		useCurrentFolderCheck.setChecked(ViewerSettings.getInstance().useCurrentFolderForPreview);
        // The active destination label gets the highlight color and the other keeps the default
        // colors; onClick applies the same rule when the checkbox changes.
        if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
            useCurrentFolderText.setTextColor(ColorUtil.getColor(context, Color.parseColor("#ff80bf00")));
            unzipFolderText.setTextColor(defaultTextColors);
        } else {
            unzipFolderText.setTextColor(ColorUtil.getColor(context, Color.parseColor("#ff80bf00")));
            useCurrentFolderText.setTextColor(defaultTextColors);
        }
		useCurrentFolderText.setText(currentUnzipDir.getAbsolutePath());
		useCurrentFolderText.setSelected(true);

		mediaReceiver = new MediaEventReceiver();
		// From API 33 the receiver is registered with RECEIVER_EXPORTED because the media
		// broadcasts come from the system; older versions use the two-argument call.
		if (android.os.Build.VERSION.SDK_INT < 33)
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		else
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
		// Keyboard tracking starts here and is removed again in onStop.
		attachLayoutListener();
		setOnCancelListener(this);
        
		// The empty string is the archive root for navigateTo and LoadListTask.
		navigateTo("");
	};

	// Back is handled in priority order: cancel a running extraction, close the search view, end
	// the action bar, go up through the ".." row, and finally demand a second press before the
	// dialog closes. Each earlier step consumes the key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (extractTask != null && extractTask.isRunning()) {
				extractTask.cancelExtraction();
				extractTask = null;
				return true;
			} else if (isSearchOpen()) {
				searchView.onActionViewCollapsed();
				return true;
			} else if (finishActionMode()) {
				return true;
			}
			// LoadListTask puts the ".." row at index 0 only inside a subfolder, so the first row
			// alone tells whether a parent folder exists.
			if (fileListAdapter.getCount() > 0) {
				ArchiveEntry entry = (ArchiveEntry) fileListAdapter.getItem(0);
				if (entry != null) {
					if ("..".equals(entry.name)) {
						navigateTo(entry.getParentPath());
						return true;
					}
				}
			}
			// At the root the first Back only shows a toast; the next Back reaches the default
			// dialog handling. backPressedOnce is reset by any other key, by list clicks and by
			// navigateTo.
			if (!backPressedOnce) {
				backPressedOnce = true;
				Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// Releasing any key other than Back resets the double-press state.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressedOnce = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Cancels the delayed filter and any extraction, empties both adapters and allEntries so the
	// archive is parsed again on the next load, and unregisters the receiver.
	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		cancelFilter(true);

		if (extractTask != null) {
			extractTask.cancelExtraction();
			extractTask = null;
		}

		if (fileListAdapter != null)
			fileListAdapter.reset(true);
		
		if (searchAdapter != null)
            searchAdapter.reset(true);

		allEntries.clear();

        if (mediaReceiver != null) {
            // The receiver field is nulled after unregistering so a second onStop does not
            // unregister it twice, which Android would reject with an exception.
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        try {
            getWindow().setSoftInputMode(savedSoftInputMode);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

		removeLayoutListener();

        // The browser refresh is posted once, only when an extraction wrote into the folder next
        // to the archive.
        if (refreshPending) {
            refreshPending = false;
            EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RefreshFileBrowser));
        }
    }

	// Runs on Back or an outside touch; dismiss() from the Cancel button does not trigger it, so
	// the callback fires only once per close.
	@Override
	public void onCancel(DialogInterface dialog) {
		if (fileListAdapter != null)
			fileListAdapter.reset(true);
		if (searchAdapter != null)
            searchAdapter.reset(true);
		resultCallback.run(null);
	}

	// Dispatches by view identity over the buttons, the folder checkbox and the path bar.
	@Override
	public void onClick(View v) {
		if (okButton == v) {
			if (currentAdapter == null)
				return;
			if (currentAdapter.getCount() == 0)
				return;
			// Only file entries are counted, because selection never marks folder rows.
			int isCnt = currentAdapter.getSelectedCount();
			if (isCnt > 0) {
                String unzipFoldPath;
                // The destination shown in the prompt follows the checkbox now; ExtractTask reads
                // the same checkbox again when it starts and while it runs.
                if (useCurrentFolderCheck.isChecked())
                    unzipFoldPath = currentUnzipDir.getAbsolutePath();
                else
                    unzipFoldPath = selectedUnzipDir.getAbsolutePath();
                String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFoldPath) + ")";

				DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
                    public void onResult(Boolean result) {
						if (result != null && result.booleanValue()) {
							// A previous extraction is cancelled before a new one replaces
							// extractTask, so only one task reports progress.
							if (extractTask != null) {
								extractTask.cancelExtraction();
								extractTask = null;
							}
							ArrayList items = new ArrayList();
                            boolean encrypted = false;
                            // Selected entries come from the adapter on screen, so in search mode
                            // they can sit in several archive folders.
                            for (int i = 0; i < currentAdapter.getCount(); i++) {
								ArchiveEntry entry = (ArchiveEntry) currentAdapter.getItem(i);
								if (entry.selected) {
                                    items.add(entry);
                                    if (!encrypted && entry.encrypted)
                                        encrypted = true;
								}
							}

                            if (items.size() > 0) {
                                // Same prompt flow as askPasswordAndExtract with singleFile false:
                                // asked only when an encrypted entry is selected and no password
                                // is remembered; an empty answer clears the password, shows a
                                // toast and starts nothing.
                                if (encrypted && TextUtils.isEmpty(password)) {
                                    String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
                                    DialogHelper.showPasswordDialogWithOptions(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new ResultCallback() {
                                        public void onPassword(String inputPW) {
                                            try {
                                                if (TextUtils.isEmpty(inputPW)) {
                                                    password = "";
                                                    Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                                                } else {
                                                    password = inputPW;
                                                    extractTask = new ExtractTask(false);
                                                    extractTask.setItems(items);
                                                    extractTask.startTask(new Void[] { null });
                                                }
                                            } catch (Exception e) {
                                                AppLog.logThrowable(e);
                                            }
                                        }

                                        @Override
                                        public void run(Object result) {
                                            onPassword((String) result);
                                        }
                                    });
                                } else {
                                    // A multi-file task ends by clearing the selection instead of
                                    // opening a file.
                                    extractTask = new ExtractTask(false);
                                    extractTask.setItems(items);
                                    extractTask.startTask(new Void[] { null });
                                }
                            }
						}
					}

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                });
			} else {
				// OK with nothing selected only shows a notice; the empty callback just closes it.
				DialogHelper.showAlertDialogByResource(context, R.string.notice, R.string.no_selected_file, new ResultCallback() {
                    public void onResult(Boolean result) {

					}

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                });
			}
		} else if (cancelButton == v) {
			// Reports FALSE and closes; dismiss() does not run onCancel, so the callback is not
			// called a second time.
			resultCallback.run(Boolean.FALSE);
			dismiss();
		} else if (selectAllButton == v) {
			if (currentAdapter != null) {
				currentAdapter.selectAll();
				// selectAll marks only files, and startActionMode then shows the count over all
				// rows.
				startActionMode(currentAdapter);
			}
		} else if (unselectButton == v) {
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
				finishActionMode();
			}
		} else if (unzipFolderButton == v) {
			String dirPath = selectedUnzipDir.getAbsolutePath();
			// Opens the folder picker at the current choice; the callback gets a String array
			// whose first element is the chosen path.
			CmdBrowserDialog.createDialogWithRoot(
                    context, context.getString(R.string.fav_select_folder),
                    dirPath, 4, "", new File("/"),
                    false, new ResultCallback() {
				@Override
				public void run(Object result) {
					run((String[]) result);
				}

				public void run(String[] result) {
					if (result == null || result.length < 1)
						return;
					File dst = new File(result[0]);
					// A picked folder is accepted only if it exists, is a directory and is
					// writable; it is also saved under workDirPrefKey so later dialogs start
					// there.
					if (dst.exists() && dst.isDirectory() && dst.canWrite()) {
						unzipFolderText.setText(result[0]);
						selectedUnzipDir = dst;
                        AppPrefs.putStringPref(context, workDirPrefKey, result[0]);
					} else {
						Toasts.showToastDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
					}
				}
			});
		} else if (pathInfoLayout == v) {
			// the path bar itself has no action
		} else if (filterDeleteIcon == v) {
			filterEdit.setText("");
		} else if (useCurrentFolderCheck == v) {
			// The choice goes into the shared ViewerSettings instance, which onCreate reads for
			// later dialogs.
			ViewerSettings.getInstance().useCurrentFolderForPreview = useCurrentFolderCheck.isChecked();
			if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
                useCurrentFolderText.setTextColor(ColorUtil.getColor(context, Color.parseColor("#ff80bf00")));
                unzipFolderText.setTextColor(defaultTextColors);
			} else {
                unzipFolderText.setTextColor(ColorUtil.getColor(context, Color.parseColor("#ff80bf00")));
                useCurrentFolderText.setTextColor(defaultTextColors);
			}
		}
	}

	// Starts a contextual action bar on the toolbar if none is active; its callback stores the
	// mode and, when the bar is destroyed, clears the selection of the adapter passed in. The
	// title is refreshed either way.
	protected void startActionMode(final EntryAdapter adapter) {
		if (actionMode == null) {
			// Start the contextual action bar
            toolbar.startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// The bar carries no menu items, so there is nothing to prepare or handle.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
			});
		}

		if (adapter != null) {
			updateActionTitle(adapter.getSelectedCount());
		}
	}

	// Title is the selected count over all rows of currentAdapter; in a subfolder with ".." , 2
	// folders and 9 files, 3 checked files show "3/12".
	private void updateActionTitle(int selCnt) {
		if (actionMode != null) {
			if (currentAdapter != null) {
				actionMode.setTitle(String.valueOf(selCnt) + "/" + String.valueOf(currentAdapter.getCount()));
			} else {
				actionMode.setTitle("");
			}
		}
	}

	// Returns true only when a bar was active, which lets onKeyDown consume Back; the selection is
	// cleared here as well as in onDestroyActionMode.
	private boolean finishActionMode() {
		boolean ret = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
			}
			ret = true;
		}
		return ret;
	}
	
	// Inflates the toolbar menu and ties the search item to search mode; the unzip item reuses the
	// OK button's flow through performClick.
	private void setupToolbar() {
        if (lightTheme) {
            toolbar.setBackgroundColor(0xffebebeb);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_unzip) {
					okButton.performClick();
				}
				return true;
			}
		});
		toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);

		searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Shared by typing and submit. Unchanged text is ignored; otherwise the action bar
			// ends, non-empty text shows the search list, empty text returns to the folder list,
			// and a filter run is scheduled in both cases.
			private void applyQuery(String newText) {
				String oldText = newText.toString();
				if (oldText.equals(filterText)) {
					return;
				}
				filterText = oldText;
				
				// The selection is dropped before the lists switch, since selected flags belong to
				// entries of the list being left.
				finishActionMode();
				if (TextUtils.isEmpty(oldText)) {
					setSearchMode(false);
				} else {
					setSearchMode(true);
				}
				startFilter(oldText);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				applyQuery(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				applyQuery(newText);
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
				setSearchMode(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return true;
			}
		});
	}
	
	// Debounce: each call cancels the pending run and posts a new one 500 ms later on filterEdit's
	// handler, so typing "abc" quickly starts one FilterTask for "abc" half a second after the
	// last key.
	private synchronized void startFilter(String keyword) {
        cancelFilter(true);
		this.searchKeyword = keyword;
		filterEdit.postDelayed(filterRunnable, 500L);
		filterPending.set(true);		
	}

	private Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			// Locks the dialog like startFilter and cancelFilter, so a run cannot start while
			// those are replacing or cancelling filterTask.
			synchronized (AlzPreviewDialog.this) {
				if (!stopped) {
					filterTask = new FilterTask();
					filterTask.startTask(new String[] { searchKeyword });
				}
			}
		}
	};
	
	// The flag is passed to stopFilter as reshow, which makes the stopped task leave the shown
	// results as they are.
	private synchronized void cancelFilter(boolean show) {
		filterEdit.removeCallbacks(filterRunnable);
		if (filterTask != null) {
			filterTask.stopFilter(show);
			filterTask = null;
		}
		filterPending.set(false);
	}
	
	// ViewSwitcher child 1 is the search list and child 0 the folder list. Each branch acts only
	// on a real change, clears the selection of the adapter being left and repoints
	// currentAdapter; leaving search also collapses the view, resets filterText and cancels
	// filtering.
	private synchronized void setSearchMode(boolean searchMode) {
		if (searchMode) {
			if (viewSwitcher.getDisplayedChild() != 1) {
				viewSwitcher.setDisplayedChild(1);
				searchListView.setVisibility(View.VISIBLE);
				mainListView.setVisibility(View.GONE);
				if (currentAdapter != null)
					currentAdapter.deselectAll();	
				currentAdapter = searchAdapter;
				
			}
		} else {
			if (viewSwitcher.getDisplayedChild() != 0) {
				if (isSearchOpen())
					searchView.onActionViewCollapsed();
		        viewSwitcher.setDisplayedChild(0);
		        searchListView.setVisibility(View.GONE);
		        mainListView.setVisibility(View.VISIBLE);		        
				filterText = "";
                cancelFilter(true);
				if (currentAdapter != null)
					currentAdapter.deselectAll();
				currentAdapter = fileListAdapter;
			}	
		}
	}
	
	private synchronized boolean isSearchOpen() {
		return searchView != null && !searchView.isIconified();
	}


    // The lock is created once per task lifetime and is not reference counted, so the single
    // release in releaseWakeLock frees it however often acquire ran; fullWakeLock picks
    // FULL_WAKE_LOCK or PARTIAL_WAKE_LOCK.
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (fullWakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }

        wakeLock.acquire();
	}

	// Called from ExtractTask.onCancelled and finishExtract; nulling the field makes the next
	// extraction create a fresh lock.
	private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

	// Common base for both lists. entries holds the rows shown; selectedEntries is the staging
	// list a task fills before its results are copied into entries, not the user's selection,
	// which lives in each ArchiveEntry's selected flag.
	abstract class EntryAdapter extends BaseAdapter {
		protected boolean resetPending;
		protected ArrayList entries = new ArrayList(150);
		protected ArrayList selectedEntries = new ArrayList(150);

		/**
		 * resetPending tells a LoadListTask building into this adapter to stop and discard its
		 * rows; nothing here sets it back to false, so navigateTo makes a fresh adapter for every
		 * listing.
		 */
		public void reset(boolean clear) {
			this.resetPending = true;
            if (clear) {
                entries.clear();
                selectedEntries.clear();
            }
		}

		@Override
		public int getCount() {
			return this.entries.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < entries.size())
				return this.entries.get(position);
			else
				return null;
		}

		/**
		 * Example: "docs/Readme.TXT" is lowercased and "txt" goes to
		 * FileUtils2.getFileTypeByExtension; a path with no dot or ending in a dot yields 0.
		 */
		protected int getExtensionIndex(String path) {
			int typeIdx = 0;
			path = path.toLowerCase();
			int index = path.lastIndexOf('.');
			if (index >= 0 && index < path.length() - 1) {
				String ext = path.substring(index + 1);
				typeIdx = FileUtils2.getFileTypeByExtension(ext, path);
			}
			return typeIdx;
		}

		/**
		 * Used by row clicks. While the action bar is active, a click toggles a file and returns
		 * true so the caller neither navigates nor extracts; a folder click is consumed without
		 * change. Outside the bar it returns false.
		 */
		protected boolean toggleSelection(ArchiveEntry item) {
			if (actionMode != null) {
				if (item.isFile()) {
					item.selected = !item.selected;
					this.notifyDataSetChanged();
                    updateActionTitle(getSelectedCount());
				}
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Used by long clicks: toggles a file and starts the action bar if needed. Folder rows are
		 * ignored, but true is still returned so the long click is consumed.
		 */
		protected boolean toggleItem(ArchiveEntry item) {
			if (item != null && item.isFile()) {
				item.selected = !item.selected;
				if (actionMode == null)
					startActionMode(this);
				this.notifyDataSetChanged();
                updateActionTitle(getSelectedCount());
			}

			return true;
		}

		/**
		 * Folders and the ".." row are never marked, so getSelectedCount and extraction see files
		 * only.
		 */
		public void selectAll() {
			for (ArchiveEntry entry : (ArrayList<ArchiveEntry>) entries) {
				if (entry.isFile()) {
					entry.selected = true;
				}
			}
			this.notifyDataSetChanged();
		}

		public void deselectAll() {
			for (ArchiveEntry entry : (ArrayList<ArchiveEntry>) entries) {
				if (entry.isFile()) {
					entry.selected = false;
				}
			}
			this.notifyDataSetChanged();
		}

		public int getSelectedCount() {
			int cnt = 0;
			for (ArchiveEntry entry : (ArrayList<ArchiveEntry>) entries) {
				if (entry.isFile() && entry.selected) {
					cnt++;
				}
			}
			return cnt;
		}

	};

	private class SearchAdapter extends EntryAdapter implements View.OnClickListener {
		public SearchAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = (ViewGroup) inflater.inflate(
						R.layout.zipfile_browser_item, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
				viewHolder.sizeText = (TextView) convertView.findViewById(R.id.file_size);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.file_name);
				viewHolder.infoText = (TextView) convertView.findViewById(R.id.file_info);
				viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lockIv);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_selchk);
				convertView.setTag(viewHolder);
			} else {
				layout = (ViewGroup) convertView;
				viewHolder = (ViewHolder) layout.getTag();
			}

			ArchiveEntry item = (ArchiveEntry) getItem(position);
			if (item != null) {
				SpannableStringBuilder sb = new SpannableStringBuilder(item.name);
                String keyword = searchKeyword.trim().toLowerCase();
                if (keyword.length() > 0) {
					int pos = item.name.toLowerCase().lastIndexOf(keyword);
					if (pos >= 0)
						sb.setSpan(new ForegroundColorSpan(0xff009688), pos, pos + keyword.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				viewHolder.nameText.setText(sb);
				// -1 means the icon type is not computed yet; it is cached on the entry so later
				// binds skip the extension lookup.
				if (item.iconType == -1) {
					item.iconType = getExtensionIndex(item.path);
				}
				viewHolder.sizeText.setText(item.sizeText);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
				viewHolder.infoText.setText(item.info);
				viewHolder.infoText.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setChecked(item.selected);
				// The row position is stored on the checkbox so onClick can find the entry; the
				// listener is set on every bind because views are reused for other rows.
				viewHolder.checkBox.setTag(position);
				viewHolder.checkBox.setOnClickListener(this);

				iconProvider.showIcon(viewHolder.icon, item.iconType);
				if (item.encrypted) {
					viewHolder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.lockIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.file_selchk) {
				Integer index = (Integer) v.getTag();
				if (index == null)
					return;
				ArchiveEntry item = (ArchiveEntry) getItem(index);
				if (item == null)
					return;
				item.selected = ((CheckBox) v).isChecked();
				if (getSelectedCount() > 0) {
					if (actionMode == null) {
						startActionMode(this);
					}
				} else {
					if (actionMode != null) {
						finishActionMode();
					}
				}
				updateActionTitle(getSelectedCount());
			}
		}
	}

	// Lists the direct children of basePath, an archive folder path with a trailing "/" or "" for
	// the root.
	private class FileListAdapter extends EntryAdapter implements
			View.OnClickListener {
		private String basePath;

		public FileListAdapter(String basePath) {
			this.basePath = basePath;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
				viewHolder.sizeText = (TextView) convertView.findViewById(R.id.file_size);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.file_name);
				viewHolder.infoText = (TextView) convertView.findViewById(R.id.file_info);
				viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lockIv);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_selchk);
				convertView.setTag(viewHolder);
			} else {
				layout = (ViewGroup) convertView;
				viewHolder = (ViewHolder) layout.getTag();
			}

			ArchiveEntry item = (ArchiveEntry) getItem(position);
			if (item != null) {
				// Folder rows show no size and no checkbox, so they can only be opened, never
				// ticked.
				if (item.directory) {
					viewHolder.sizeText.setVisibility(View.INVISIBLE);
					viewHolder.infoText.setText(item.info);
					viewHolder.infoText.setVisibility(View.VISIBLE);
					viewHolder.nameText.setText(item.path);
					viewHolder.icon.setImageDrawable(iconProvider.folderIcon);
					viewHolder.checkBox.setVisibility(View.GONE);
				} else {
					if (item.iconType == -1) {
						item.iconType = getExtensionIndex(item.path);
					}
					viewHolder.nameText.setText(item.path);
					viewHolder.sizeText.setText(item.sizeText);
					viewHolder.sizeText.setVisibility(View.VISIBLE);
					viewHolder.infoText.setText(item.info);
					viewHolder.infoText.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setChecked(item.selected);
					viewHolder.checkBox.setTag(position);
					viewHolder.checkBox.setOnClickListener(this);

					iconProvider.showIcon(viewHolder.icon, item.iconType);
				}
				if (item.encrypted) {
					viewHolder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.lockIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.file_selchk) {
				Integer index = (Integer) v.getTag();
				if (index == null)
					return;
				ArchiveEntry item = (ArchiveEntry) getItem(index);
				if (item == null)
					return;
				item.selected = ((CheckBox) v).isChecked();
				// Counts through the fileListAdapter field, which is this adapter while it is on
				// screen.
				int selectedCnt = fileListAdapter.getSelectedCount();
				if (selectedCnt > 0) {
					if (actionMode == null)
						startActionMode(this);
				} else {
					if (actionMode != null)
						finishActionMode();
				}
				updateActionTitle(selectedCnt);
				this.notifyDataSetChanged();
			}
		}
	}

	// Child views of one row, cached in the row's tag so getView does not search them again.
	class ViewHolder {
		ImageView icon;
		TextView sizeText;
		TextView nameText;
		TextView infoText;
		ImageView lockIcon;
		CheckBox checkBox;
	};

	// Closes the dialog when storage is ejected, removed, unmounted or shared.
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);

			// Data scheme
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the external storage is removed from the device, close this dialog.
			AppLog.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
			if (isShowing()) {
				// If the owning Activity is already finishing, neither dismiss nor the callback
				// runs.
				if (AlzPreviewDialog.this.context != null && AlzPreviewDialog.this.context instanceof Activity
						&& ((Activity) AlzPreviewDialog.this.context).isFinishing()) {
					return;
				}
				try {
					dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// Reports null, the same result as a user cancel.
				resultCallback.run(null);
			}
		}
	}

    // Builds the listing for adapter.basePath into the adapter's staging list; onPostExecute
    // publishes it unless the adapter was reset meanwhile.
    private class LoadListTask extends CommonTask {
		FileListAdapter adapter;
		ListView listView;
		GridView gridView;

		public LoadListTask(ListView listView, FileListAdapter adapter) {
			this.listView = listView;
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress overlay stays until onPostExecute, whatever the outcome.
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object[] args) {
			return doInBackground((Void[]) args);
		}

		protected Void doInBackground(Void... args0) {
			ArrayList tempList = new ArrayList();
			ArrayList tempFolderList = new ArrayList();

			try {
				// Raises the priority of the thread running this step.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

				try {
					String curPath = adapter.basePath;
					// The archive is parsed only when allEntries is empty, so later navigations
					// just filter the cached list.
					if (allEntries.size() == 0) {
						loadEntries();						
					}

					int cnt = allEntries.size();
					for (int i = 0; i < cnt; i++) {
						if (adapter.resetPending) {
							break;
						}
						ArchiveEntry entry = (ArchiveEntry) allEntries.get(i);
						String entryName = entry.getFullPath();
						// Root rule: an entry is kept when its path has no separator or its first
						// separator is its last character. "a.txt" and "docs/" are kept;
						// "docs/a.txt" is not.
						if (curPath.length() == 0) {
							if (entryName.indexOf(File.separator, 0) == entryName.length() - 1 || entryName.lastIndexOf(File.separator) == -1) {
								if (!curPath.equals(entryName)) {
									if (entry.isDirectory()) {
										entry.setBasePath(curPath);
										tempFolderList.add(entry);
									} else {
										entry.setBasePath(curPath);
										tempList.add(entry);
									}
								}
							}
						} else {
							// Subfolder rule with curPath "docs" made "docs/", index 5:
							// "docs/a.txt" is kept (last "/" at 4), "docs/img/" is kept (next "/"
							// at 8, its last char), "docs/img/b.png" is skipped, and "docs/"
							// itself is excluded by the equals check.
							if (!curPath.endsWith(File.separator)) {
								curPath = curPath + File.separator;
							}
							int index = curPath.length();
							if (entryName.startsWith(curPath)
									&& (entryName.indexOf(File.separator, index) == entryName.length() - 1 || entryName
											.lastIndexOf(File.separator) == index - 1)) {
								if (!curPath.equals(entryName)) {
									if (entry.isDirectory()) {
										entry.setBasePath(curPath);
										tempFolderList.add(entry);
									} else {
										entry.setBasePath(curPath);
										tempList.add(entry);
									}
								}
							}
						}
					}

					// Folders come first, then files, each group in archive order.
					for (int i = 0; i < tempFolderList.size(); i++) {
						adapter.selectedEntries.add((ArchiveEntry) tempFolderList.get(i));
					}

					for (int i = 0; i < tempList.size(); i++) {
						adapter.selectedEntries.add((ArchiveEntry) tempList.get(i));
					}

					// insert to go upper directory
					if (curPath.length() > 0) {
						String parentDir = parentPath(curPath);
						ArchiveEntry parentEntry = new ArchiveEntry(true, "..", parentDir);
						adapter.selectedEntries.add(0, parentEntry);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					return null;
				}

				// finish task
				if (adapter.resetPending) {
					this.cancel(true);
					return null;
				}
			} catch (Exception e) {
				// Marking the adapter reset makes onPostExecute discard whatever was staged before
				// the failure.
				adapter.resetPending = true;
				AppLog.logThrowable(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * The select buttons that navigateTo disabled are enabled again in every case; rows are
		 * copied into entries and the adapter reattached only when the listing is still current.
		 */
		protected void onPostExecute(Void result) {
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unselectButton.setClickable(true);
			if (adapter.resetPending || isCancelled()) {
				return;
			}
			adapter.entries.addAll(adapter.selectedEntries);
			if (listView != null)
				listView.setAdapter(adapter);
			else
				gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
        
        /**
         * "a/b/c.txt" gives "a/b", "a/b/" gives "a", "c.txt" and "/" give "".
         */
        private String parentPath(String path) {
            String pathSep = File.separator;
            if (path.endsWith(pathSep))
                path = path.substring(0, path.length() - 1);

            final int lastSep = path.lastIndexOf(pathSep);
            return ((lastSep != -1) && (lastSep != (path.length() - 1))) ? path.substring(0, lastSep) : "";
    	}

		/**
		 * Each listing line holds "|"-separated fields: name, packed size, size, and an encrypted
		 * flag where 1 means encrypted; further fields are ignored. entry.index is the line
		 * position and is later passed to ArchiveExtractor, and empty lines still advance it.
		 */
		private void loadEntries() {
			allEntries.clear();
			ArrayList allDirs = new ArrayList();
			Set allPath = new TreeSet();
			String[] listOutput = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());
			if (listOutput == null) {
				return;
			}
			for (int i = 0; i < listOutput.length; i++) {
				if (adapter.resetPending) {
					break;
				}
				String line = listOutput[i];
				if (line == null || line.length() == 0) {
					continue;
				}
				ArchiveEntry entry = new ArchiveEntry();
				entry.index = i;
				StringTokenizer2 st = new StringTokenizer2(line, "|");
				int k = 0;
				while (st.hasMore()) {
					String token = st.next();
					switch (k) {
					case 0:
						entry.setNameFrom(token);
						break;
					case 1:
						entry.packedSize = FormatUtil.parseLongSafe(token);
						break;
					case 2:
						entry.size = FormatUtil.parseLongSafe(token);
						entry.sizeText = Formatter.formatFileSize(context, entry.size);
						break;
					case 3:
						if (FormatUtil.parseIntSafe(token) == 1) {
							entry.encrypted = true;
						} else {
							entry.encrypted = false;
						}
						break;
					}
					k++;
				}
				
				// Missing parent folders are synthesized. For a first entry "a/b/c.txt" the walk
				// collects "a/b/" then "a/" and inserts them reversed, so the list reads "a/",
				// "a/b/", then the file; a later "a/b/d.txt" stops at once because "a/b/" is
				// already known.
				allDirs.clear();
				String dirPath = parentPath(entry.name);
				while (dirPath != null && dirPath.length() > 0) {
					dirPath += "/";
					if (allPath.contains(dirPath)) {
						break;
					} else {
						allDirs.add(dirPath);
						dirPath = parentPath(dirPath);
					}
				}
				if (allDirs.size() > 0) {
					for (int j = allDirs.size() - 1; j >= 0; j--) {							
						ArchiveEntry dirEntry = new ArchiveEntry(true, (String)allDirs.get(j), "");
						allEntries.add(dirEntry);
						allPath.add((String)allDirs.get(j));
					}
				}
				allEntries.add(entry);
				allPath.add(entry.name);
			}
			// On reset the partial list is dropped, so the next load parses the archive from the
			// start.
			if (!adapter.resetPending) {
				allPath.clear();
				allDirs.clear();
			} else {
				allEntries.clear();
			}
		}
	}

	// cancelFilter ends the matching loop early and, when set, makes onPostExecute publish an
	// empty result; reshow makes a stopped task leave the shown results alone.
	private class FilterTask extends CommonTask {
		private boolean cancelFilter = false;
		private boolean reshow = false;
        
        /**
         * Matches the lowercased file name after the last "/" against the trimmed, lowercased
         * keyword, skipping folders. Keyword " Rep " becomes "rep": "docs/Report.pdf" matches,
         * "reports/a.txt" does not. An empty keyword sets cancelFilter so the search list ends up
         * empty.
         */
        protected Void doFilter(String... args0) {
			if (stopped)
				return null;
            try {
                searchAdapter.selectedEntries.clear();
                String filter = args0[0].trim().toLowerCase();
                if (filter != null && filter.length() > 0) {
                    for (int i = 0; i < allEntries.size(); i++) {
                        if (stopped)
                            break;
                        if (cancelFilter)
                            break;
                        ArchiveEntry entry = (ArchiveEntry) allEntries.get(i);
                        if (!entry.directory) {
                            String path = entry.path;
                            int lastSep = path.lastIndexOf("/");
                            int start = lastSep >= 0 && path.length() > lastSep + 1 ? lastSep + 1 : 0;
                            String fileName = path.substring(start);
                            String entryName = fileName.toLowerCase();                       
                            if (entryName.contains(filter)) {
                                searchAdapter.selectedEntries.add((ArchiveEntry) allEntries.get(i));
                            }
                        }
                    }
                } else {
                    this.cancelFilter = true;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
			return null;
		}
		
		/**
		 * Sets the flags before cancelling so a loop already running stops at its next check.
		 */
		public void stopFilter(boolean reshow) {
            this.cancelFilter = true;
            this.reshow = reshow;
            this.cancel(true);
        }

        @Override
		protected Object doInBackground(Object[] args) {
			return doFilter((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}		
		
		/**
		 * A task started after onStop cancels itself before any matching.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (stopped) {
				cancelFilter = true;
				this.cancel(true);
			}
		}

		/**
		 * Publishes only when still wanted: skipped after stop, cancellation or a reshow stop;
		 * otherwise the staged matches replace the rows, or nothing does when cancelFilter was
		 * set.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (stopped || isCancelled()) {
				return;
			}
			// a filter stopped with reshow leaves the shown results untouched
			if (reshow) {
				return;
			}
			if (cancelFilter) {
				searchAdapter.selectedEntries.clear();
			}
			searchAdapter.entries.clear();
			searchAdapter.entries.addAll(searchAdapter.selectedEntries);
			searchAdapter.notifyDataSetChanged();			
		}
	}
	
	// Extracts a list of entries. progressMax and progressValue track the current entry,
	// totalCount and doneCount the whole run; succeeded carries the outcome because extract always
	// returns 0. The constructor takes the wake lock, which onCancelled and finishExtract release.
	private class ExtractTask extends CommonTask
    {
		private boolean cancelled = false;
		private long progressMax;
		private long progressValue;
		private String currentName;
		private long totalCount;
		private long doneCount;
		private String totalLabel;
		private boolean singleFile;
		/**
		 * True from construction until onCancelled or finishExtract; onKeyDown reads it to let
		 * Back cancel a running extraction.
		 */
		private boolean running;
		private ArrayList items;
		private boolean succeeded;
		private long startTime;
		private File outputFile;

		public ExtractTask(boolean singleFile) {
			this.singleFile = singleFile;
			running = true;
			succeeded = true;
			acquireWakeLock();
		}

		@Override
		protected Object doInBackground(Object[] args) {
			return extract((Void[]) args);
		}

		/**
		 * Releases the lock, hides the progress panel and clears running when the task is
		 * cancelled.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			releaseWakeLock();
			progressContainer.setVisibility(View.GONE);
            running = false;
        }

		@Override
		protected void onPostExecute(Object result) {
			finishExtract((Long) result);
		}

		/**
		 * Resets both progress bars to 0 of 100 and checks the destination chosen by the checkbox;
		 * a failed check sets cancelled so extract returns at once.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			progressContainer.setVisibility(View.VISIBLE);
			currentName = "";
			totalLabel = "";
			progressInfoText1.setText("");
			progressInfoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);

            String outputFolder;
            if (useCurrentFolderCheck.isChecked())
                outputFolder = currentUnzipDir.getAbsolutePath();
            else
                outputFolder = selectedUnzipDir.getAbsolutePath();

			// Only on API 19 and only for a folder on the external SD card is writability tested
			// by creating a probe file named with the current time.
			if (android.os.Build.VERSION.SDK_INT == 19) {
				File outFolder = new File(outputFolder);
                if (ExternalStorage.isInExternalSd(context, outFolder.getAbsolutePath())) {
                    File test = new File(outFolder, "__dummy_" + System.currentTimeMillis() + ".dat");
                    boolean canWrite = FileUtils2.canCreateFile(test);
                    if (!canWrite) {
                        if (android.os.Build.VERSION.SDK_INT == 19) {
                            DialogHelper.showAlertDialogByResource(context, R.string.app_name,
                                    R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
                        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
                            DialogHelper.showAlertDialogByResource(context, R.string.app_name,
                                    R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
                        }
                        this.cancelled = true;
                        return;
                    }
                }
            } else {
                // Elsewhere an existing folder is checked with FileUtils.canWriteToDirectory and a
                // missing one is created; either failure shows a toast and stops the run.
                File outFolder = new File(outputFolder);
                if (outFolder.exists()) {
                    try {
                        if (!FileUtils.canWriteToDirectory(context, outFolder)) {
                            Toasts.showResToastDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                            this.cancelled = true;
                            return;
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        if (StringUtils.isNotEmpty(e.getMessage())) {
                            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
                        }
                        this.cancelled = true;
                        return;
                    }
                } else {
                    if (!FileUtils.createDirectory(context, outFolder.getParentFile(), outFolder.getName())) {
                        Toasts.showResToastDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                        this.cancelled = true;
                        return;
                    }
                }
            }

		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressUi((Long[]) values);
		}

		/**
		 * Runs once: later calls see cancelled already set. cancel receives false, and a running
		 * extraction notices the flag at its next listener callback, which then calls
		 * UnEgg.cancelTask.
		 */
		public void cancelExtraction() {
			if (!cancelled) {
				this.cancelled = true;
				this.cancel(false);
			}
		}

		protected Long extract(Void... args) {
			if (cancelled)
				return 0L;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

			try {
				if (items != null) {
					totalCount = items.size();
					doneCount = 0L;
					totalLabel = context.getString(R.string.total_cnt);

					if (items.size() > 0 && !cancelled) {
						// UnEgg's listeners are reached through static calls, so the list is
						// cleared first to drop any listener left by an earlier task.
						UnEgg.clearListener();
						UnEgg.addListener(new ExtractListener() {
								@Override
								public void onProgress(int percent) {
									progressValue = percent;
									publishProgress(new Long[] { progressMax, progressValue, totalCount, doneCount });
									if (cancelled) {
										UnEgg.cancelTask();
									}
								}

								@Override
								public void onEntry(String name) {
									currentName = name;
									progressMax = 100L;
									for (int i = 0; i < items.size(); i++) {
										ArchiveEntry entry = (ArchiveEntry) items.get(i);
										if (entry.name.equalsIgnoreCase(name)) {
											if (singleFile && i == 0) {
                                                String basePath;
                                                if (useCurrentFolderCheck.isChecked())
                                                    basePath = currentUnzipDir.getAbsolutePath();
                                                else
                                                    basePath = selectedUnzipDir.getAbsolutePath();
                                                String outPath;
												if (!name.startsWith("/"))
													outPath = basePath + "/" + name;
												else
													outPath = basePath + name;
												outputFile = new File(outPath);
                                            }
                                            doneCount++;
                                            progressValue = 0;
                                            publishProgress(new Long[] { progressMax, progressValue, totalCount, doneCount });
                                            break;
                                        }
                                    }

                                    if (cancelled) {
                                        UnEgg.cancelTask();
                                    }
								}

								@Override
								public void onError(String name) {
                                    // An entry error fills the current bar; succeeded is left as
                                    // is.
                                    progressValue = progressMax;
                                    publishProgress(new Long[] { progressMax, progressValue, totalCount, doneCount });
                                    if (cancelled) {
                                        UnEgg.cancelTask();
                                    }
								}
							});

                        // The line positions recorded by loadEntries are copied into the long
                        // array that extractSelected takes.
                        ArrayList indexes = new ArrayList();
                        for (int i = 0; i < items.size(); i++) {
                            indexes.add(Long.valueOf(((ArchiveEntry) items.get(i)).index));
                        }
                        int result[] = new int[1];
                        long selItems[] = new long[indexes.size()];
                        for (int i = 0; i < indexes.size(); i++) {
                            selItems[i] = (Long) indexes.get(i);
                        }

                        ArchiveExtractor extr = new ArchiveExtractor();
                        // readList must succeed first; then the destination is created if missing,
                        // and a failure throws an IOException that the catch below turns into
                        // succeeded = false.
                        if (extr.readList(archiveFile)) {
                            if (useCurrentFolderCheck.isChecked()) {
                                if (!currentUnzipDir.exists()) {
                                    if (!FileUtils.createDirectory(context, currentUnzipDir.getParentFile(), currentUnzipDir.getName())) {
                                        succeeded = false;
                                        throw new IOException(context.getString(R.string.error_extract_file));
                                    }
                                }
                                extr.destDir = currentUnzipDir.getAbsolutePath();
                            } else {
                                if (!selectedUnzipDir.exists()) {
                                    if (!FileUtils.createDirectory(context, selectedUnzipDir.getParentFile(), selectedUnzipDir.getName())) {
                                        succeeded = false;
                                        throw new IOException(context.getString(R.string.error_extract_file));
                                    }
                                }
                                extr.destDir = selectedUnzipDir.getAbsolutePath();
                            }
                            extr.password = password;
                            // A failed extraction clears the password so the next attempt prompts
                            // for it again.
                            if (!extr.extractSelected(result, selItems)) {
                                succeeded = false;
                                password = "";
                            } else {
                                succeeded = true;
                            }
                        } else {
                            succeeded = false;
                        }

						indexes.clear();
					}
					items.clear();
				}
			} catch (Exception e) {
				succeeded = false;
				AppLog.logThrowable(e);
			}

			return 0L;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Hides progress and releases the lock first. The failure toast appears before the
		 * cancellation check, so a failed run reports failure even when cancelled; a success opens
		 * the single extracted file or clears the multi-file selection. The finally block marks
		 * the task finished so cancelExtraction no longer acts.
		 */
		protected void finishExtract(Long result) {
			super.onPostExecute(result);
			progressContainer.setVisibility(View.GONE);
			releaseWakeLock();
			try {
				if (!succeeded) {
					Toasts.showToastDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
				}
				if (isCancelled() || cancelled) {
					return;
				}
				if (!succeeded) {
					return;
				}
				
				long now = System.currentTimeMillis();
				long elapsed = (now - startTime) / 1000;
				AppLog.logDebug("ZipPreViewDialog", "consumed time: " + elapsed);
				Toasts.showToastDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
				if (singleFile && outputFile != null && outputFile.exists() && outputFile.isFile()) {
					openFile(outputFile);
				} else if (!singleFile) {
					currentAdapter.deselectAll();
					finishActionMode();
				}
				try {
                    if (useCurrentFolderCheck.isChecked()) {
                        refreshPending = true;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
			} finally {
                running = false;
                cancelled = true;
			}
		}

        /**
         * Reads the task fields rather than the passed values. progressValue 37 of progressMax 100
         * shows 37 as "name (37)%"; doneCount 2 of totalCount 5 shows 40 and "label (2/5)".
         */
        protected void updateProgressUi(Long... values) {
			super.onProgressUpdate(values);
			String first = "";
			String second = "";

			if (progressMax > 0) {
                double pos = progressValue;
                double max = progressMax;
                int percent = (int) (pos / max * 100);
				progressBar1.setProgress(percent);
				first = String.format("%s (%d)%%", currentName, percent);
			}
			progressInfoText1.setText(first);

			if (totalCount > 0) {
                double dnCnt = doneCount;
                double total = totalCount;
                int percent2 = (int) (dnCnt / total * 100);
				progressBar2.setProgress(percent2);
				second = String.format("%s (%d/%d)", totalLabel, doneCount,
						totalCount);
			}
			progressInfoText2.setText(second);
		}

		public void setItems(ArrayList items) {
			this.items = items;
		}
	};
	
	// Picks an opener from the type index of FileUtils2.getFileTypeByExtension, by exact value or
	// by the group in the high four bits. 96 and 97 are tested before the 96 group, so they reach
	// openTextFile while the rest of 96 to 111 reach openOfficeFile; no extension gives 0, which
	// falls to the chooser.
	public void openFile(File file) {
		String filename = file.getName().toLowerCase();
		int typeIdx = 0;
		int ext = filename.lastIndexOf('.');

		String extension = "";
		if (ext >= 0 && ext < filename.length() - 1)
		    extension = filename.substring(ext + 1);

		if (extension.length() > 0)
		    typeIdx = FileUtils2.getFileTypeByExtension(extension, filename);

		// open the file.
        if (typeIdx == 32) {
			FileIntentUtils.openFlashFile(context, file, true);
		} else if ((typeIdx & 0xf0) == 16) {
			FileIntentUtils.openImage(context, file, true);
		} else if ((typeIdx & 0xf0) == 48) {
			FileIntentUtils.openAudioFile(context, file, true);
		} else if ((typeIdx & 0xf0) == 64) {
			FileIntentUtils.openVideo(context, file, true);
		} else if (typeIdx == 96 || typeIdx == 97) {
			FileIntentUtils.openTextFile(context, file, true);
		} else if ((typeIdx & 0xf0) == 96) {
			FileIntentUtils.openOfficeFile(context, file, typeIdx, true);
		} else if (typeIdx == 33) {
			FileIntentUtils.openPdf(context, file, true);
		} else if (typeIdx == 35) {
            FileIntentUtils.openApkInstaller(context, file, false);
		} else if (typeIdx == 36) {
			FileIntentUtils.openFile(context, file, false);
		} else {
			FileIntentUtils.openWithChooser(context, file, false);
		}
	}

	// Sets the first adapter and the click handlers of both lists; navigateTo later replaces
	// fileListAdapter, so handlers read the field rather than capture an adapter.
	private void setupListViews() {
		fileListAdapter = new FileListAdapter("");
		currentAdapter = fileListAdapter;
		mainListView.setAdapter(fileListAdapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapterView, final View v, int position, long id) {
				backPressedOnce = false;
				if (fileListAdapter.getCount() > 0) {
					final ArchiveEntry entry = (ArchiveEntry) fileListAdapter.getItem(position);
					if (entry == null) {
						return;
					}
					// In action mode the click only toggles selection and stops here.
					boolean selMode = fileListAdapter.toggleSelection(entry);
					if (selMode)
						return;
					if (entry.directory) {
						if ("..".equals(entry.name)) {
							// The ".." row carries the parent path; other folder rows navigate by
							// their name, a full archive path with a trailing "/" such as
							// "docs/img/".
							navigateTo(entry.getParentPath());
						} else {
							navigateTo(entry.name);
						}
					} else {
                        String outputFolder;
                        if (useCurrentFolderCheck.isChecked())
                            outputFolder = currentUnzipDir.getAbsolutePath();
                        else
                            outputFolder = selectedUnzipDir.getAbsolutePath();

                        String extractFile = context.getString(R.string.extract_and_run);
                        String folder = String.format(context.getString(R.string.unzipped_folder_is), outputFolder);
                        String run = extractFile + "\n(" + folder + ")";

                        DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), run, new ResultCallback() {
                            public void onResult(Boolean result) {
                                if (result != null && result.booleanValue()) {
                                    if (extractTask != null) {
                                        extractTask.cancelExtraction();
                                        extractTask = null;
                                    }
                                    if (entry.encrypted && TextUtils.isEmpty(password)) {
                                        ArrayList items = new ArrayList();
                                        items.add(entry);
                                        // singleFile true makes finishExtract open the file after
                                        // a successful extraction.
                                        askPasswordAndExtract(items, true);
                                    } else {
                                        ArrayList items = new ArrayList();
                                        items.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setItems(items);
                                        extractTask.startTask(new Void[]{null});
                                    }
                                }
                            }

                            @Override
                            public void run(Object result) {
                                onResult((Boolean) result);
                            }
                        });
                    }
                }
            }
        });
		mainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView adapterView,	View v, int position, long id) {
				if (fileListAdapter != null) {
					ArchiveEntry entry = (ArchiveEntry) fileListAdapter.getItem(position);
					if (entry != null)
						fileListAdapter.toggleItem(entry);
				}
				return true;
			}
		});

		searchAdapter = new SearchAdapter();
		searchListView.setAdapter(searchAdapter);

		// Search results contain only files, since FilterTask skips folders, so a click either
		// toggles selection or offers extract-and-open.
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, final View v, int position, long id) {
				backPressedOnce = false;
				if (searchAdapter.getCount() > 0) {
					final ArchiveEntry entry = (ArchiveEntry) searchAdapter.getItem(position);
					if (entry == null) {
						return;
					}
					boolean selectMode = searchAdapter.toggleSelection(entry);
					if (selectMode)
						return;

                    String outputFolder;
                    if (useCurrentFolderCheck.isChecked())
                        outputFolder = currentUnzipDir.getAbsolutePath();
                    else
                        outputFolder = selectedUnzipDir.getAbsolutePath();

                    String extractFile = context.getString(R.string.extract_and_run);
                    String folder = String.format(context.getString(R.string.unzipped_folder_is), outputFolder);
                    String run = extractFile + "\n(" + folder + ")";

                    DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), run, new ResultCallback() {
                        public void onResult(Boolean result) {
                            if (result != null && result.booleanValue()) {
                                if (extractTask != null) {
                                    extractTask.cancelExtraction();
                                    extractTask = null;
                                }
                                if (entry.encrypted && TextUtils.isEmpty(password)) {
                                    ArrayList items = new ArrayList();
                                    items.add(entry);
                                    askPasswordAndExtract(items, true);
                                } else {
                                    ArrayList items = new ArrayList();
                                    items.add(entry);
                                    extractTask = new ExtractTask(true);
                                    extractTask.setItems(items);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }
                        }

                        @Override
                        public void run(Object result) {
                            onResult((Boolean) result);
                        }
                    });
                }
            }
        });
		searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView adapterView,	View v, int position, long id) {
				if (searchAdapter != null) {
					ArchiveEntry entry = (ArchiveEntry) searchAdapter.getItem(position);
					if (entry != null)
                        searchAdapter.toggleItem(entry);
				}
				return true;
			}
		});
	}

	// Prompts for the archive password; an empty answer clears it and only shows a toast,
	// otherwise the password is remembered and an ExtractTask starts for the given items.
	private void askPasswordAndExtract(final ArrayList items, final boolean singleFile) {
		String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		
		DialogHelper.showPasswordDialogWithOptions(context, context.getString(R.string.title_inputpassword),
                msg, "", "", true, new ResultCallback() {
			public void onPassword(String inputPW) {
				try {
					if (TextUtils.isEmpty(inputPW)) {
						password = "";
						Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = inputPW;
						extractTask = new ExtractTask(singleFile);
						extractTask.setItems(items);
						extractTask.startTask(new Void[] { null });
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

            @Override
            public void run(Object result) {
                onPassword((String) result);
            }
        });
	}

	// Rebuilds the breadcrumb bar from a path with a leading "/". Each crumb is a File of the path
	// accumulated so far; an empty token adds the root crumb only while none exists, and an empty
	// result gets the root, so "/" yields the single crumb "/".
	private void showPathBar(String path) {
		pathContainer.removeAllViews();

		final ArrayList folders = new ArrayList();
		if (path.length() > 0) {
			StringBuilder fullPath = new StringBuilder();
			StringTokenizer2 st = new StringTokenizer2(path, "/");

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (StringUtils.isNotEmpty(token)) {
					if (fullPath.length() > 0)
						folders.add(new File(fullPath + "/" + token));
					else
						folders.add(new File(token));
				} else {
					if(folders.size()==0)
						folders.add(new File("/"));
				}
				fullPath.append("/" + token);
			}
		}

		if (folders.size() == 0) {
			folders.add(new File("/"));
		}

		final LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < folders.size(); i++) {
			File folder = (File) folders.get(i);
			View addrItem = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrow = (ImageView) addrItem.findViewById(R.id.rightArrowIv);
			ImageView icon = (ImageView) addrItem.findViewById(R.id.iconIv);
			TextView tv = (TextView) addrItem.findViewById(R.id.nameTv);
			String foldername = folder.getName();
			if (TextUtils.isEmpty(foldername)) {
				foldername = folder.getPath();
			}
			tv.setText(foldername);
			icon.setVisibility(View.GONE);
			// The first crumb has no arrow before it and the last crumb, the current folder, gets
			// a distinct text color.
			if (i == 0) {
				rightArrow.setVisibility(View.GONE);
			}
			addrItem.setTag(folder);
			addrItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turns the crumb's File back into an archive path: the leading "/" is dropped
					// and a trailing "/" added, so "/docs/img" becomes "docs/img/" and the root
					// "/" becomes "".
					if (v.getTag() != null && v.getTag() instanceof File) {
						File dir = (File) v.getTag();
						String path = dir.getPath();
						if (path.startsWith("/"))
							path = path.substring(1);
						if (path.length() > 0 && !path.endsWith("/"))
							path = path + "/";
						navigateTo(path);
					}
				}
			});
			if (i == folders.size() - 1) {
				tv.setTextColor(0xff3c9b6f);
			}

            ViewUtil.setSelectableBackground(addrItem, getContext());
			pathContainer.addView(addrItem);
		}

		// The scroll is posted so it runs after the new crumbs are laid out, keeping the current
		// folder in view.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	// Resets the old adapter, which tells its LoadListTask to discard results, disables the select
	// buttons until the new load finishes, redraws the path bar and starts a LoadListTask on a
	// fresh adapter. The fresh adapter per call keeps a late older task from mixing rows into the
	// new listing.
	public void navigateTo(String where) {
		backPressedOnce = false;
		if (fileListAdapter != null) {
			fileListAdapter.reset(true);
		}
        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);
		try {
			showPathBar(!where.startsWith("/") ? "/" + where : where);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		FileListAdapter adapter = new FileListAdapter(where);
		fileListAdapter = adapter;
		currentAdapter = fileListAdapter; 
		mainListView.setAdapter(fileListAdapter);
		
		(new LoadListTask(mainListView, fileListAdapter)).startTask(new Void[] { null });
	}
	
	// The status bar height is read for the keyboard test, and any earlier registration is removed
	// first so the listener is never attached twice.
	private void attachLayoutListener() {
		try {
			statusBarHeight = DensityUtil.getStatusBarHeight(context);
			removeLayoutListener();
			decorView = getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	// Safe to call before attachLayoutListener, since nothing happens while decorView is still
	// null.
	private void removeLayoutListener() {
		if (decorView != null)
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}
}
