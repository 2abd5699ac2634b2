/*
 * Runs a two-pane folder comparison screen: two file lists share one selection model, so the user
 * can browse, select, copy, move, delete or drag files between the sides. A folder comparison runs
 * as a background task whose progress, status text, result and completion come back as messages to
 * a handler that updates the UI on the main thread. When one file is selected on each side, the
 * compare action opens a text diff screen instead. The screen switches between a browsing layout
 * and a full-screen result layout, and several synchronized methods share the activity's monitor
 * with the running-task state. Panel paths are saved to preferences whenever the screen pauses,
 * except when it closes through the exit path.
 */
package fc.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import callback.BiCallback;
import callback.ResultCallback;

import compareoptions.FilterOptions;
import compareoptions.FilterParams;
import compareoptions.ProgressReporter;

import app.delete.DeleteConfirmDialog;

import compare.folder.ComparisonListener;

import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyDialog;
import fc.dialogs.FCFileCopyMoveDialog;
import fc.dialogs.FCOkDialog;
import fc.filecomparator.CompareTask2;

import fileutil.FilePathUtil;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ToastUtil;

import app.filebrowser.ui.CompareListController;
import app.filebrowser.ui.CompareSelection;
import app.filebrowser.ui.FileListView;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPaths;

import actionitem.TutorialHelper;
import tutorial.TutorialDismissListener;

