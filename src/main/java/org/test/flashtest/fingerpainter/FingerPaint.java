/*
 * Runs a finger-painting screen: a drawing view over a background view, a toolbar, a color strip,
 * a slide-out list of recent brushes, and one seek bar that edits either size or opacity. The
 * launching intent must carry three file names (preferences, work image, background image), or the
 * activity finishes at once. Tool choices all pass through applyToolAction, which sends brush ids
 * to applyBrush and shape ids to applyShape. Both write the shared penSettings and post message 0,
 * so MainHandler refreshes the labels and toolbar icons. SettingsTask reads settings and images on
 * start and writes them on exit, while LoadDataTask, SaveImageTask and the camera, gallery and
 * crop results do their work off the UI thread and report back through callbacks.
 */
package org.test.flashtest.fingerpainter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import media.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import actionitem.TutorialHelper;
import tutorial.TutorialDismissListener;

import callback.ResultCallback;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.fingerpainter.control.SlideHolder;
import org.test.flashtest.fingerpainter.dialog.SelectBrushView;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.ImageIntents;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.StringUtils;

import draw.DrawHistory;

import app.paint2.ItemInfo;
import app.paint2.LayerConfig;
import app.paint2.ShadowEffect;
import app.paint2.TextStyle;
import app.paint2.ValueHolder;

import app.graphics.items.PathItem;

import app.paint.PaintFactory;
import app.tordeza.BackgroundPickerDialog;
import app.tordeza.BrushSelectDialog;
import app.tordeza.RotatePreviewDialog;
import app.tordeza.TextInputDialog;
import yuku.ambilwarna.AmbilWarnaDialog;
import app.dialog.DialogHelper;
import app.bitmapcache.ViewerSettings;
import app.settings.AppPaths;
import loader.AppLoader;