public class FolderCompare extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

	private final String tag = "FolderCompare";
	/**
	 * File name for the comparison data inside the temporary FolderCompare folder; onCreate
	 * deletes any copy left from an earlier session.
	 */
	private final String compareDataFileName = "compareData.txt";
	public FileListView leftPanel;
	public FileListView rightPanel;
	private CompareSelection compareModel;
	private UiHandler uiHandler;
	private CompareListController compareController;
    private CompareTask2 compareTask;
	/**
	 * True while the result layout is visible; the back key, the close action and the options menu
	 * all branch on it.
	 */
	public AtomicBoolean resultShown = new AtomicBoolean(false);
	/**
	 * Set at the start of startCompare and cleared only in hideProgress; while true, new compare
	 * requests are ignored and the back key asks to cancel.
	 */
	public AtomicBoolean compareRunning = new AtomicBoolean(false);
	/**
	 * Time of the back press that armed the two-second double-press exit in onBackPressed.
	 */
	private long lastBackPressTime;
    /**
     * Absolute path handed to every CompareTask2 as its data file.
     */
    private String compareDataPath;
	/**
	 * Display options, filled from result request 10; hidden files start enabled in onCreate.
	 */
	private FilterOptions viewOptions;
	/**
	 * Filter options, filled from result request 11; each new task receives this object when it is
	 * created.
	 */
	private FilterParams filterOptions;
	/**
	 * Created lazily on window focus and set back to null when dismissed, so it can be created
	 * again later.
	 */
	private TutorialHelper tutorialDialog;

	private Toolbar toolBar;
	private LinearLayout panels;
	private ViewGroup comparePanels;
	private TextView progressText;
	private View toolbarLineView;
	private ViewGroup toolbarLayout;
	private ImageView selectBtn;
	private ViewGroup compareBtnLayout;
	private ViewGroup selectBtnLayout;
	private ViewGroup deleteBtnLayout;
	private ViewGroup leftMoveBtnLayout;
	private ViewGroup leftCopyBtnLayout;
	private ViewGroup rightMoveBtnLayout;
	private ViewGroup rightCopyBtnLayout;
	private ImageView closeBtn;
	private ViewGroup selectMarkLayout;
	private ImageView selectAllBtn;
	private ImageView unSelectAllBtn;
	private ImageView helpBtn;

	/**
	 * Only the fade-in is started, on the help button: one second per run plus five repeats, about
	 * six seconds of blinking, and fill-after keeps the final alpha.
	 */
	private AlphaAnimation fadeInAnim;
	private AlphaAnimation fadeOutAnim;
	
	/**
	 * Keeps only a weak reference to the activity, so queued messages don't keep a closed screen
	 * reachable; messages that arrive after the activity is gone or finishing are dropped.
	 */
	static class UiHandler extends Handler {

		WeakReference activityRef;

		UiHandler(FolderCompare activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FolderCompare aThis = (FolderCompare) activityRef.get();
			if (aThis == null || aThis.isFinishing()) {
				return;
			}
			// Message codes: 1 switches to the result layout, 4 takes a percentage in arg1, 5
			// takes status text in obj, and 3 hides the progress panel and clears the running
			// flag.
			switch (msg.what) {
				case 1://result
					aThis.showResultView();
					break;
				case 4:
					int progress = msg.arg1;
					aThis.updateProgress(progress);
					break;
				case 5:
					String text = (String) msg.obj;
					aThis.progressText.setText(text);
					break;
				case 3://complete
					aThis.hideProgress();
					break;
			}
		}
	}

	/**
	 * The theme has to be set before super.onCreate and setContentView, or the layout inflates
	 * with the default theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewerSettings settings = ViewerSettings.getInstance();
        int darkTheme = settings.appTheme;
        if (darkTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        } else {
            setTheme(R.style.Theme_AppCompat_NoActionBar_Lunars);
        }
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fc_main_layout);
		// Has to run before the animation setup below, which uses the help button found here.
		initViews();
        this.viewOptions = new FilterOptions();
        this.viewOptions.setHidden(true);
        this.filterOptions = new FilterParams();

		uiHandler = new UiHandler(FolderCompare.this);

		compareModel = new CompareSelection();
		// The numbers 1 and 2 identify the left and right side; onPanelJobResult and the delete
		// path depend on 1 meaning left.
		leftPanel = new FileListView(FolderCompare.this, compareModel, 1);
		rightPanel = new FileListView(FolderCompare.this, compareModel, 2);
		compareModel.setHolders(leftPanel, rightPanel);
		// The left panel starts as the current holder, the one that delete and select-all act on.
		compareModel.selectSide(1);

		// The controller posts to the same handler that the compare task reports to.
		compareController = new CompareListController(FolderCompare.this, compareModel, uiHandler);
        setupStopButton();

        // Creates the working folder if needed, then removes any old data file so each session
        // starts without earlier results.
        File savedDataFilePath = new File(AppPaths.tempDeleteDir, "FolderCompare");
        if (!savedDataFilePath.exists()) {
            savedDataFilePath.mkdirs();
        }
        File f = new File(savedDataFilePath, compareDataFileName);
        compareDataPath = f.getAbsolutePath();
        if (f.exists()) {
            f.delete();
        }

        this.fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        this.fadeInAnim.setFillAfter(true);
        this.fadeInAnim.setDuration(1000);
        this.fadeInAnim.setRepeatCount(5);
        this.fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        this.fadeOutAnim.setFillAfter(true);
        this.fadeOutAnim.setDuration(1000);
        this.fadeOutAnim.setRepeatCount(5);
        this.helpBtn.startAnimation(fadeInAnim);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app's language again after a configuration change so strings follow the
		// chosen language.
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases both panel adapters and pauses any comparison still in progress before the
		// screen goes away.
		leftPanel.resetAdapter();
		rightPanel.resetAdapter();
		compareController.pauseCompare();
        helpBtn.clearAnimation();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // exiting is set only by exitOrCloseResult, so leaving through the menu close item skips
        // saving; finish() from the close button leaves it false, and those paths are still saved.
        if(!exiting) {
            savePreferences();
        }
    }

    private boolean exiting;

    /**
     * In the result layout this goes back to browsing; only from the browsing layout does it
     * finish the activity.
     */
    private void exitOrCloseResult() {
		if (resultShown.get()) {
			showOptionsView();
		} else {
			exiting = true;
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The up arrow appears only in the result layout; it stops any comparison and returns
			// to browsing.
			case android.R.id.home:
				stopCompare();
				showOptionsView();
				return true;
			case 1: // start compare
				// The same item works as a toggle: stop when a comparison is running, otherwise
				// start one or a diff.
				if (compareRunning.get()) {
					stopCompare();
				} else {
					startCompareOrDiff();
				}
				return true;
			case 6: // reload
				refreshPanels();
				return true;
			case 5: // close
				exitOrCloseResult();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves both option sets as they were.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 10:
				this.viewOptions.setOnlyEqual(data.getBooleanExtra("only_eq", false));
				this.viewOptions.setUnique(data.getBooleanExtra("unique", false));
				this.viewOptions.setCompared(data.getBooleanExtra("compared", false));
				this.viewOptions.setHidden(data.getBooleanExtra("hidden", false));
				break;
			case 11:
				// Missing extras come back as -1 for each range bound and as false for the flags;
				// the values take effect on the next comparison started.
				this.filterOptions.setSizeRange(data.getLongExtra("size_from", -1L), data.getLongExtra("size_to", -1L));
				this.filterOptions.setTimeRange(data.getLongExtra("time_from", -1L), data.getLongExtra("time_to", -1L));
				this.filterOptions.setNames(data.getStringArrayListExtra("names"));
				this.filterOptions.setUseFilter(data.getBooleanExtra("use_filter", false));
				break;
		}
	}

	final void refreshPanels() {
		leftPanel.reload();
		rightPanel.reload();
	}

	private void savePreferences() {
		// Both panels write into one editor, and apply() stores the two paths together.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		leftPanel.savePath(editor);
		rightPanel.savePath(editor);
		editor.apply();
	}

	private void updateProgress(int progress) {
		// Looks up the views on each call; a value of 42 shows a bar at 42 and the text "42%".
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setProgress(progress);
		TextView percentText = (TextView) findViewById(R.id.progress_percent);
		percentText.setText(progress + "%");
	}

	private void confirmCompare(String left, String right, Runnable whenOk) {
		String title = getString(R.string.notice);
		String message = getString(R.string.msg_do_you_want_compare_folders) + "\n";
		// The message ends with both paths, for example "( /sdcard/a <--> /sdcard/b )" on its own
		// line.
		message = message + "( " + left + " <--> " + right + " )";
		showConfirmDialog(title, message, whenOk);
	}

	/**
	 * whenOk runs only when the dialog reports Boolean true; false, null or a null whenOk does
	 * nothing.
	 */
	private void showConfirmDialog(String title, String message, final Runnable whenOk) {
		FCConfirmDialog.show(this, title, message, new ResultCallback() {

			@Override
			public void run(Object callbackData) {
				onResult((Boolean) callbackData);
			}

			public void onResult(Boolean result) {
				if (result != null && result) {
					if (whenOk != null) {
						whenOk.run();
					}
				}
			}
		});
	}

	/**
	 * Same contract as showConfirmDialog, used here for notices that usually pass a null action.
	 */
	private void showOkDialog(String title, String message, final Runnable whenOk) {
		FCOkDialog.show(this, title, message, new ResultCallback() {
			@Override
			public void run(Object callbackData) {
				onResult((Boolean) callbackData);
			}

			public void onResult(Boolean result) {
				if (result != null && result) {
					if (whenOk != null) {
						whenOk.run();
					}
				}
			}
		});
	}

	/**
	 * Side 1 means left and any other id means right; success reloads that panel from disk, while
	 * failure or null only refreshes its current list.
	 */
	final void onPanelJobResult(int id, Boolean result) {
		if (result != null && result) {
			if (id == 1) {
				leftPanel.reload();
			} else {
				rightPanel.reload();
			}
		} else {
			if (id == 1) {
				leftPanel.refresh();
			} else {
				rightPanel.refresh();
			}
		}
	}

	/**
	 * Exact string comparison of the displayed paths, so only identical spellings count as the
	 * same folder.
	 */
	private boolean isSamePath() {
		String leftPath = leftPanel.getDisplayPath();
		String rightPath = rightPanel.getDisplayPath();
		return leftPath.equals(rightPath);
	}

	/**
	 * Synchronized on the activity, the same monitor used by startCompare, stopCompare,
	 * hideProgress and showOptionsView.
	 */
	private synchronized void showResultView() {
		comparePanels.setVisibility(View.VISIBLE);
		panels.setVisibility(View.GONE);
		toolbarLineView.setVisibility(View.GONE);
		toolbarLayout.setVisibility(View.GONE);
		resultShown.set(true);
		// The up arrow enabled below sends android.R.id.home to onOptionsItemSelected, which leads
		// back to showOptionsView.
		setFullScreen(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setFullScreen(boolean fullscreen) {
		if (fullscreen) {
			// Each branch sets one flag and clears the other so the two window flags never both
			// stay set; requestLayout makes the change show at once.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        getWindow().getDecorView().requestLayout();
	}

	private void initViews() {
		toolBar = (Toolbar) findViewById(R.id.toolBar);
		toolBar.inflateMenu(R.menu.image_resize_menu);
		// The toolbar has to become the support action bar here, because showResultView and
		// showOptionsView later call getSupportActionBar().
		setSupportActionBar(toolBar);
		initGalaxyMenu();

		panels = (LinearLayout) findViewById(R.id.panels);
		comparePanels = (ViewGroup) findViewById(R.id.cmp_panels);
		progressText = (TextView) findViewById(R.id.progress_text);
		toolbarLineView = findViewById(R.id.toolbarLineView);
		toolbarLayout = (ViewGroup) findViewById(R.id.toolbarLayout);
		selectBtn = (ImageView) findViewById(R.id.selectBtn);
		compareBtnLayout = (ViewGroup) findViewById(R.id.compareBtnLayout);
		selectBtnLayout = (ViewGroup) findViewById(R.id.selectBtnLayout);
		deleteBtnLayout = (ViewGroup) findViewById(R.id.deleteBtnLayout);
		leftMoveBtnLayout = (ViewGroup) findViewById(R.id.leftMoveBtnLayout);
		leftCopyBtnLayout = (ViewGroup) findViewById(R.id.leftCopyBtnLayout);
		rightMoveBtnLayout = (ViewGroup) findViewById(R.id.rightMoveBtnLayout);
		rightCopyBtnLayout = (ViewGroup) findViewById(R.id.rightCopyBtnLayout);
		closeBtn = (ImageView) findViewById(R.id.closeBtn);
		selectMarkLayout = (ViewGroup) findViewById(R.id.selectMarkLayout);
		selectAllBtn = (ImageView) findViewById(R.id.selectAllBtn);
		unSelectAllBtn = (ImageView) findViewById(R.id.unSelectAllBtn);
		helpBtn = (ImageView) findViewById(R.id.helpBtn);

		// Every toolbar button goes through onClick, which tells them apart by view identity.
		compareBtnLayout.setOnClickListener(this);
		selectBtnLayout.setOnClickListener(this);
		deleteBtnLayout.setOnClickListener(this);
		leftMoveBtnLayout.setOnClickListener(this);
		leftCopyBtnLayout.setOnClickListener(this);
		rightMoveBtnLayout.setOnClickListener(this);
		rightCopyBtnLayout.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		unSelectAllBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);

		// The select-all row is hidden until select mode is turned on.
		selectMarkLayout.setVisibility(View.GONE);
		helpBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the right panel's selected items into the left panel's folder; copyToRight,
	 * moveToLeft and moveToRight follow the same steps with the side, dialog mode and job type
	 * changed.
	 */
	private void copyToLeft() {
		if (isSamePath()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}
		final ArrayList<CachedImage> selected = new ArrayList<>();
		ArrayList<CachedImage> list = rightPanel.getController().getItems();
		if (list != null) {
			for (CachedImage item : list) {
				if (item.selected) {
					selected.add(item);
				}
			}
		}
		// A directory may not be copied into its own subtree: with source /a/b and target /a/b/c
		// the target starts with "/a/b/" and is refused, while /a/bc is allowed because the
		// separator is part of the prefix.
		if (selected.size() > 0) {
			final String path = leftPanel.getDisplayPath();
			for (int i = 0; i < selected.size(); i++) {
				CachedImage item = selected.get(i);
				if (item.file.isDirectory()) {
					String targetPath = path;
					String sourcePath = FilePathUtil.getPath(item.file);
					if (targetPath.startsWith(sourcePath + File.separator)) {
						ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			// A second check on the destination against the whole selection; when it reports a
			// conflict the copy stops with the same notice.
			boolean flag = FilePathUtil.conflictsWith(new File(path), selected);
			if (flag) {
				ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}
			String title = getString(R.string.copy) + " ( <-- )";
			// Mode 1 marks a copy in the dialog; only a Boolean true answer starts the job.
			FCFileCopyDialog.show(this, title, 1, path, selected, new ResultCallback() {
				@Override
				public void run(Object data) {
					onResult((Boolean) data);
				}

				public void onResult(Boolean result) {
					if (result != null && result) {
						try {
							ArrayList<String> sourceFiles = new ArrayList<String>();
							// Rebuilds the list from items whose selected flag is still set after
							// the dialog; when none remain, the source panel is only refreshed and
							// no job starts.
							for (int i = 0; i < selected.size(); i++) {
								if (selected.get(i).selected) {
									sourceFiles.add(selected.get(i).absolutePath);
								}
							}
							if (sourceFiles.size() == 0) {
								rightPanel.refresh();
								return;
							}
							final ArrayList<String> paths = sourceFiles;
							// Job type 1 copies paths into the target path; when the job ends the
							// path list is cleared and both panels reload, whatever the result.
							CmdProgressDialog2.show(FolderCompare.this, 1, getString(R.string.copy_job), path, paths, new ResultCallback() {
								@Override
								public void run(Object callbackData) {
									onResult((Boolean) callbackData);
								}

								public void onResult(Boolean result) {
									paths.clear();
									refreshPanels();
								}
							});
						} catch (Exception e) {
							AppLog.logThrowable(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						// Any answer other than true refreshes the source panel so its list
						// matches the current state.
						rightPanel.refresh();
					}
				}
			});
		} else {
			ToastUtil.show(FolderCompare.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Mirror of copyToLeft: items from the left panel go into the right panel's folder, and the
	 * left panel refreshes on cancel or on an empty final list.
	 */
	private void copyToRight() {
		if (isSamePath()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}
		final ArrayList<CachedImage> selected = new ArrayList<>();
		ArrayList<CachedImage> list = leftPanel.getController().getItems();
		if (list != null) {
			for (CachedImage item : list) {
				if (item.selected) {
					selected.add(item);
				}
			}
		}
		if (selected.size() > 0) {
			final String path = rightPanel.getDisplayPath();
			for (int i = 0; i < selected.size(); i++) {
				CachedImage item = selected.get(i);
				if (item.file.isDirectory()) {
					String targetPath = path;
					String sourcePath = FilePathUtil.getPath(item.file);
					if (targetPath.startsWith(sourcePath + File.separator)) {
						ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			boolean flag = FilePathUtil.conflictsWith(new File(path), selected);
			if (flag) {
				ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}
			String title = getString(R.string.copy) + " ( --> )";
			FCFileCopyDialog.show(this, title, 1, path, selected, new ResultCallback() {
				@Override
				public void run(Object data) {
					onResult((Boolean) data);
				}

				public void onResult(Boolean result) {
					if (result != null && result) {
						try {
							ArrayList<String> sourceFiles = new ArrayList<String>();
							for (int i = 0; i < selected.size(); i++) {
								if (selected.get(i).selected) {
									sourceFiles.add(selected.get(i).absolutePath);
								}
							}
							if (sourceFiles.size() == 0) {
								leftPanel.refresh();
								return;
							}
							final ArrayList<String> paths = sourceFiles;
							CmdProgressDialog2.show(FolderCompare.this, 1, getString(R.string.copy_job), path, paths, new ResultCallback() {
								@Override
								public void run(Object callbackData) {
									onResult((Boolean) callbackData);
								}

								public void onResult(Boolean result) {
									paths.clear();
									refreshPanels();
								}
							});
						} catch (Exception e) {
							AppLog.logThrowable(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						leftPanel.refresh();
					}
				}
			});
		} else {
			ToastUtil.show(FolderCompare.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Deletes the selected items of whichever panel the shared model marks as current.
	 */
	private void deleteSelected() {
		ArrayList<String> selected = new ArrayList<>();
		FileListView holder = compareModel.getCurrentHolder();
		if (holder != null) {
			ArrayList<CachedImage> list = holder.getItems();
			if (list != null) {
				for (CachedImage item : list) {
					if (item.selected) {
						selected.add(item.absolutePath);
					}
				}
			}
		}
		// holder is used only in this branch, and a non-empty list implies a holder was found
		// above.
		if (selected.size() > 0) {
			final ArrayList<String> finalSelected = selected;
			final int viewId = holder.getSide();
			final FileListView finalHolder = holder;
			DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(this,
					new BiCallback<Boolean, Boolean>() {
						@Override
						public void onResult(Boolean confirmed, Boolean useTrash) {
							if (!confirmed) {
								return;
							}
							try {
								// Job type 3 needs no target path; the side id makes
								// onPanelJobResult reload or refresh the panel the files came
								// from.
								CmdProgressDialog2.show(FolderCompare.this, 3, getString(R.string.delete_job), null, finalSelected, new ResultCallback() {
									@Override
									public void run(Object callbackData) {
										onResult((Boolean) callbackData);
									}

									public void onResult(Boolean result) {
										finalSelected.clear();
										onPanelJobResult(viewId, result);
									}
								});
							} catch (Exception e) {
								AppLog.logThrowable(e);
								if (e.getMessage() != null) {
									ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
								}
								// If the job can't be started, the panel refreshes so its
								// selection display matches the files again.
								finalHolder.refresh();
							}
						}

						public void onCancel() {

						}
					}
			);
			deleteConfirmDialog.setFiles(selected);
			deleteConfirmDialog.showConfirmDialog();
		} else {
			ToastUtil.show(FolderCompare.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Moves the right panel's selection into the left folder, using mode 2 in the dialog and job
	 * type 2 in the progress dialog, with the same nesting and conflict checks as the copy paths.
	 */
	private void moveToLeft() {
		if (isSamePath()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}
		final ArrayList<CachedImage> selected = new ArrayList<>();
		ArrayList<CachedImage> list = rightPanel.getController().getItems();
		if (list != null) {
			for (CachedImage item : list) {
				if (item.selected) {
					selected.add(item);
				}
			}
		}
		if (selected.size() > 0) {
			final String path = leftPanel.getDisplayPath();
			for (int i = 0; i < selected.size(); i++) {
				CachedImage item = selected.get(i);
				if (item.file.isDirectory()) {
					String targetPath = path;
					String sourcePath = FilePathUtil.getPath(item.file);
					if (targetPath.startsWith(sourcePath + File.separator)) {
						ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			boolean flag = FilePathUtil.conflictsWith(new File(path), selected);
			if (flag) {
				ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}
			// The arrow in the title shows the direction: items go from right to left.
			String title = getString(R.string.move) + " ( <-- )";
			FCFileCopyDialog.show(this, title, 2, path, selected, new ResultCallback() {
				@Override
				public void run(Object data) {
					onResult((Boolean) data);
				}

				public void onResult(Boolean result) {
					if (result != null && result) {
						try {
							ArrayList<String> sourceFiles = new ArrayList<String>();
							for (int i = 0; i < selected.size(); i++) {
								if (selected.get(i).selected) {
									sourceFiles.add(selected.get(i).absolutePath);
								}
							}
							if (sourceFiles.size() == 0) {
								rightPanel.refresh();
								return;
							}
							final ArrayList<String> paths = sourceFiles;
							CmdProgressDialog2.show(FolderCompare.this, 2, getString(R.string.move_job), path, paths, new ResultCallback() {
								@Override
								public void run(Object callbackData) {
									onResult((Boolean) callbackData);
								}

								public void onResult(Boolean result) {
									paths.clear();
									refreshPanels();
								}
							});
						} catch (Exception e) {
							AppLog.logThrowable(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						rightPanel.refresh();
					}
				}
			});
		} else {
			ToastUtil.show(FolderCompare.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Moves the left panel's selection into the right folder, refreshing the left panel on cancel
	 * or an empty final list.
	 */
	private void moveToRight() {
		if (isSamePath()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}
		final ArrayList<CachedImage> selected = new ArrayList<>();
		ArrayList<CachedImage> list = leftPanel.getController().getItems();
		if (list != null) {
			for (CachedImage item : list) {
				if (item.selected) {
					selected.add(item);
				}
			}
		}
		if (selected.size() > 0) {
			final String path = rightPanel.getDisplayPath();
			for (int i = 0; i < selected.size(); i++) {
				CachedImage item = selected.get(i);
				if (item.file.isDirectory()) {
					String targetPath = path;
					String sourcePath = FilePathUtil.getPath(item.file);
					if (targetPath.startsWith(sourcePath + File.separator)) {
						ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			boolean flag = FilePathUtil.conflictsWith(new File(path), selected);
			if (flag) {
				ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}
			String title = getString(R.string.move) + " ( --> )";
			FCFileCopyDialog.show(this, title, 2, path, selected, new ResultCallback() {
				@Override
				public void run(Object callbackData) {
					onResult((Boolean) callbackData);
				}

				public void onResult(Boolean result) {
					if (result != null && result) {
						try {
							ArrayList<String> sourceFiles = new ArrayList<String>();
							for (int i = 0; i < selected.size(); i++) {
								if (selected.get(i).selected) {
									sourceFiles.add(selected.get(i).absolutePath);
								}
							}
							if (sourceFiles.size() == 0) {
								leftPanel.refresh();
								return;
							}
							final ArrayList<String> paths = sourceFiles;
							CmdProgressDialog2.show(FolderCompare.this, 2, getString(R.string.move_job), path, paths, new ResultCallback() {
								@Override
								public void run(Object callbackData) {
									onResult((Boolean) callbackData);
								}

								public void onResult(Boolean result) {
									paths.clear();
									refreshPanels();
								}
							});
						} catch (Exception e) {
							AppLog.logThrowable(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						leftPanel.refresh();
					}

				}
			});
		} else {
			ToastUtil.show(FolderCompare.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Returns 3 for a square display, the portrait request when it is taller than wide, and the
	 * landscape request otherwise.
	 */
	private int getScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation;
		// Width and height follow the current rotation, so the value requested during a comparison
		// keeps the device in the orientation it had when the comparison started.
		if (getOrient.getWidth() == getOrient.getHeight()) {
			orientation = 3;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	private void setupStopButton() {
		// The stop button on the progress panel ends the comparison directly, without a
		// confirmation.
		ImageButton button = (ImageButton) findViewById(R.id.progress_stop);
		button.setOnClickListener(new StopClickListener());
	}

	/**
	 * Reached from message 3 when a task finishes and from stopCompare; clearing the flag lets the
	 * compare button and the back key work normally again.
	 */
	public void hideProgress() {
		synchronized (this) {
			compareRunning.set(false);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.progress_panel);
			layout.setVisibility(View.GONE);
			compareRunning.set(false);
		}
	}

	private class StopClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			stopCompare();
		}
	}

	/**
	 * Handles items dropped onto a folder; monitorType is passed on so the panel that received the
	 * drop reloads or refreshes when the job ends.
	 */
	public void onDropFiles(ArrayList<CachedImage> list, File target, final int monitorType) {
		// Nothing happens for an empty list or a target that isn't an existing directory.
		if (!(list.size() > 0 && target.exists() && target.isDirectory())) {
			return;
		}
		String destPath = FilePathUtil.getPath(target);
		for (int i = 0; i < list.size(); i++) {
			CachedImage item = list.get(i);
			// Only the first item's parent is checked; dropping into the folder it already lives
			// in is refused.
			if (i == 0) {
				String targetPath = FilePathUtil.getPath(item.file.getParentFile());
				if (targetPath.equals(destPath)) {
					ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}

			if (item.file.isDirectory()) {
				String sourcePath = FilePathUtil.getPath(item.file);
				// A directory can't be dropped onto itself or into its subtree: with source /x/y,
				// the targets /x/y and /x/y/z are refused.
				if (destPath.equals(sourcePath) || destPath.startsWith(sourcePath + File.separator)) {
					ToastUtil.show(FolderCompare.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
		}
		String title = getString(R.string.drag_drop_job);
		// The dialog lets the user choose copy or move and reports a Boolean result when the job
		// ends.
		FCFileCopyMoveDialog.show(
				FolderCompare.this,
				title,
				destPath,
				list,
				new ResultCallback() {
					@Override
					public void run(Object o) {
						Boolean result = (Boolean) o;
						onPanelJobResult(monitorType, result);
					}
				}
		);
	}

	/**
	 * The flag is raised first, so a compare request that arrives while this method runs is
	 * ignored by startCompareOrDiff.
	 */
	public void startCompare(String pathLeft, String pathRight, int depth, int mode) {
		synchronized (this) {
			compareRunning.set(true);
			// Any earlier task is stopped before it is replaced, so only one task reports to the
			// handler at a time.
			if (compareTask != null) {
				compareTask.stopTask();
			}
			// A negative depth marks a top-level comparison, and only then does the controller
			// store the two root paths.
			if (depth < 0) {
				compareController.setRootPaths(pathLeft, pathRight);
			}
			compareTask = new CompareTask2(compareController, uiHandler,
					viewOptions,filterOptions, compareDataPath,
					pathLeft, pathRight, depth, mode);
			// When the task finishes, the controller's compare state is cleared and message 3
			// hides the progress panel on the main thread.
			compareTask.addFinishListener(new ComparisonListener() {
				@Override
				public void onComparisonFinished() {
					if (compareController != null) {
						compareController.clearCompare();
					}
					if (uiHandler != null) {
						Message msg = uiHandler.obtainMessage(3, 1, 0);
						uiHandler.sendMessage(msg);
					}
				}
			});
			// Progress updates reach the UI through the same handler, as messages 4 and 5.
			compareTask.addProgressListener(new ProgressReporter(uiHandler));
			compareController.startCompare(compareTask);
			progressText.setText(getString(R.string.cmp_start));
			// The panel resets to 0% and appears before the task starts, so leftover progress from
			// a previous run never shows.
			updateProgress(0);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.progress_panel);
			layout.setVisibility(View.VISIBLE);
			setRequestedOrientation(getScreenOrientation());
			setFullScreen(true);
			// The task starts last, after listeners, layout, orientation and full screen are in
			// place.
			compareTask.startTask(new Integer[]{0});
		}
	}

	/**
	 * Chooses between a text diff and a folder comparison; ignored while a comparison is running.
	 */
	public void startCompareOrDiff() {
		if (compareRunning.get()) {
			return;
		}
		CachedImage leftFlagged = null;
		CachedImage rightFlagged = null;
		ArrayList<CachedImage> leftItems = leftPanel.getController().getItems();
		ArrayList<CachedImage> rightItems = rightPanel.getController().getItems();
		// Takes the first selected item in each panel, in list order; a null list on either side
		// skips the search.
		if (leftItems != null && rightItems != null) {
			CachedImage leftFirst = null;
			for (CachedImage item : leftItems) {
				if (item.selected) {
					leftFirst = item;
					break;
				}
			}
			CachedImage rightFirst = null;
			for (CachedImage item : rightItems) {
				if (item.selected) {
					rightFirst = item;
					break;
				}
			}
			leftFlagged = leftFirst;
			rightFlagged = rightFirst;
		}
		if (leftFlagged != null && rightFlagged != null) {
			// Only a file selected on each side opens the diff screen; a folder on either side, or
			// a selection on one side only, falls through to comparing the current folders.
			if (leftFlagged.file.isFile() && rightFlagged.file.isFile()) {
                final String leftAbs = leftFlagged.file.getAbsolutePath();
                final String rightAbs = rightFlagged.file.getAbsolutePath();
				confirmCompare(leftAbs, rightAbs, new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(FolderCompare.this, TextFileDiffAct.class);
						intent.putExtra("left_path", leftAbs);
						intent.putExtra("right_path", rightAbs);
						startActivity(intent);
					}
				});
				return;
			}
		}
        // A folder comparison always uses the panels' current folders at depth -1, which sets the
        // root paths in startCompare.
        final String leftAbs = leftPanel.getCurrentAbsolutePath();
        final String rightAbs = rightPanel.getCurrentAbsolutePath();
        confirmCompare(leftAbs, rightAbs, new Runnable() {
            @Override
            public void run() {
                startCompare(leftAbs, rightAbs, -1, 1);
            }
        });
	}

	/**
	 * Does nothing when no task exists; otherwise stops the task, drops it, hides the progress
	 * panel and resets the controller.
	 */
	public void stopCompare() {
		synchronized (this) {
			if (compareTask != null) {
				progressText.setText(getString(R.string.cmp_stop));
				compareTask.stopTask();
				compareTask = null;
				hideProgress();
				compareController.reset();
			}
		}
	}

	public void confirmCancelCompare() {
		final String title = getString(R.string.notice);
		final String message = getString(R.string.msg_cancel_for_comparing);
		// The comparison stops only if the user confirms.
		showConfirmDialog(title, message, new Runnable() {
			@Override
			public void run() {
				stopCompare();
			}
		});
	}

	/**
	 * Asks the controller to stop comparing, restores the browsing layout and the toolbar, and
	 * leaves full screen.
	 */
	public synchronized void showOptionsView() {
		compareController.stopCompare();
		comparePanels.setVisibility(View.GONE);
		panels.setVisibility(View.VISIBLE);
		toolbarLineView.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.VISIBLE);
		resultShown.set(false);
		setFullScreen(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	public FolderCompareWrapperAct getWrapperActivity() {
		// Walks up the chain of parent activities and returns the first wrapper found, or null
		// when this screen has no such host.
		Activity activity = getParent();
		while (activity != null) {
			if (activity instanceof FolderCompareWrapperAct) {
				return (FolderCompareWrapperAct) activity;
			}
			activity = activity.getParent();
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// While a comparison runs and a panel is current, back only asks whether to cancel;
		// without a current panel it falls through to the exit logic.
		if (compareRunning.get()) {
			if (compareModel.getCurrentHolder() != null) {
				confirmCancelCompare();
				return;
			}
		} else if (resultShown.get()) {
			showOptionsView();
			return;
		} else {
			FileListView holder = compareModel.getCurrentHolder();
			if (holder != null) {
				// From the browsing layout, back first moves the current panel up one folder; exit
				// is considered only when it can't go higher.
				if (holder.navigateUp())
					return;
			}
		}
		// Two presses within 2000 ms exit: a press at t=0 arms the flag, shows a toast and records
		// the time; a press at t=1500 finds 0+2000 > 1500 and calls super; a press at t=2500
		// re-arms instead.
		if (compareModel.isActive() && lastBackPressTime + 2000 > System.currentTimeMillis()) {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				AppLog.logThrowable(e);
				finish();
			}
		} else {
			compareModel.setActive(false);
		}
		// Re-arms the exit and restarts the two-second window whenever the flag was cleared above.
		if (!compareModel.isActive()) {
			compareModel.setActive(true);
			int resId = R.string.msg_pressed_backkey_close_wnd;
			ToastUtil.showResource(FolderCompare.this, resId, Toast.LENGTH_SHORT);
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onClick(View view) {
		if (selectBtnLayout == view) {
			// The left panel's mode decides the new state, and both panels are set to it so they
			// stay in step.
			boolean selectMode = !leftPanel.isSelectMode();
			leftPanel.setSelectMode(selectMode);
			rightPanel.setSelectMode(selectMode);
			if (selectMode) {
				selectMarkLayout.setVisibility(View.VISIBLE);
				helpBtn.setVisibility(View.GONE);
				// Entering select mode hides the help button and stops its blinking.
				helpBtn.clearAnimation();
				selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2_sel2);
			} else {
				selectMarkLayout.setVisibility(View.GONE);
				helpBtn.setVisibility(View.VISIBLE);
				selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2);
			}
		} else {
			if (compareBtnLayout == view) {
				// Ignored while a comparison runs; the menu item, in contrast, stops the running
				// comparison.
				if (!compareRunning.get()) {
					startCompareOrDiff();
				}
			} else {
				if (closeBtn == view) {
					// Closes without setting exiting, so onPause still saves the panel paths.
					finish();
				} else {
					if (selectAllBtn == view) {
						// Select-all and deselect-all act only on the current panel.
						compareModel.getCurrentHolder().selectAll(this);
					} else {
						if (unSelectAllBtn == view) {
							compareModel.getCurrentHolder().deselectAll(this);
						} else {
							if (helpBtn == view) {
                                helpBtn.clearAnimation();
                                // Stopping the animation and setting alpha to 1 leaves the help
                                // button fully visible, even though the fade kept its last alpha.
                                helpBtn.setAlpha(1f);
								Intent intent = new Intent(this, FolderCompareTutorialAct.class);
								startActivity(intent);
							} else {
								if (deleteBtnLayout == view) {
									deleteSelected();
								} else {
									if (leftMoveBtnLayout == view) {
										// Buttons on the left side send the left panel's selection
										// to the right; buttons on the right side send the right
										// panel's selection to the left.
										moveToRight();
									} else {
										if (leftCopyBtnLayout == view) {
											copyToRight();
										} else {
											if (rightMoveBtnLayout == view) {
												moveToLeft();
											} else {
												if (rightCopyBtnLayout == view) {
													copyToLeft();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only gaining focus can show the tutorial; losing focus does nothing.
		if (!hasFocus) {
			return;
		}
		int type = 3;
		boolean status = TutorialHelper.shouldShow(this, type);
		if (status) {
			// One helper is reused while it exists; its dismiss listener releases it and clears
			// the field, so a later focus gain creates a new one if the tutorial should still be
			// shown.
			if (tutorialDialog == null) {
				tutorialDialog = new TutorialHelper(this, type);
				tutorialDialog.setDismissListener(new TutorialDismissListener() {
					@Override
					public void onDismiss() {
						tutorialDialog.release();
						tutorialDialog = null;
					}
				});
			}
			if (!tutorialDialog.isShowing()) {
				// Shown only when not already visible, anchored to the browsing panels.
				tutorialDialog.show(panels);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt on every prepare, so it follows the current layout; ids 6 and 5
		// match the cases in onOptionsItemSelected.
		menu.clear();
		// Refresh appears only in the browsing layout; close is always present.
		if (!resultShown.get()) {
			menu.add(0, 6, 0, getString(R.string.menu_item_refresh)).setIcon(R.drawable.fc_start);
		}
		menu.add(0, 5, 0, R.string.menu_item_close).setIcon(R.drawable.fc_exit);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API level O the request is skipped entirely; on other levels an exception from the
		// framework is logged and the current orientation stays.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			try {
				super.setRequestedOrientation(requestedOrientation);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

}