public class FingerPaint extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

	/**
	 * Click handler shared by every color cell. It hides the marker on the cell selected before,
	 * shows the marker on the tapped cell, then either opens the color picker (tag 0) or applies
	 * colorList entry tag minus one. For example, tag 3 applies colorList.get(2), the third
	 * palette entry.
	 */
	class ColorClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// selectedColorTag is null until the first tap. Clearing the old marker before showing
			// the new one leaves only the tapped cell marked.
			if (selectedColorTag != null) {
				View tmpV = colorScrollContent.findViewWithTag(selectedColorTag);
				if (tmpV != null) {
					View selView = tmpV.findViewById(R.id.selectCell);
					if (selView != null) {
						selView.setVisibility(View.INVISIBLE);
					}
				}
			}
			Object colorTag = v.getTag();
			// Only Integer tags are handled; each cell's tag is the index it was given in
			// addColorCellView.
			if (colorTag != null && colorTag instanceof Integer) {
				View selView = colorScrollContent.findViewWithTag(colorTag);
				if (selView != null) {
					selView = selView.findViewById(R.id.selectCell);
					if (selView != null) {
						selView.setVisibility(View.VISIBLE);
						selectedColorTag = colorTag;
						int pos = (Integer) colorTag;
						if (pos == 0) {
							// the first cell opens the color picker
							selectTool(9);
						} else {
							// Tags are shifted by one because cell 0 is the picker button. The
							// bounds check ignores any tag past the end of the palette.
							pos -= 1;
							if (pos < colorList.size()) {
								setPenColor(colorList.get(pos).value);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Recent-brush list shown in the slide-out panel, newest first and capped at maxHistory
	 * entries. Each row draws its brush's paint through SelectBrushView, and a row click
	 * re-applies that brush.
	 */
	public class HistoryAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;
		private Vector<TextStyle> items = new Vector<TextStyle>();
		/**
		 * Set by addHistoryItem. getCount clears it and notifies observers once more.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);
		final int maxHistory = 10;

		public HistoryAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Inserts at the head and drops the tail once the list passes ten, so an 11th insert
		 * removes the entry now at index 10. Observers must be notified on the UI thread. A call
		 * from another thread posts the notification through runOnUiThread, and the post is
		 * skipped if the activity is finishing by then.
		 */
		public void addHistoryItem(TextStyle item) {
			synchronized (this) {
				items.add(0, item);
				if (items.size() > maxHistory) {
					items.remove(items.size() - 1);
				}
				setDirty(true);

				if (Looper.getMainLooper() == Looper.myLooper()) {
					notifyDataSetChanged();
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isFinishing()) {
								notifyDataSetChanged();
							}
						}
					});

				}
			}
		}

		public void setDirty(boolean value) {
			dirty.set(value);
		}

		@Override
		public int getCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return items.size();

		}

		/**
		 * Returns null for a position outside the list instead of throwing. getView and the
		 * history click listener both read items through this method.
		 */
		@Override
		public Object getItem(int pos) {
			Object item = null;
			if (pos >= 0 && pos < items.size()) {
				item = items.get(pos);
			}
			return item;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses convertView when one is given. A row whose item is null is returned unfilled, and
		 * the bottom-line marker is hidden on every filled row of this list.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewGroup gridItem = null;
			if (convertView == null) {
				gridItem = (ViewGroup) layoutInflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
			} else {
				gridItem = (ViewGroup) convertView;
			}
			TextStyle item = (TextStyle) getItem(pos);
			if (item != null) {
				TextView tv = (TextView) gridItem.findViewById(R.id.paintTitle);
				SelectBrushView selectBrushView = (SelectBrushView) gridItem.findViewById(R.id.paintView);
				View pidx = gridItem.findViewById(R.id.paintBottomLine);
				tv.setText(item.name);
				selectBrushView.setBrush(item);
				pidx.setVisibility(View.INVISIBLE);
			}
			return gridItem;
		}
	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a closed screen
	 * alive. It is created in onCreate with no looper argument, so it runs on the main thread.
	 * Senders remove any pending message 0 before sending a new one, so a burst of changes ends in
	 * a single label refresh.
	 */
	static class MainHandler extends Handler {
		WeakReference activityRef;

		MainHandler(FingerPaint activity) {
			activityRef = new WeakReference<FingerPaint>(activity);

		}

		/**
		 * Acts only on what 0, and only while the activity still exists and is not finishing. Any
		 * exception from the refresh is logged rather than thrown.
		 */
		@Override
		public void handleMessage(Message msg) {
			FingerPaint mainActivity = (FingerPaint) activityRef.get();
			if (mainActivity != null && !mainActivity.isFinishing()) {
				try {
					int wh = msg.what;
					if (wh == 0) {
						mainActivity.refreshToolLabels();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	/**
	 * READ restores settings and images on start. SAVE_ALL writes the settings, the background
	 * path and the work bitmap. SAVE_ONLY_SETTING writes the settings alone. After either save
	 * mode completes, the activity is finished in onPostExecute.
	 */
	enum SaveMode {
		READ, SAVE_ALL, SAVE_ONLY_SETTING
	}

	/**
	 * Moves the screen's state to and from the SharedPreferences file named by prefFilename, under
	 * a progress dialog. In READ mode it also restores the work image and the background image and
	 * re-applies the saved pen color and tool.
	 */
	class SettingsTask extends CommonTask<Void, Void, Void> {

		WeakReference activityRef;

		SaveMode saveMode;

		/**
		 * READ mode results carried from doInBackground to onPostExecute, which sets the image
		 * background again on the UI thread.
		 */
		private int bgColorMode;

		private String bgImagePath = "";

		private String workImagePath = "";

		ProgressDialog progDlg;

		/**
		 * Set by stopTask and checked at each stage, together with isCancelled, so a stopped task
		 * skips its remaining work and its result handling.
		 */
		boolean isStopped = false;

		public SettingsTask(FingerPaint activity, SaveMode fileSaveMode) {
			activityRef = new WeakReference<FingerPaint>(activity);
			saveMode = fileSaveMode;
		}

		/**
		 * The dialog is shown only while the activity is alive. It is dismissed in onPostExecute
		 * whether or not the task was stopped.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isStopped && !isCancelled()) {
				if (activityRef.get() != null && !((FingerPaint) activityRef.get()).isFinishing()) {
					String msg = getString(R.string.msg_wait_a_moment);
					progDlg = ProgressDialogs.showProgressDialogOptions((Context) activityRef.get(), "", msg, true, true);
				}
			}
		}

		/**
		 * Safe to call more than once; only the first call sets the flag and cancels.
		 */
		public void stopTask() {
			if (!this.isStopped) {
				this.isStopped = true;
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isStopped && !isCancelled()) {
				// Both save modes write the same settings keys. Only SAVE_ALL adds the background
				// path and the work bitmap.
				if (saveMode == SaveMode.SAVE_ALL || saveMode == SaveMode.SAVE_ONLY_SETTING) {
					try {
						SharedPreferences pref = getSharedPreferences(prefFilename, MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();

						// BackView
						edit.putInt("BK_COLOR_MODE", backView.colorMode);

						// backColor
						edit.putInt("BK_COLOR", backgroundColor);

						// font
						edit.putString("FONT_FILEPATH", penSettings.fontPath);
						edit.putString("FONT_PREVIEWTEXT", previewText);
						edit.putBoolean("FONT_FREE_STYLE", penSettings.directDrawing);
						edit.putInt("FONT_COLOR", penSettings.color);
						edit.putInt("FONT_SIZE", penSettings.penWidth);

						// paint
						edit.putInt("ERASE_SIZE", penSettings.eraserWidth);

						// The work bitmap is saved as PNG (isJpeg false) to workFilename in the
						// paint directory. WOK_FILE and RESULT_OK are set only when compression
						// succeeds. saveBitmapToFile recycles paintView.mainBitmap, so this path
						// may run only right before the activity finishes, as onPostExecute does.
						if (saveMode == SaveMode.SAVE_ALL) {
							// backImage
							edit.putString("BK_IMG_PATH", backView.backPath);

							File dir = FingerPaintListActivity.getPaintDir();
							if (!dir.exists()) {
								dir.mkdirs();
							}
							String fname = workFilename;
							File file = new File(dir, fname);
							if (saveBitmapToFile(FingerPaint.this, file, paintView.mainBitmap, false)) {
								edit.putString("WOK_FILE", file.getAbsolutePath());
								FingerPaint.this.setResult(RESULT_OK);
							}
						}
						// Settings are still stored when the bitmap save returns false. They are
						// lost only if an exception or OutOfMemoryError skips this line.
						edit.apply();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					} catch (OutOfMemoryError e) {
						AppLog.logThrowable(e);
					}
				} else {
					// Each getter falls back to the value already in the field, so a missing key
					// keeps the default set by initDefaultPaint.
					SharedPreferences pref = getSharedPreferences(prefFilename, MODE_PRIVATE);

					// back image
					bgColorMode = pref.getInt("BK_COLOR_MODE", 0);
					bgImagePath = pref.getString("BK_IMG_PATH", "");

					// backColor
					backgroundColor = pref.getInt("BK_COLOR", backgroundColor);

					// font
					penSettings.fontPath = pref.getString("FONT_FILEPATH", penSettings.fontPath);
					previewText = pref.getString("FONT_PREVIEWTEXT", previewText);
					penSettings.directDrawing = pref.getBoolean("FONT_FREE_STYLE", penSettings.directDrawing);
					penSettings.color = pref.getInt("FONT_COLOR", penSettings.color);
					penSettings.penWidth = pref.getInt("FONT_SIZE", penSettings.penWidth);

					// paint
					penSettings.eraserWidth = pref.getInt("ERASE_SIZE", penSettings.eraserWidth);
					workImagePath = pref.getString("WOK_FILE", "");
					// When no work file was stored, workFilename in the paint directory is used if
					// that file exists. The background image below gets the same fallback, using
					// backImgFilename in the background image directory.
					if (TextUtils.isEmpty(workImagePath) && StringUtils.isNotEmpty(workFilename)) {
						File workFile = new File(FingerPaintListActivity.getPaintDir(), workFilename);
						if (workFile.exists()) {
							workImagePath = workFile.getAbsolutePath();
						}
					}
					if (TextUtils.isEmpty(bgImagePath) && StringUtils.isNotEmpty(backImgFilename)) {
						File bgFile = new File(FingerPaintListActivity.getBackImageDir(), backImgFilename);
						if (bgFile.exists()) {
							bgImagePath = bgFile.getAbsolutePath();
						}
					}
					if (StringUtils.isNotEmpty(workImagePath)) {
						if (paintView != null) {
							paintView.setBeforeWorkImg(workImagePath);
						}
					}
					// mode 2 is a background image
					if (bgColorMode == 2) {
						if (StringUtils.isNotEmpty(bgImagePath)) {
							if (backView != null) {
								backView.setBackground(bgColorMode, bgImagePath);
								// A restored image background resets backgroundColor to fully
								// transparent.
								backgroundColor = 0x00000000;
							}
						}
					}
					// Reapply the restored color and tool without recording history. Offset 16
					// means freehand, so the brush kept in brushId is used instead of a shape.
					if (!isFinishing()) {
						setPenColor(penSettings.color);
						if (penSettings.shapeId == 16) {
							applyToolAction(penSettings.brushId, false);
						} else {
							applyToolAction(penSettings.shapeId, false);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Dismissed before the stop check, so a cancelled task does not leave its dialog on
			// screen.
			if (progDlg != null) {
				progDlg.dismiss();
			}

			if (!isStopped && !isCancelled()) {

				// After either save the activity finishes. In READ mode the image background is
				// applied again here, on the UI thread, with the values read in the background
				// step.
				if (saveMode == SaveMode.SAVE_ALL || saveMode == SaveMode.SAVE_ONLY_SETTING) {
					if (activityRef.get() != null && !((FingerPaint) activityRef.get()).isFinishing()) {
						((FingerPaint) activityRef.get()).finish();
					}
				} else {
					if (backView != null && bgColorMode == 2 && StringUtils.isNotEmpty(bgImagePath)) {
						if (backView != null) {
							backView.setBackground(bgColorMode, bgImagePath);
						}
					}
				}
			}
		}

	}

	/**
	 * Loads a data map through AppLoader.load off the UI thread under a progress dialog, then
	 * passes it to the callback. After that one call, the callback, the map and the activity
	 * reference are cleared, so the task keeps nothing alive.
	 */
	class LoadDataTask extends CommonTask<Void, Void, Void> {

		WeakReference activityRef;

		ResultCallback callback;

		HashMap dataMap;

		ProgressDialog progDlg;

		boolean isStopped = false;

		public LoadDataTask(FingerPaint activity, ResultCallback callback) {
			activityRef = new WeakReference<FingerPaint>(activity);
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isStopped && !isCancelled()) {
				if (activityRef.get() != null && !((FingerPaint) activityRef.get()).isFinishing()) {
					String msg = getString(R.string.msg_wait_a_moment);
					progDlg = ProgressDialogs.showProgressDialogOptions((Context) activityRef.get(), "", msg, true, true);
				}
			}
		}

		public void stopTask() {
			if (!this.isStopped) {
				this.isStopped = true;
				this.cancel(false);
			}
		}

		/**
		 * A task stopped before it runs leaves dataMap null.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!isStopped && !isCancelled()) {
				dataMap = AppLoader.load();
			}
			return null;
		}

		/**
		 * A stopped or cancelled task never invokes its callback, so a replaced task's dialog
		 * never opens.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progDlg != null) {
				progDlg.dismiss();
			}

			if (!isStopped && !isCancelled()) {
				callback.run(dataMap);
				callback = null;
				dataMap = null;
				activityRef.clear();
			}
		}

	}

	/**
	 * Exports the drawing to imgFile through paintView.saveImage, which also receives backView.
	 * When autoSaveToGallery is on, it registers the file in MediaStore. On success it offers a
	 * three-button dialog: share the file, cancel, or open it with a viewer.
	 */
	class SaveImageTask extends CommonTask<Void, Void, Void> {

		WeakReference activityRef;

		ProgressDialog progDlg;

		boolean isStopped = false;

		File imgFile;

		boolean sendStart = false;

		boolean isSaved = false;

		public SaveImageTask(FingerPaint activity, File saveFile, boolean sendStart) {
			activityRef = new WeakReference<FingerPaint>(activity);
			this.imgFile = saveFile;
			this.sendStart = sendStart;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isStopped && !isCancelled()) {
				if (activityRef.get() != null && !((FingerPaint) activityRef.get()).isFinishing()) {
					String msg = getString(R.string.msg_wait_a_moment);
					progDlg = ProgressDialogs.showProgressDialogOptions((Context) activityRef.get(), "", msg, true, true);
				}
			}
		}

		public void stopTask() {
			if (!this.isStopped) {
				this.isStopped = true;
				this.cancel(false);
			}
		}

		/**
		 * isSaved turns true only when saveImage reports success. Exceptions and OutOfMemoryError
		 * are logged and leave isSaved false, so no dialog follows.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!isStopped && !isCancelled()) {
				try {
					if (paintView.saveImage(imgFile, sendStart, backView)) {
						if (autoSaveToGallery) {
							insertImageIntoMediaStore(getContentResolver(), imgFile.getName(), imgFile, System.currentTimeMillis(), false, 0);
						}
						isSaved = true;
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} catch (OutOfMemoryError e) {
					AppLog.logThrowable(e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progDlg != null) {
				progDlg.dismiss();
			}

			if (!isStopped && !isCancelled() && isSaved) {
				String title = getString(R.string.menu_item_send);
				String msg = String.format(getString(R.string.msg_do_want_to_send_file), imgFile.getAbsolutePath());
				String yesBtnTxt = getString(R.string.menu_item_send);
				String noBtnTxt = getString(R.string.open);

				// Each button action checks the stop flags again, because the dialog can outlive
				// the task's activity.
				DialogHelper.showThreeButtonDialog(FingerPaint.this, title, msg, yesBtnTxt, new Runnable() {

					@Override
					public void run() {
						if (!isStopped && !isCancelled()) {
							ArrayList<File> files = new ArrayList<File>();
							files.add(imgFile);
							FileIntentUtils.shareFiles(FingerPaint.this, files, "");
						}
					}
				}, getString(R.string.cancel), new Runnable() {

					@Override
					public void run() {
					}
				}, noBtnTxt, new Runnable() {

					@Override
					public void run() {
						if (!isStopped && !isCancelled()) {
							openFileWith(imgFile);
						}
					}
				});
			}
		}

	}

	private static final String TAG = FingerPaint.class.getSimpleName();

	private static void logError(Throwable throwable) {
		AppLog.logThrowable(throwable);
	}

	/**
	 * Request codes; onActivityResult compares the literals 1 (camera), 2 (gallery) and 3 (crop)
	 * directly.
	 */
	final int requestCamera = 1;

	final int requestGallery = 2;

	/**
	 * The camera writes to this fixed name in the background image directory. Request 1 in
	 * onActivityResult reads the photo back from the same place.
	 */
	private final String tempCameraFileName = "temp_12345.jpg";

	/**
	 * Crop output name in the background image directory. reopenRecentFile uses this file only if
	 * it was modified within the last two minutes.
	 */
	private final String tempCropFileName = "temp_crop_123456789.jpg";

	private final String objectFileName = "fingerPaintObj.dat";

	/**
	 * Passed to RotatePreviewDialog as its intermediate file path in the background image
	 * directory.
	 */
	private static final String tempSufferFileName = ".231231231";

	private final String workFileKey = "WOK_FILE";

	private final String fontFilePathKey = "FONT_FILEPATH";

	private final String fontPreviewTextKey = "FONT_PREVIEWTEXT";

	private final String fontFreeStyleKey = "FONT_FREE_STYLE";

	private final String fontColorKey = "FONT_COLOR";

	private final String fontSizeKey = "FONT_SIZE";

	private final String eraseSizeKey = "ERASE_SIZE";

	private SeekBar sizeSeekBar;

	private ViewGroup sizeSeekLayout;

	private TextView sizeSeekText;

	private Runnable sizeSeekHideRunnable;

	/**
	 * Set by every recorded tool selection and toolbar click. With the undo history, it decides
	 * whether back asks to save.
	 */
	boolean dirty = false;

	DrawHistory editHistory;

	private MainHandler mainHandler;

	private CircleButton fabButton;

	private Toolbar toolbar;

	private MyView paintView;

	BackView backView;

	private HorizontalScrollView colorScrollView;

	private LinearLayout colorScrollContent;

	private SlideHolder slideHolder;

	private ImageView slideMenuButton;

	private ListView historyList;

	private View selPenColorView;

	private TextView selShapeText, selPenSizeText, selAlphaText;

	private ImageView brushButton, openBrushButton, shapeButton, textButton, eraserButton, sizeButton, alphaButton,

	undoButton, redoButton, addBgButton, sendButton, trashButton, saveButton, saveAsButton, helpButton;

	/**
	 * Used as the eraser paint's color and saved under BK_COLOR. Set to transparent when an image
	 * background is restored.
	 */
	public int backgroundColor = 0x00000000;

	boolean eraserActive = false;

	boolean textInputActive = false;

	/**
	 * When true, a back press first commits a pending shape and stops there.
	 */
	boolean closeOverlayOnBack = true;

	private HistoryAdapter historyAdapter;

	/**
	 * Shared tool state: color, pen and eraser widths, opacity, fill, brushId, shapeId, font and
	 * stamp fields. Every tool path reads it, SettingsTask saves and restores it, and
	 * refreshToolLabels displays it.
	 */
	private ItemInfo penSettings;

	final int penMode = 1;

	final int eraseMode = 2;

	final int textMode = 3;

	/**
	 * Toolbar group last set by updateToolbarIcons: penMode 1, shape 2, text 3.
	 */
	private int toolMode = penMode;

	/**
	 * Starting values given to ItemInfo by initDefaultPaint: brush 1 (pen) and shape 16
	 * (freehand). applyBrush and applyShape update them on each selection.
	 */
	int currentBrush = 1;

	private int currentShape = 16;

	private ArrayList<ValueHolder> colorList = new ArrayList<ValueHolder>();

	public boolean autoSaveToGallery = true;

	/**
	 * Seek bar ranges: sizes 0 to 70, opacity 0 to 100 percent.
	 */
	final int maxSize = 70;

	final int maxOpacity = 100;

	/**
	 * Settings of brush 8. Its color follows setPenColor, and it is replaced when the custom brush
	 * editor returns a shadow.
	 */
	private ShadowEffect customBrush;

	/**
	 * Names from the launching intent. onCreate finishes the activity if any of them is missing or
	 * empty.
	 */
	private String prefFilename;

	private String workFilename;

	private String backImgFilename;

	private TutorialHelper tutorialOverlay;

	private LoadDataTask loadDataTask;

	private SaveImageTask saveImageTask;

	private SettingsTask settingsTask;

	/**
	 * Source image of a crop in progress. It is used when the crop is cancelled or leaves no
	 * recent output, then cleared.
	 */
	private File pendingCropFile;

	/**
	 * Last preview text from the text dialog, passed back to the dialog next time and saved as
	 * FONT_PREVIEWTEXT.
	 */
	private String previewText = "";

	/**
	 * Stops any running load, then loads data off the UI thread and opens TextInputDialog with the
	 * result. The dialog returns four strings: the text, a direct-drawing flag that is on when it
	 * equals "1", a font path and the preview text. Empty text, a result of any other length, or
	 * an exception clears the pending shape instead of applying it.
	 */
	public void applyTextSettings(PathItem shape) {
		if (loadDataTask != null) {
			loadDataTask.stopTask();
		}
		loadDataTask = new LoadDataTask(FingerPaint.this, new ResultCallback() {
			@Override
			public void run(Object value) {
				HashMap dataMap = (HashMap) value;
				TextInputDialog textDialog = new TextInputDialog();

				textDialog.show(FingerPaint.this, penSettings.fontPath, penSettings.directDrawing, previewText, dataMap, new ResultCallback() {

					@Override
					public void run(Object value) {
						String[] results = (String[]) value;

						if (results != null && results.length == 4) {
							try {
								String text = results[0];
								if (StringUtils.isNotEmpty(text)) {
									boolean directDrawing = results[1].equals("1");
									// Text size comes from pen width and the screen's
									// scaledDensity. For example, penWidth 12 gives (int) 30.0 =
									// 30, and at scaledDensity 2.0 the size applied is 60 pixels.
									int textSize = (int) (penSettings.penWidth * 2.5);

									DisplayMetrics metrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(metrics);
									int realSize = (int) (textSize * metrics.scaledDensity);

									File fontFile = null;
									// The font is used only when the path names an existing,
									// readable, regular file. Otherwise fontFile stays null and
									// the stored fontPath keeps its old value.
									if (StringUtils.isNotEmpty(results[2])) {
										File tmpFile = new File(results[2]);
										if (tmpFile.exists() && tmpFile.canRead() && tmpFile.isFile()) {
											fontFile = tmpFile;
											penSettings.fontPath = fontFile.getAbsolutePath();
										}
									}
									penSettings.directDrawing = directDrawing;
									previewText = results[3];
									paintView.applyText(shape, text, realSize, directDrawing, fontFile);
									return;
								}

							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
						// Reached on every path that did not return above, so a cancelled or empty
						// text entry leaves no shape behind.
						paintView.clearCurrentShape();
					}
				});
			}
		});
		loadDataTask.startTask(new Void[] { null });
	}

	/**
	 * Must run after initViews, because it needs colorScrollContent, and must create the listener
	 * before the cells that attach it. Cell 0 is the picker button and cells 1 to 16 hold the
	 * sixteen fixed colors, so a cell's tag minus one indexes colorList.
	 */
	private void buildColorPalette() {
		colorListener = new ColorClickListener();
		colorList.clear();

		String[] colorStrings = new String[] { "#000000", "#FFFFFF", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF", "#C0C0C0", "#808080",
				"#800000", "#808000", "#008000", "#800080", "#008080", "#000080" };
		for (int i = 0; i < colorStrings.length; i++) {
			colorList.add(new ValueHolder(Color.parseColor(colorStrings[i])));
		}

		int index = 0;
		int size = (int) DensityUtil.dpToPx(this, 40);
		// The picker cell passes color 0 and a background drawable, which replaces the black frame
		// that color cells get.
		addColorCellView(colorScrollContent, 0, R.drawable.paint_picker_sel_icon, 0, colorList.size(), size, size);
		for (ValueHolder colorData : colorList) {
			addColorCell(colorScrollContent, colorData.value, ++index, colorList.size(), size, size);
		}
	}

	private boolean selectBrush(int brushId) {
		return applyBrush(brushId, true);
	}

	// brush ids: 1 pen, 2 blur, 3 neon, 4 outline, 5 highlighter, 8 custom
	private boolean applyBrush(int brushId, boolean recordHistory) {
		// Selecting a brush never changes opacity or width; it rebuilds the paint from the current
		// penSettings values.
		currentBrush = brushId;
		int color = penSettings.color;
		int width = penSettings.penWidth;
		int opacity = penSettings.opacity;
		Paint fillPaint = null;
		// Opacity percent becomes an alpha byte: 50 gives 127.5, truncated to 127, and 100 gives
		// 255.
		int alpha = (int) (opacity * 255 / 100.f);

		// Selecting a brush returns the pen to freehand (shapeId 16). The brush is kept in brushId so
		// later restores and labels know which one it is.
		penSettings.brushId = currentBrush;
		penSettings.shapeId = 16;
		// Removing any pending message 0 before sending one means rapid changes lead to one label
		// refresh.
		mainHandler.removeMessages(0);
		mainHandler.sendEmptyMessage(0);
		Paint customPaint = new Paint();
		customPaint.setAntiAlias(true);
		customPaint.setDither(true);
		customPaint.setColor(color);
		customPaint.setStyle(Paint.Style.STROKE);
		customPaint.setStrokeJoin(Paint.Join.ROUND);
		customPaint.setStrokeCap(Paint.Cap.ROUND);
		customPaint.setStrokeWidth(width);
		customPaint.setAlpha(alpha);
		// Each case installs its paint on the freehand view shape (setShape 0). When recordHistory
		// is true it also pushes a history entry. Restoring from history or saved settings passes
		// false, so the list is not refilled. An id without a case returns false, after
		// currentBrush, brushId and shapeId have already been updated.
		switch (brushId) {
			case 1 : {
				paintView.setShape(0);
				paintView.setPaint(customPaint);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_pen), customPaint, null);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
			case 2 : {
				fillPaint = PaintFactory.createBlurPaintWithWidth(color, width);
				fillPaint.setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(fillPaint);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_blur), fillPaint, null);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
			case 3 : {
				Paint[] grPaint = new Paint[2];
				// Neon and outline each fill a two-element array with a pair of paints. Both get
				// the same alpha and are handed to the view together.
				PaintFactory.createShadowPaints(color, width, grPaint);
				grPaint[0].setAlpha(alpha);
				grPaint[1].setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(grPaint[0], grPaint[1]);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_neon), grPaint[0], grPaint[1]);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
			case 4 : {
				Paint[] grPaint = new Paint[2];
				PaintFactory.createPaintPair(color, width, grPaint);
				grPaint[0].setAlpha(alpha);
				grPaint[1].setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(grPaint[0], grPaint[1]);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_outline), grPaint[0], grPaint[1]);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
			case 5 : {
				// This method applies no opacity alpha to the highlighter paint.
				fillPaint = PaintFactory.createSquareCapPaint(color, width);
				paintView.setShape(0);
				paintView.setPaint(fillPaint);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_highlighter), fillPaint, null);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
			case 8 : {
				// The custom brush uses customBrush's color and radius in place of the pen values.
				// A blur mask is added only when there is a blur style and a positive spread;
				// otherwise any mask is cleared.
				customPaint.setColor(customBrush.color);
				customPaint.setStrokeWidth(customBrush.radius);
				if (customBrush.blurStyle != null && customBrush.spread > 0) {
					customPaint.setMaskFilter(new BlurMaskFilter(customBrush.spread, customBrush.blurStyle));
				} else {
					customPaint.setMaskFilter(null);
				}
				fillPaint = customPaint;
				paintView.setShape(0);
				paintView.setPaint(fillPaint);
				if (recordHistory) {
					TextStyle items = new TextStyle(brushId, getString(R.string.paint_custom), fillPaint, null);
					historyAdapter.addHistoryItem(items);
				}
			}
				return true;
		}
		return false;
	}

	/**
	 * Entry point for user actions: the tool is applied with history recording, which also marks
	 * the drawing dirty.
	 */
	private boolean selectTool(int menuId) {
		return applyToolAction(menuId, true);
	}

	/**
	 * Central dispatcher for tool ids, shared by the options menu, the toolbar, the picker cell
	 * and the settings restore. An active shape that has an area and is not selected is committed
	 * first. Ids 1-5 and 8 are brushes, 9 opens the color picker, 10 is the eraser, 11 and 15 open
	 * the brush and shape pickers, 12 and 13 undo and redo, 14 clears, and 16-25 are shapes. Any
	 * other id returns false, so onOptionsItemSelected can pass the item on.
	 */
	private boolean applyToolAction(int menuId, boolean recordHistory) {
		if (recordHistory) {
			dirty = true;
		}
		hideTextEditorIfShown();
		switch (menuId) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 8 :
				// Leaving the eraser clears eraserActive and, if the bar shows size, puts the pen
				// width back on it.
				if (eraserActive) {
					syncSeekBarWithMode(false);
				}
				return selectBrush(menuId);
			case 9 :
				new AmbilWarnaDialog(this, penSettings.color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int selectedColor) {
						setPenColor(selectedColor);
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}
				}).show();
				return true;
			// Eraser. CLEAR mode removes pixels whatever the paint color is. Its width comes from
			// penSettings.eraserWidth, kept apart from the pen width in penWidth.
			case 10 : {
				int size = penSettings.eraserWidth;
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
				mPaint.setColor(backgroundColor);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setStrokeWidth(size);
				mPaint.setMaskFilter(null);
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				// The view gets shape 20 here. syncSeekBarWithMode(true) then sets eraserActive
				// and, in size mode, loads the eraser width onto the bar.
				paintView.setShape(20);
				paintView.setPaint(mPaint);
				syncSeekBarWithMode(true);
				mainHandler.removeMessages(0);
				mainHandler.sendEmptyMessage(0);
				return true;
			}
			case 11 :
				showBrushPicker(0);
				return true;
			case 12 :
				paintView.undo();
				return true;
			case 13 :
				paintView.redo();
				return true;
			case 14 : {
				// Clearing goes through the trash button, so it shows the same confirmation
				// dialog.
				trashButton.performClick();
				return true;
			}
			case 15 :
				showBrushPicker(1);
				return true;
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 23 :
			case 24 :
			case 25 :
				if (eraserActive) {
					syncSeekBarWithMode(false);
				}
				return applyShape(menuId);
			default :
				return false;
		}
	}

	// shape ids: 16 pen, 17 line, 18 rect, 19 oval, 20 text, 21 arrow, 22 star, 23 heart, 24 stamp, 25 icon
	private boolean applyShape(int menuId) {
		// Unlike applyBrush, this never writes history entries and leaves brushId unchanged, so
		// the brush can be restored after a shape.
		currentShape = menuId;
		int color = penSettings.color;
		int width = penSettings.penWidth;
		int opacity = penSettings.opacity;
		boolean fill = penSettings.fill;
		int alpha = (int) (opacity * 255 / 100.f);
		penSettings.shapeId = currentShape;
		mainHandler.removeMessages(0);
		mainHandler.sendEmptyMessage(0);
		Paint customPaint = new Paint();
		customPaint.setAntiAlias(true);
		customPaint.setDither(true);
		customPaint.setColor(color);
		// Freehand always strokes; the other shapes fill as well when penSettings.fill is set.
		if (16 == currentShape) {
			customPaint.setStyle(Paint.Style.STROKE);
		} else {
			if (fill) {
				customPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				customPaint.setStyle(Paint.Style.STROKE);
			}
		}
		customPaint.setStrokeJoin(Paint.Join.ROUND);
		customPaint.setStrokeCap(Paint.Cap.ROUND);
		customPaint.setStrokeWidth(width);
		customPaint.setAlpha(alpha);
		// Shape ids map to view shape numbers: 16→0, 17→1, 18→2, 19→3, 20→4, 21→5, 22→6, 23→7,
		// 24→8 and 25→11. Text, arrow, star and heart swap in factory paints and re-apply alpha.
		// Text also sets the view's text paint color.
		switch (currentShape) {
			case 16 : {
				paintView.setPaint(customPaint);
				paintView.setShape(0);
			}
				return true;
			case 17 : {
				paintView.setPaint(customPaint);
				paintView.setShape(1);
			}
				return true;
			case 18 : {
				paintView.setPaint(customPaint);
				paintView.setShape(2);
			}
				return true;
			case 19 : {
				paintView.setPaint(customPaint);
				paintView.setShape(3);
			}
				return true;
			case 20 : {
				customPaint = PaintFactory.createThinStrokePaint(color);
				customPaint.setAlpha(alpha);
				paintView.setShape(4);
				paintView.setPaint(customPaint);
				paintView.setTextPaintColor(color);
			}
				return true;
			case 21 : {
				customPaint = PaintFactory.createFillPaint(color);
				customPaint.setAlpha(alpha);
				paintView.setShape(5);
				paintView.setPaint(customPaint);
			}
				return true;
			case 22 : {
				customPaint = PaintFactory.createSolidPaint(color);
				customPaint.setAlpha(alpha);
				paintView.setShape(6);
				paintView.setPaint(customPaint);
			}
				return true;
			case 23 : {
				customPaint = PaintFactory.createRoundPaint(color);
				customPaint.setAlpha(alpha);
				paintView.setShape(7);
				paintView.setPaint(customPaint);
			}
				return true;
			case 24 : {
				// Stamps stroke at three times the pen width, so 12 becomes 36. They use the icon
				// resource and title set by the stamp picker.
				customPaint.setStrokeWidth(width * 3);
				customPaint.setAlpha(alpha);
				paintView.setShape(8, penSettings.iconRes, penSettings.title);
				paintView.setPaint(customPaint);
			}
				return true;
			case 25 : {
				paintView.setPaint(customPaint);
				paintView.setShape(11, penSettings.title);
			}
				return true;
		}
		return false;
	}

	/**
	 * Builds preview paints in the current color at a fixed width of 12, and three lists: brushes,
	 * shapes and stamp symbols. It then opens BrushSelectDialog with modeId 0 (brushes) or 1
	 * (shapes). The returned LayerConfig's mode decides the follow-up.
	 */
	private void showBrushPicker(int modeId) {
		int color = penSettings.color;
		Paint tmpPaint = new Paint();
		tmpPaint.setAntiAlias(true);
		tmpPaint.setDither(true);
		tmpPaint.setColor(color);
		tmpPaint.setStyle(Paint.Style.STROKE);
		tmpPaint.setStrokeJoin(Paint.Join.ROUND);
		tmpPaint.setStrokeCap(Paint.Cap.ROUND);
		tmpPaint.setStrokeWidth(12);

		Paint[] grPaint = new Paint[2];
		PaintFactory.createShadowPaints(color, 12, grPaint);
		Paint[] pPaint = new Paint[2];
		PaintFactory.createPaintPair(color, 12, pPaint);

		Paint customPaint1 = new Paint(tmpPaint);
		if (customBrush.blurStyle != null && customBrush.spread > 0) {
			customPaint1.setMaskFilter(new BlurMaskFilter(customBrush.spread, customBrush.blurStyle));
		} else {
			customPaint1.setMaskFilter(null);
		}

		Paint customPaint2 = new Paint(tmpPaint);

		Paint customPaint3 = new Paint(tmpPaint);

		ArrayList grBrushInfoList = new ArrayList();
		grBrushInfoList.add(new TextStyle(1, getString(R.string.paint_pen), tmpPaint, null));
		grBrushInfoList.add(new TextStyle(2, getString(R.string.paint_blur), PaintFactory.createBlurPaint(color), null));
		grBrushInfoList.add(new TextStyle(3, getString(R.string.paint_neon), grPaint[0], grPaint[1]));
		grBrushInfoList.add(new TextStyle(4, getString(R.string.paint_outline), pPaint[0], pPaint[1]));
		grBrushInfoList.add(new TextStyle(5, getString(R.string.paint_highlighter), PaintFactory.createSquareCapPaint(color, 20), null));
		grBrushInfoList.add(new TextStyle(8, getString(R.string.paint_custom), customPaint1, null));

		ArrayList customBrushInfoList = new ArrayList();
		// Text (20) and stamp (24) are not offered here; they are reached through the text button
		// and the stamp picker.
		customBrushInfoList.add(new TextStyle(16, getString(R.string.paint_pen), null, null));
		customBrushInfoList.add(new TextStyle(17, getString(R.string.paint_line), null, null));
		customBrushInfoList.add(new TextStyle(18, getString(R.string.paint_rect), null, null));
		customBrushInfoList.add(new TextStyle(19, getString(R.string.paint_oval), null, null));
		customBrushInfoList.add(new TextStyle(21, getString(R.string.paint_arrow), null, null));
		customBrushInfoList.add(new TextStyle(22, getString(R.string.paint_star), null, null));
		customBrushInfoList.add(new TextStyle(23, getString(R.string.paint_heart), null, null));
		customBrushInfoList.add(new TextStyle(25, getString(R.string.cc_icon), null, null));

		// stamp symbols: 26-28 built-in images, 29 icon
		ArrayList customSymbolInfoList = new ArrayList();
		customSymbolInfoList.add(new TextStyle(26, getString(R.string.paint_heart) + " 1", null, null));
		customSymbolInfoList.add(new TextStyle(27, getString(R.string.paint_heart) + " 2", null, null));
		customSymbolInfoList.add(new TextStyle(28, getString(R.string.paint_star), null, null));
		customSymbolInfoList.add(new TextStyle(29, getString(R.string.cc_icon), null, null));

		new BrushSelectDialog().show(FingerPaint.this, customBrush, modeId, grBrushInfoList, customBrushInfoList, customSymbolInfoList, penSettings.fill, new ResultCallback() {
			@Override
			public void run(Object value) {
				LayerConfig result = (LayerConfig) value;
				if (result != null) {
					// Fill is stored before acting on the mode, so the next shape selected uses
					// it.
					penSettings.fill = result.fill;
					// mode is the picker mode: 0 brush, 1 shape, 2 custom brush edit, 3 stamp.
					int modeId = result.mode;
					if (modeId == 0) {
						selectTool(result.toolId);
					} else if (modeId == 1) {
						// toolId 0 or below means only the fill toggle changed. The current rect or
						// oval paint is restyled in place, and nothing changes while erasing.
						if (result.toolId > 0) {
							// Icon shape 25 takes its title from the dialog's label before it is
							// applied.
							if (result.toolId == 25) {
								penSettings.title = result.label;
							}
							selectTool(result.toolId);
						} else if (!eraserActive) {
							if (penSettings.shapeId == 18 || penSettings.shapeId == 19) {
								if (penSettings.fill) {
									paintView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
								} else {
									paintView.getPaint().setStyle(Paint.Style.STROKE);
								}
							}
						}
					} else if (modeId == 2) {
						// The custom brush is replaced with a copy of the dialog's shadow settings
						// and applied at once as brush 8. A null shadow changes nothing.
						if (result.shadow != null) {
							customBrush = new ShadowEffect(result.shadow);
							selectTool(8);
						}
					} else if (modeId == 3) {
						// Symbols 26-28 pick a built-in stamp image. Symbol 29 sets iconRes to -1
						// and uses the label instead. Any other id keeps the previous stamp, and
						// the stamp tool is selected in every case.
						switch (result.toolId) {
							case 26 :
								penSettings.iconRes = R.drawable.paint_stamp_heart1;
								break;
							case 27 :
								penSettings.iconRes = R.drawable.paint_stamp_heart2;
								break;
							case 28 :
								penSettings.iconRes = R.drawable.paint_stamp_star1;
								break;
							case 29 :
								penSettings.iconRes = -1;
								penSettings.title = result.label;
								break;
						}
						selectTool(24);
					}
				}
			}
		});
	}

	/**
	 * Updates the view's paint color, the stored pen color and the custom brush color together,
	 * then queues a label refresh. The brush paints themselves are not rebuilt here.
	 */
	public void setPenColor(int color) {
		paintView.setPaintColor(color);
		penSettings.color = color;
		customBrush.color = color;
		mainHandler.removeMessages(0);
		mainHandler.sendEmptyMessage(0);
	}

	public HistoryAdapter getHistoryAdapter() {
		return historyAdapter;
	}

	/**
	 * Handles three requests: 1 camera photo, 2 gallery pick, 3 crop. A successful camera or
	 * gallery image is first sent to the crop activity. Only when that cannot start is it shown in
	 * RotatePreviewDialog, whose result path becomes the image background (mode 2). A cancelled
	 * crop falls back to its uncropped source.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				try {
					final File dir = FingerPaintListActivity.getBackImageDir();
					final File backTempFile = new File(dir, tempCameraFileName);
					if (backTempFile.exists() && backTempFile.isFile()) {
						// A true result means the crop was launched; its result then arrives as
						// request 3.
						if (startCropActivity(backTempFile)) {
							return;
						}
						if (!dir.exists()) {
							dir.mkdirs();
						}
						final File backImgFile = new File(dir, backImgFilename);
						final File backTempCropFile = new File(dir, tempSufferFileName);
						RotatePreviewDialog rotatePreviewDialog = new RotatePreviewDialog();
						rotatePreviewDialog.show(this, backTempFile.getAbsolutePath(), backTempCropFile.getAbsolutePath(), backImgFile.getAbsolutePath(),
								new ResultCallback() {

									@Override
									public void run(Object value) {
										String newPath = (String) value;
										if (StringUtils.isNotEmpty(newPath)) {
											File imgFile = new File(newPath);
											if (imgFile.exists()) {
												backView.setBackground(2, imgFile.getAbsolutePath());
											}
										}
									}
								});
					} else {
						Toasts.showToastDuration(FingerPaint.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					}
				} catch (OutOfMemoryError e) {
					Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
					AppLog.logThrowable(e);
					SystemUtils.requestGarbageCollection();
				} catch (Exception e) {
					Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
					AppLog.logThrowable(e);
				}
			} else if (requestCode == 2) {
				try {
					// Resolving the picked URI to a file runs on an io thread. The file is then
					// handled on the main thread, and errors are only logged.
					Single.fromCallable(() -> getPickedImageFile(data)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
							.subscribe(file -> openPickedImage(file), throwable -> logError(throwable));
				} catch (OutOfMemoryError e) {
					Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
					AppLog.logThrowable(e);
					SystemUtils.requestGarbageCollection();
				} catch (Exception e) {
					Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
					AppLog.logThrowable(e);
				}
			} else if (requestCode == 3) {
				// The crop's bitmap is written to the crop temp file off the main thread.
				// reopenRecentFile then chooses between that file and the original.
				Single.fromCallable(() -> saveCroppedBitmap(data)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
						.subscribe(file -> reopenRecentFile(file), throwable -> logError(throwable));
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == 3 && pendingCropFile != null) {
				processPickedFile(pendingCropFile);
				pendingCropFile = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static, so it can run on the io thread without touching the activity. It returns null when
	 * the path cannot be resolved or the file no longer exists.
	 */
	private static File getPickedImageFile(Intent data) {
		String realPath = UriUtils.getRealPath(ImageViewerApp.getInstance(), data.getData());
		if (StringUtils.isNotEmpty(realPath)) {
			File imgFile = new File(realPath);
			if (imgFile.exists()) {
				return imgFile;
			}
		}
		return null;
	}

	/**
	 * Same route as the camera result: crop first, and the rotate preview with FileCallback only
	 * if the crop could not be started.
	 */
	private void openPickedImage(File imgFile) {
		if (imgFile != null && imgFile.isFile()) {
			if (startCropActivity(imgFile)) {
				return;
			}
			final File dir = FingerPaintListActivity.getBackImageDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			final File backImgFile = new File(dir, backImgFilename);
			final File backTempCropFile = new File(dir, tempSufferFileName);
			RotatePreviewDialog rpd = new RotatePreviewDialog();
			rpd.show(this, imgFile.getAbsolutePath(), backTempCropFile.getAbsolutePath(), backImgFile.getAbsolutePath(), new FileCallback(this));
		} else {
			Toasts.showToastDuration(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Returns false when launching the crop throws, which lets callers fall back to the rotate
	 * preview. pendingCropFile is reset first and set only after the launch succeeds, so it always
	 * names the source of the crop in flight.
	 */
	private boolean startCropActivity(File imgFile) {
		pendingCropFile = null;
		if (imgFile.exists()) {
			File dir = FingerPaintListActivity.getBackImageDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File outputFile = new File(dir, tempCropFileName);
			try {
				startActivityForResult(ImageIntents.createCropIntent(imgFile, outputFile), 3);
				pendingCropFile = imgFile;
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Back first closes the slide menu, then commits a pending shape, and only then leaves. If
	 * there are changes or undo history it asks whether to save. Yes runs SAVE_ALL, No runs
	 * SAVE_ONLY_SETTING, and either task finishes the activity when done; Cancel stays on the
	 * screen. Any running settings task is stopped before a new one starts.
	 */
	@Override
	public void onBackPressed() {
		if (slideHolder.isOpened()) {
			slideHolder.close();
			return;
		}
		if (closeOverlayOnBack && hideTextEditorIfShown()) {
			return;
		}
		if (dirty || (editHistory != null && editHistory.hasUndo())) {
			DialogHelper.showThreeButtonDialogWithCancel(FingerPaint.this, getString(R.string.confirm), getString(R.string.msg_do_you_save_file), getString(R.string.Yes), new Runnable() {

				@Override
				public void run() {
					if (settingsTask != null) {
						settingsTask.stopTask();
					}
					settingsTask = new SettingsTask(FingerPaint.this, SaveMode.SAVE_ALL);
					settingsTask.startTask(new Void[] { null });
				}
			}, getString(R.string.No), new Runnable() {

				@Override
				public void run() {
					if (settingsTask != null) {
						settingsTask.stopTask();
					}
					settingsTask = new SettingsTask(FingerPaint.this, SaveMode.SAVE_ONLY_SETTING);
					settingsTask.startTask(new Void[] { null });
				}
			}, getString(android.R.string.cancel), new Runnable() {

				@Override
				public void run() {
				}
			}, null);
		} else {
			finish();
		}
	}

	/**
	 * Every click marks the drawing dirty and commits a pending shape before dispatching on the
	 * clicked view.
	 */
	@Override
	public void onClick(View v) {
		dirty = true;
		hideTextEditorIfShown();
		if (brushButton == v) {
			if (eraserActive) {
				syncSeekBarWithMode(false);
			}
			// Re-selects the last brush kept in brushId.
			selectTool(penSettings.brushId);
		} else if (openBrushButton == v) {
			showBrushPicker(0);
		} else if (shapeButton == v) {
			showBrushPicker(1);
		} else if (textButton == v) {
			selectTool(20);
		} else if (eraserButton == v) {
			if (!eraserActive) {
				selectTool(10);
			} else {
				// While erasing, the eraser button acts as the brush button, which ends erasing
				// and re-applies the saved brush.
				brushButton.performClick();
			}
		} else if (sizeButton == v) {
			// One seek bar serves both size (tag 1) and opacity (tag 2). Tapping the mode already
			// shown toggles the bar; tapping the other mode switches to it and resets the other
			// button's icon. Showing size loads the pen or the eraser width, depending on
			// eraserActive.
			sizeSeekText.setText(R.string.paint_size);
			sizeSeekBar.setMax(maxSize);
			if (isSizeTagged()) {
				if (sizeSeekLayout.getVisibility() == View.VISIBLE) {
					sizeSeekLayout.setVisibility(View.GONE);
					sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
				} else {
					sizeSeekLayout.setVisibility(View.VISIBLE);
					if (!eraserActive) {
						sizeSeekBar.setProgress(penSettings.penWidth);
					} else {
						sizeSeekBar.setProgress(penSettings.eraserWidth);
					}
					sizeSeekBar.setTag(1);
					sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
					sizeSeekBar.removeCallbacks(sizeSeekHideRunnable);
					// A toast with the size appears 200 ms later. Removing the callback first
					// cancels any toast still pending.
					sizeSeekBar.postDelayed(sizeSeekHideRunnable, 200);
				}
			} else {
				alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
				sizeSeekLayout.setVisibility(View.VISIBLE);
				if (!eraserActive) {
					sizeSeekBar.setProgress(penSettings.penWidth);
				} else {
					sizeSeekBar.setProgress(penSettings.eraserWidth);
				}
				sizeSeekBar.setTag(1);
				sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
				sizeSeekBar.removeCallbacks(sizeSeekHideRunnable);
				sizeSeekBar.postDelayed(sizeSeekHideRunnable, 200);
			}
		} else if (alphaButton == v) {
			sizeSeekText.setText(R.string.paint_opaque);
			sizeSeekBar.setMax(maxOpacity);
			if (isOpacityTagged()) {
				if (sizeSeekLayout.getVisibility() == View.VISIBLE) {
					sizeSeekLayout.setVisibility(View.GONE);
					alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
				} else {
					sizeSeekLayout.setVisibility(View.VISIBLE);
					sizeSeekBar.setProgress(penSettings.opacity);
					sizeSeekBar.setTag(2);
					alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
					Toasts.showToastDuration(FingerPaint.this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
				}
			} else {
				sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
				sizeSeekLayout.setVisibility(View.VISIBLE);
				sizeSeekBar.setProgress(penSettings.opacity);
				sizeSeekBar.setTag(2);
				alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
				Toasts.showToastDuration(FingerPaint.this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
			}
		} else if (undoButton == v) {
			selectTool(12);
		} else if (redoButton == v) {
			selectTool(13);
		} else if (addBgButton == v) {
			// Background picker results: 1 solid color, 2 camera photo, 3 gallery image. A null
			// result does nothing.
			new BackgroundPickerDialog().show(FingerPaint.this, new ResultCallback() {
				@Override
				public void run(Object value) {
					Integer result = (Integer) value;
					if (result != null) {
						switch (result) {
							case 1 :
								new AmbilWarnaDialog(FingerPaint.this, backgroundColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
									@Override
									public void onOk(AmbilWarnaDialog dialog, int selectedColor) {
										backgroundColor = selectedColor;
										// Mode 1 shows backgroundColor. The seek bar label turns a
										// darker gray when the color's luminance is above 0.5 and
										// a lighter gray otherwise.
										backView.setBackground(1, "");
										if (ColorUtil.luminance(backgroundColor) > 0.5) {
											sizeSeekText.setTextColor(0xFF808080);
										} else {
											sizeSeekText.setTextColor(0xFFAAAAAA);
										}
									}

									@Override
									public void onCancel(AmbilWarnaDialog dialog) {
									}
								}).show();
								break;
							case 2 :
								takePhotoFromCamera();
								break;
							case 3 :
								pickImageFromGallery();
								break;
						}
					}
				}
			});
		} else if (sendButton == v) {
			exportPng();
		} else if (trashButton == v) {
			DialogHelper.showConfirmDialog(FingerPaint.this, getString(R.string.confirm), getString(R.string.msg_want_to_clear), new ResultCallback() {
				@Override
				public void run(Object value) {
					// The drawing is cleared only when the confirmation returns true.
					Boolean result = (Boolean) value;
					if (result) {
						paintView.clearAll();
					}
				}
			});
		} else if (slideMenuButton == v) {
			slideHolder.open(true);
		} else if (helpButton == v) {
			startActivity(new Intent(this, FingerPaintTutorialAct.class));
		} else if (fabButton == v) {
			ViewUtil.sendMenuKeyWorkaround(this);
		}
	}

	/**
	 * Theme and window feature are set before super.onCreate and setContentView. Views are bound
	 * before the palette and default paint are built, and the default paint must exist before
	 * refreshToolLabels and the READ settings task, which overwrite penSettings fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.paint_main_layout_wrapper);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		if (getIntent() != null && getIntent().hasExtra("pref_filename") && getIntent().hasExtra("work_filename") && getIntent().hasExtra("back_img_filename")) {
			prefFilename = getIntent().getStringExtra("pref_filename");
			workFilename = getIntent().getStringExtra("work_filename");
			backImgFilename = getIntent().getStringExtra("back_img_filename");
			if (TextUtils.isEmpty(prefFilename) || TextUtils.isEmpty(workFilename) || TextUtils.isEmpty(backImgFilename)) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}

		editHistory = new DrawHistory();
		mainHandler = new MainHandler(this);

		initViews();

		buildColorPalette();

		initDefaultPaint();

		refreshToolLabels();

		saveButton.setVisibility(View.GONE);
		saveAsButton.setVisibility(View.GONE);

		// The restore runs after the defaults exist, so saved values replace them and missing keys
		// keep them.
		settingsTask = new SettingsTask(this, SaveMode.READ);
		settingsTask.startTask(new Void[] { null });

		// Posted after size changes. It shows the current seek bar value as a toast unless the
		// activity is finishing.
		sizeSeekHideRunnable = new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					Toasts.showToastDuration(FingerPaint.this, "Size: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
				}
			}
		};
	}

	/**
	 * Menu item ids are tool ids, so onOptionsItemSelected can pass them straight to selectTool.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 11, 0, getString(R.string.paint_brush));
		menu.add(0, 10, 0, getString(R.string.paint_eraser));
		menu.add(0, 9, 0, getString(R.string.paint_color));
		menu.add(0, 12, 0, getString(R.string.paint_undo));
		menu.add(0, 13, 0, getString(R.string.paint_redo));
		menu.add(0, 14, 0, getString(R.string.paint_clear));
		menu.add(0, 15, 0, getString(R.string.paint_shape));

		return true;
	}

	/**
	 * Stops all three tasks so none of them calls back into the closed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadDataTask != null) {
			loadDataTask.stopTask();
		}

		if (saveImageTask != null) {
			saveImageTask.stopTask();
		}

		if (settingsTask != null) {
			settingsTask.stopTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (selectTool(item.getItemId())) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		paintView = (MyView) findViewById(R.id.paintView);
		backView = (BackView) findViewById(R.id.paintBackView);
		colorScrollView = (HorizontalScrollView) findViewById(R.id.colorScrollView);
		colorScrollContent = (LinearLayout) findViewById(R.id.colorScrollViewContent);
		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		slideMenuButton = (ImageView) findViewById(R.id.slidemenuBtn);
		historyList = (ListView) findViewById(R.id.historyList);

		selPenColorView = findViewById(R.id.selPenColor);
		selShapeText = (TextView) findViewById(R.id.selShapeTypeTv);
		selPenSizeText = (TextView) findViewById(R.id.selPenSizeTv);
		selAlphaText = (TextView) findViewById(R.id.selAlphaTv);
		brushButton = (ImageView) findViewById(R.id.brushBtn);
		openBrushButton = (ImageView) findViewById(R.id.openBrushBtn);
		shapeButton = (ImageView) findViewById(R.id.shapeBtn);
		textButton = (ImageView) findViewById(R.id.textBtn);
		eraserButton = (ImageView) findViewById(R.id.eraserBtn);
		sizeButton = (ImageView) findViewById(R.id.sizeBtn);
		alphaButton = (ImageView) findViewById(R.id.alphaBtn);
		undoButton = (ImageView) findViewById(R.id.undoBtn);
		redoButton = (ImageView) findViewById(R.id.redoBtn);
		addBgButton = (ImageView) findViewById(R.id.addBgBtn);
		sendButton = (ImageView) findViewById(R.id.sendBtn);
		trashButton = (ImageView) findViewById(R.id.trashBtn);
		saveButton = (ImageView) findViewById(R.id.saveBtn);
		saveAsButton = (ImageView) findViewById(R.id.saveAsBtn);
		helpButton = (ImageView) findViewById(R.id.helpBtn);

		sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags write back; programmatic setProgress does not. In size mode the
				// value goes to the pen width (penWidth) or the eraser width (eraserWidth); otherwise it
				// becomes the opacity.
				if (fromUser) {
					if (isSizeTagged()) {
						if (!eraserActive) {
							penSettings.penWidth = progress;
						} else {
							penSettings.eraserWidth = progress;
						}
					} else {
						penSettings.opacity = progress;
					}
					mainHandler.removeMessages(0);
					mainHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// When a drag ends, the current tool is applied again so its paint picks up the new
			// width or opacity. For size, that is the eraser while erasing, otherwise the brush
			// (shapeId 16) or the shape. Opacity changes re-apply nothing while erasing.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isSizeTagged()) {
					if (eraserActive) {
						selectTool(10);
					} else {
						if (penSettings.shapeId == 16) {
							selectTool(penSettings.brushId);
						} else {
							selectTool(penSettings.shapeId);
						}
					}
				} else {
					if (!eraserActive) {
						if (penSettings.shapeId == 16) {
							selectTool(penSettings.brushId);
						} else {
							selectTool(penSettings.shapeId);
						}
					}
				}
				sizeSeekBar.removeCallbacks(sizeSeekHideRunnable);
				sizeSeekBar.postDelayed(sizeSeekHideRunnable, 200);
			}
		});
		// The bar starts in size range, but with no tag, so neither mode counts as shown until a
		// button sets one.
		sizeSeekBar.setMax(maxSize);
		sizeSeekLayout = (ViewGroup) findViewById(R.id.sizeSeekLayout);
		sizeSeekText = (TextView) findViewById(R.id.sizeSeekTv);
		sizeSeekLayout.setVisibility(View.GONE);

		fabButton = (CircleButton) findViewById(R.id.fab);

		fabButton.setOnClickListener(this);
		brushButton.setOnClickListener(this);
		openBrushButton.setOnClickListener(this);
		shapeButton.setOnClickListener(this);
		textButton.setOnClickListener(this);
		eraserButton.setOnClickListener(this);
		sizeButton.setOnClickListener(this);
		alphaButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		addBgButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		trashButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveAsButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

		slideMenuButton.setOnClickListener(this);

		// The adapter is created here because initDefaultPaint adds the first entry to it, so
		// initViews must run first.
		historyAdapter = new HistoryAdapter();
		historyList.setAdapter(historyAdapter);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A history row re-applies its brush without recording, so clicking a row leaves the
			// list order unchanged.
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
				TextStyle item = (TextStyle) historyAdapter.getItem(position);
				applyBrush(item.toolId, false);
				slideHolder.close();
			}
		});
	}

	/**
	 * The tutorial is built once and shown on focus while TutorialHelper.shouldShow allows it.
	 * Dismissing clears the reference, so a later focus builds it again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (TutorialHelper.shouldShow(this, 4)) {
				if (tutorialOverlay == null) {
					tutorialOverlay = new TutorialHelper(this, 4);
					tutorialOverlay.setOnDismissListener(new TutorialDismissListener() {

						@Override
						public void onDismiss() {
							tutorialOverlay.dismiss();
							tutorialOverlay = null;
						}
					});
				}
				// Focus can come back while the tutorial is still up, so it is shown only when it
				// is not already showing.
				if (!tutorialOverlay.isShowing()) {
					tutorialOverlay.show(paintView);
				}
			}
		}
	}

	/**
	 * Applies the language setting again after configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	/**
	 * Color cells pass no background resource, so addColorCellView gives them the black frame.
	 */
	private void addColorCell(LinearLayout contentLayout, int color, int index, int size, int width, int height) {
		addColorCellView(contentLayout, color, 0, index, size, width, height);
	}

	/**
	 * Inflates a cell, tags it with index for ColorClickListener and appends it to the strip with
	 * its marker hidden. Only the picker cell (index 0) gets left padding. A positive btnResId
	 * sets the cell background, as for the picker cell.
	 */
	private void addColorCellView(LinearLayout contentLayout, int color, int btnResId, int index, int size, int width, int height) {
		RelativeLayout fileItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.paint_main_layout_color_scroll_item, null);
		ImageView colorCell = (ImageView) fileItem.findViewById(R.id.colorCellIv);
		View selCell = fileItem.findViewById(R.id.selectCell);
		colorCell.setBackgroundColor(color);
		selCell.setVisibility(View.INVISIBLE);
		fileItem.setClickable(true);
		fileItem.setOnClickListener(colorListener);
		fileItem.setTag(index);
		if (index == 0) {
			fileItem.setPadding(2, 2, 2, 2);
		} else if (index == size) {
			fileItem.setPadding(0, 2, 2, 2);
		} else {
			fileItem.setPadding(0, 2, 2, 2);
		}
		if (btnResId > 0) {
			fileItem.setBackgroundResource(btnResId);
		} else {
			fileItem.setBackgroundColor(0xFF000000);
		}
		LinearLayout.LayoutParams vglp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(fileItem, vglp);
		if (index == size) {
			vglp.setMargins(0, 0, (int) DensityUtil.dpToPx(this, 5), 0);
		}
	}

	/**
	 * Compresses at quality 100; PNG ignores the quality value. The bitmap is recycled only after
	 * compress returns. On failure the error is logged, any message is toasted, and false is
	 * returned, also when closing the file fails.
	 */
	private boolean saveBitmapToFile(Context context, File saveFile, Bitmap bmp, boolean isJpeg) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			boolean compressed;
			if (isJpeg) {
				compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} else {
				compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			// After recycling, bmp cannot be drawn again, so callers must treat the bitmap as gone
			// after this call.
			bmp.recycle();
			fos.close();
			return compressed;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			if (e.getMessage() != null) {
				Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			if (e.getMessage() != null) {
				Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Creates penSettings and the custom brush, installs a round stroke in the pen color and a
	 * text paint on the view, and seeds the history list with the pen. Everything later reads the
	 * widths and colors set here until SettingsTask restores saved values.
	 */
	private void initDefaultPaint() {
		toolMode = penMode;
		penSettings = new ItemInfo(12, 50, 0xFF000000, currentBrush, currentShape, false);
		customBrush = new ShadowEffect(4, penSettings.color);
		Paint firstPaint = new Paint();
		firstPaint.setAntiAlias(true);
		firstPaint.setDither(true);
		firstPaint.setColor(penSettings.color);
		firstPaint.setStyle(Paint.Style.STROKE);
		firstPaint.setStrokeJoin(Paint.Join.ROUND);
		firstPaint.setStrokeCap(Paint.Cap.ROUND);
		firstPaint.setStrokeWidth(penSettings.penWidth);

		Paint firstTextPaint = new Paint();
		firstTextPaint.setAntiAlias(true);
		firstTextPaint.setDither(true);
		firstTextPaint.setColor(penSettings.color);
		int fontSize = 20;
		// 20 sp is converted to pixels for this display's density and font scale.
		fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
		firstTextPaint.setTextSize(fontSize);

		paintView.setPaint(firstPaint);
		paintView.setTextPaint(firstTextPaint);
		TextStyle items = new TextStyle(1, getString(R.string.paint_pen), firstPaint, null);
		historyAdapter.addHistoryItem(items);
	}

	/**
	 * Any earlier export is stopped first. The file name is the current time in milliseconds plus
	 * .png inside AppPaths.fingerPaintDir, so separate exports get separate files unless made in
	 * the same millisecond.
	 */
	private void exportPng() {
		if (saveImageTask != null) {
			saveImageTask.stopTask();
		}
		File file = new File(AppPaths.fingerPaintDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		String filename = System.currentTimeMillis() + ".png";
		File saveFile = new File(file, filename);
		saveImageTask = new SaveImageTask(this, saveFile, false);
		saveImageTask.startTask(new Void[] { null });
	}

	private void openFileWith(File imgFile) {
		startActivity(FileIntentUtils.createImageViewIntent(FingerPaint.this, imgFile));
	}

	/**
	 * Modes 1 brush, 2 shape and 3 text each highlight one button, and the eraser state overrides
	 * them all. toolMode records the group even while the eraser is on.
	 */
	private void updateToolbarIcons(int mode) {
		if (eraserActive) {
			eraserButton.setImageResource(R.drawable.paint_toolbar_eraser_sel);
			brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
			shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
			textButton.setImageResource(R.drawable.paint_toolbar_text);
		} else {
			eraserButton.setImageResource(R.drawable.paint_toolbar_eraser);
			if (mode == 1) {
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile_sel);
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
				textButton.setImageResource(R.drawable.paint_toolbar_text);
			} else if (mode == 2) {
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape_sel);
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
				textButton.setImageResource(R.drawable.paint_toolbar_text);
			} else if (mode == 3) {
				textButton.setImageResource(R.drawable.paint_toolbar_text_sel);
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
			}
		}
		toolMode = mode;
	}

	/**
	 * The seek bar's tag records what it edits. A null or non-Integer tag counts as neither size
	 * nor opacity.
	 */
	private boolean isSizeTagged() {
		Object tag = sizeSeekBar.getTag();
		return tag != null && tag instanceof Integer && ((Integer) tag).intValue() == 1;
	}

	private boolean isOpacityTagged() {
		Object tag = sizeSeekBar.getTag();
		return tag != null && tag instanceof Integer && ((Integer) tag).intValue() == 2;
	}

	/**
	 * Keeps eraserActive and the bar in step. The bar's value is swapped for the matching width
	 * only when it is in size mode.
	 */
	private void syncSeekBarWithMode(boolean erasing) {
		eraserActive = erasing;
		if (isSizeTagged()) {
			if (erasing) {
				sizeSeekBar.setProgress(penSettings.eraserWidth);
			} else {
				sizeSeekBar.setProgress(penSettings.penWidth);
			}
		}
	}

	/**
	 * Any shapeId that is not a shape gets the pen label, with the brush name in parentheses for
	 * brushId 2-5 or 8.
	 */
	private void refreshToolLabels() {
		// For example, shapeId 16 with brushId 3 shows the pen name followed by the neon name in
		// parentheses.
		String typeStr = null;
		// Starts at 3, so text (shapeId 20) keeps the text group; the shapes map to 2 and
		// everything else to 1.
		int groupIdx = 3;
		switch (penSettings.shapeId) {
			case 17 :
				typeStr = getString(R.string.paint_line);
				break;
			case 18 :
				typeStr = getString(R.string.paint_rect);
				break;
			case 19 :
				typeStr = getString(R.string.paint_oval);
				break;
			case 20 :
				typeStr = "Text";
				break;
			case 21 :
				typeStr = getString(R.string.paint_arrow);
				break;
			case 22 :
				typeStr = getString(R.string.paint_star);
				break;
			case 23 :
				typeStr = getString(R.string.paint_heart);
				break;
			case 24 :
				typeStr = getString(R.string.paint_stamp);
				break;
			case 25 :
				typeStr = getString(R.string.cc_icon);
				break;
			default :
				typeStr = getString(R.string.paint_pen);
				switch (penSettings.brushId) {
					case 2 :
						typeStr += "(" + getString(R.string.paint_blur) + ")";
						break;
					case 3 :
						typeStr += "(" + getString(R.string.paint_neon) + ")";
						break;
					case 4 :
						typeStr += "(" + getString(R.string.paint_outline) + ")";
						break;
					case 5 :
						typeStr += "(" + getString(R.string.paint_highlighter) + ")";
						break;
					case 8 :
						typeStr += "(" + getString(R.string.paint_custom) + ")";
						break;
				}
				break;
		}
		// toolbar group: 1 brush, 2 shape, 3 text
		switch (penSettings.shapeId) {
			case 17 :
			case 18 :
			case 19 :
			case 21 :
			case 22 :
			case 23 :
			case 25 :
				groupIdx = 2;
				break;
			case 20 :
				break;
			default :
				groupIdx = 1;
				break;
		}
		selPenColorView.setBackgroundColor(penSettings.color);
		selShapeText.setText(typeStr);
		// The size label shows the pen width, not the eraser width, even while erasing.
		selPenSizeText.setText(String.valueOf(penSettings.penWidth) + "(sz)");
		selAlphaText.setText(String.valueOf(penSettings.opacity) + "%(op)");

		updateToolbarIcons(groupIdx);
	}

	/**
	 * Tries three pick intents in turn, each only if the one before found no activity to handle
	 * it. A toast appears only when all three fail and the last error has a message.
	 */
	private void pickImageFromGallery() {
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			AppLog.logThrowable(e);
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
			} catch (ActivityNotFoundException e2) {
				AppLog.logThrowable(e2);
				try {
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException e3) {
					AppLog.logThrowable(e3);
					if (e3.getMessage() != null) {
						Toasts.showToastDuration(FingerPaint.this, e3.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			}
		}
	}

	/**
	 * dateSeconds is in milliseconds as SaveImageTask passes it: DATE_TAKEN stores it as is and
	 * DATE_MODIFIED divides by 1000. insertThumb only chooses the MIME type, with false giving
	 * image/png. The file path goes in the _data column, and the returned URI is ignored by the
	 * caller.
	 */
	private Uri insertImageIntoMediaStore(ContentResolver cr, String title, File file, long dateSeconds, boolean insertThumb, int imageOrientation) {
		final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateSeconds);
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds / 1000);
		if (!insertThumb) {
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		} else {
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		}
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		values.put("_data", file.getPath());
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, imageOrientation);

		return cr.insert(CONTENT_URI, values);
	}

	/**
	 * The camera writes to the fixed temp file, which request 1 in onActivityResult reads back
	 * from the same directory.
	 */
	private void takePhotoFromCamera() {
		final File dir = FingerPaintListActivity.getBackImageDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File tmpCameraFile = new File(dir, tempCameraFileName);
		try {
			startActivityForResult(ImageIntents.createCameraIntent(tmpCameraFile), 1);
		} catch (ActivityNotFoundException e) {
			// Missing camera app: the error is toasted and logged; no result will arrive.
			Toasts.showToastOnMainThread(getString(R.string.msg_no_found_launcher), Toast.LENGTH_SHORT);
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Created by buildColorPalette before any cell is added, since each cell attaches it.
	 */
	private ColorClickListener colorListener;

	/**
	 * Tag of the cell showing the selection marker, or null before the first tap.
	 */
	private Object selectedColorTag;

	/**
	 * Writes the bitmap in the crop result's "data" extra as JPEG to the crop temp file. It
	 * returns that file whether or not anything was written, and reopenRecentFile then decides by
	 * the file's age.
	 */
	private File saveCroppedBitmap(Intent data) {
		final File dir = FingerPaintListActivity.getBackImageDir();
		final File tmpCropFile = new File(dir, tempCropFileName);
		Bundle extras = data != null ? data.getExtras() : null;
		if (extras != null) {
			Bitmap thePic = extras.getParcelable("data");
			if (thePic != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(tmpCropFile);
					thePic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return tmpCropFile;
	}

	/**
	 * Uses the crop file only if it exists and was modified within 120000 ms (two minutes), so a
	 * file left by an earlier crop is passed over. Otherwise it falls back to the uncropped source
	 * and clears pendingCropFile.
	 */
	private void reopenRecentFile(File cropFile) {
		if (cropFile.exists() && System.currentTimeMillis() - cropFile.lastModified() < 120000) {
			processPickedFile(cropFile);
		} else if (pendingCropFile != null) {
			processPickedFile(pendingCropFile);
			pendingCropFile = null;
		}
	}

	/**
	 * Shows the file in RotatePreviewDialog, and the path it returns becomes the image background
	 * (mode 2). A missing file shows a toast; errors are toasted and logged, and for
	 * OutOfMemoryError garbage collection is also requested.
	 */
	private void processPickedFile(File imgFile) {
		try {
			final File dir = FingerPaintListActivity.getBackImageDir();
			if (imgFile.exists() && imgFile.isFile()) {
				if (!dir.exists()) {
					dir.mkdirs();
				}
				final File backImgFile = new File(dir, backImgFilename);
				final File backTempCropFile = new File(dir, tempSufferFileName);
				RotatePreviewDialog rotatePreviewDialog = new RotatePreviewDialog();
				rotatePreviewDialog.show(this, imgFile.getAbsolutePath(), backTempCropFile.getAbsolutePath(), backImgFile.getAbsolutePath(),
						new ResultCallback() {
							@Override
							public void run(Object value) {
								String newPath = (String) value;
								if (!TextUtils.isEmpty(newPath)) {
									File imgFile = new File(newPath);
									if (imgFile.exists()) {
										backView.setBackground(2, imgFile.getAbsolutePath());
									}
								}
							}
						});
			} else {
				Toasts.showToastDuration(FingerPaint.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
			}
		} catch (OutOfMemoryError e) {
			Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
			AppLog.logThrowable(e);
			SystemUtils.requestGarbageCollection();
		} catch (Exception e) {
			Toasts.showToastDuration(FingerPaint.this, e.getMessage(), Toast.LENGTH_SHORT);
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Commits the active shape only when it has an area and is not selected, then clears
	 * textInputActive and redraws. It returns true when it committed, which lets a back press stop
	 * there.
	 */
	private boolean hideTextEditorIfShown() {
		if (paintView.activeShape != null && paintView.activeShape.hasArea() && !paintView.activeShape.selected) {
			paintView.commitActiveShape();
			textInputActive = false;
			paintView.invalidate();
			return true;
		}
		return false;
	}

}
