/*
 * Lets the user pick which of a set of images passed in by intent go into an animated GIF,
 * previews the pick, encodes it and returns the result. onCreate turns the parallel "image_ids"
 * and "image_thumb_urls" lists into ImageItem entries, all selected, and shows them through
 * ThumbnailAdapter. Tapping a thumbnail flips its selection and calls updatePreview, which
 * restarts GifEncPreview with the selected files and the seek-bar delay and enables Done only for
 * two or more selections. createGif encodes the selected files, looks the new GIF up in the media
 * store and finishes with RESULT_OK. The shared items list is what the adapter, preview and
 * encoder all read.
 */
package dranoto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;


import media.GifEncoder;
import media.MediaPathUtil;
import media.MediaScanCommander;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.GifEncPreview;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GifEditActivity extends MyActivity {
	private final String className = getClass().getCanonicalName();

	private HorizontalListView imageList;
	private SeekBar delaySeekBar;
	private GifEncPreview preview;
	private ImageButton backButton;
	private Button doneButton;

	/**
	 * Also sets the scale of the delay seek bar in getDelay, not only a count limit.
	 */
	private final int maxImages = 15;
	private final int minImages = 2;

	private ThumbnailAdapter adapter;
	private ArrayList items = new ArrayList();
	private int itemSize = 0;

	private DisplayImageOptions displayOptions;
	private ProgressDialog waitDialog = null;

	private void showWaitDialog() {
		waitDialog = ProgressDialogs.showProgressDialog(this, "", getString(R.string.msg_wait_a_moment));
		waitDialog.setCancelable(false);
	}

	/**
	 * Maps seek-bar progress to a frame delay in milliseconds, multiplying before dividing so
	 * integer truncation stays small: progress 0 gives 1000, 7 gives 6300/14+100 = 550, 1 gives
	 * 11700/14+100 = 935, 14 gives 100.
	 */
	private int getDelay() {
		int progress = delaySeekBar.getProgress();
		int delay = (maxImages - 1 - progress) * (1000 - 100) / (maxImages - 1) + 100;
		return delay;
	}

	/**
	 * Clears the reference only when the dialog was showing, so calling this twice is harmless.
	 */
	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Defers the first preview until the preview view has been laid out; the listener removes
	 * itself after a pass that does not throw, so it runs once.
	 */
	private void setupPreviewLayout() {
		ViewTreeObserver vto = preview.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					updatePreview();

					ViewTreeObserver vto = preview.getViewTreeObserver();
					vto.removeOnGlobalLayoutListener(this);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}

	/**
	 * Only selected items whose resolved file exists are encoded; if fewer than two remain,
	 * nothing happens and no dialog is shown. imageIds keeps the same order as fileList.
	 */
	private void createGif() {
		ArrayList fileList = new ArrayList();
		ArrayList imageIds = new ArrayList();
		for (ImageItem item : (ArrayList<ImageItem>) items) {
			if (item.selected) {
				File f = new File(MediaPathUtil.resolvePath(this, item.imageId));
				if (f.exists()) {
					fileList.add(f);
					imageIds.add(item.imageId);
				}
			}
		}
		if (fileList.size() < 2) {
			return;
		}

		showWaitDialog();
		// The timestamp in the name keeps repeated exports from overwriting each other.
		final File gifFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image__" + System.currentTimeMillis() + ".gif");
		GifEncoder encoder = new GifEncoder();
		encoder.encode(fileList, getDelay(), gifFile, new GifEncoder.Listener() {
			@Override
			public void onProgress(int i, int total) {

			}

			@Override
			public void onComplete(boolean success) {
				Uri imageUri = null;
				try {
					if (success) {
						try {
							// Blocks until the media scanner returns the new content URI; a null
							// URI ends the flow with the failure toast shown.
							imageUri = MediaScanCommander.scanFileBlocking(gifFile);
						} catch (InterruptedException e) {
							AppLog.logThrowable(e);
						}
					}

					// A failed encode leaves imageUri null too, so both failure kinds end with the
					// same toast.
					if (imageUri == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								Toasts.showResToastDuration(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
							}
						});
						return;
					}

					// The media store id is the last segment of the content URI returned by the
					// scan.
					String imageId = imageUri.getLastPathSegment();
					String imagePath = null;
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(imageUri, null, null, null, null);
						// Reads the first row's DATA column for the file path; any failure here
						// closes the cursor and returns without a toast, leaving only the finally
						// block to dismiss the dialog.
						cursor.moveToNext();

						imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
					} catch (Exception e) {
						AppLog.logThrowable(e);
						if (cursor != null) {
							cursor.close();
						}
						return;
					}

					final String _imageId = imageId;
					final String _imagePath = imagePath;

					if (isFinishing()) {
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							dismissWaitDialog();
							// Both id and path must be non-empty to return a result; the caller
							// gets the new GIF's id and path plus the ids actually encoded.
							if (success && StringUtils.isNotEmpty(_imageId) && StringUtils.isNotEmpty(_imagePath)) {
								Intent intent = new Intent();
								intent.putExtra("image_id", _imageId);
								intent.putExtra("image_path", _imagePath);
								intent.putStringArrayListExtra("selected_image_ids", imageIds);
								setResult(RESULT_OK, intent);
								finish();
							} else {
								Toasts.showResToastDuration(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
							}
						}
					});
				} finally {
					// the wait dialog is dismissed on every path once encoding has ended
					if (isFinishing()) {
						// When the activity is finishing, the UI is not touched at all.
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissWaitDialog();
						}
					});
				}
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						dismissWaitDialog();
						Toasts.showResToastDuration(GifEditActivity.this, R.string.mgif_gif_complete_err, Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}

	/**
	 * Collects the selected files without checking that they exist, unlike createGif.
	 */
	private void updatePreview() {
		ArrayList filelist = new ArrayList();
		int cnt = 0;
		for (ImageItem item : (ArrayList<ImageItem>) items) {
			if (item.selected) {
				cnt++;
				filelist.add(new File(MediaPathUtil.resolvePath(GifEditActivity.this, item.imageId)));
			}
		}

		if (cnt >= 2) {
			if (doneButton.isEnabled() == false) {
				doneButton.setEnabled(true);
			}

			final ArrayList files = filelist;
			// The list captured here is handed to the preview 100 ms later and restarted with the
			// delay read at that moment.
			preview.postDelayed(new Runnable() {
				@Override
				public void run() {
					preview.setImageFileList(files);
					preview.startPreview(getDelay());
				}
			}, 100);
		} else {
			if (doneButton.isEnabled()) {
				doneButton.setEnabled(false);
			}
			preview.stopPreview();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_edit);
		setTitle(R.string.mgif_edit_gif_title);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		final ArrayList<String> ids = intent.getStringArrayListExtra("image_ids");
		final ArrayList<String> thumbUrls = intent.getStringArrayListExtra("image_thumb_urls");
		// The two lists are paired by index, so any mismatch in size ends the screen.
		if (ids == null || ids.size() <= 0 || thumbUrls == null || thumbUrls.size() <= 0 || ids.size() != thumbUrls.size()) {
			finish();
			return;
		}

		// The integer division already rounds down, so Math.round changes nothing: 9 ids give 5
		// columns, 3 ids give 2, which is then raised to the minimum of 4.
		int num = Math.round((ids.size() + 1) / 2);
		if (num < 4) {
			num = 4;
		}

		// Each thumbnail is a square share of the screen width less 30 dp, split across num
		// columns.
		itemSize = (DensityUtil.getScreenWidth(GifEditActivity.this) - (int) DensityUtil.dpToPx(30.0F)) / num;

		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createGif();
			}
		});

		delaySeekBar = (SeekBar) findViewById(R.id.sb_delay);
		preview = (GifEncPreview) findViewById(R.id.gifEncPreview);
		imageList = (HorizontalListView) findViewById(R.id.rv_image);

		// Set before the listener is attached, so this does not trigger a preview; the starting
		// delay is 550 ms.
		delaySeekBar.setProgress(7);

		// More than four images get a two-row-high strip, otherwise one row.
		if (ids.size() > 4) {
			android.view.ViewGroup.LayoutParams lp = imageList.getLayoutParams();
			lp.height = itemSize * 2;
		} else {
			android.view.ViewGroup.LayoutParams lp = imageList.getLayoutParams();
			lp.height = itemSize;
		}

		adapter = new ThumbnailAdapter();
		imageList.setAdapter(adapter);

		for (int i = 0; i < ids.size(); i++) {
			ImageItem item = new ImageItem(ids.get(i), new File(thumbUrls.get(i)), true);
			items.add(item);
		}
		adapter.notifyDataSetChanged();

		setupPreviewLayout();

		delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				double speed = getDelay();
				// Shows the delay in seconds, for example 550 ms becomes "0.55".
				Toasts.showToastDuration(GifEditActivity.this, getString(R.string.mgif_gif_speed_seconds, String.valueOf(speed / 1000)), Toast.LENGTH_SHORT);
			}
		});
		displayOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gif_image_error).cacheInMemory(true).considerExifParams(true).build();
	}

	/**
	 * One thumbnail entry: the media id used for resolving and loading, its thumbnail file, and
	 * whether it goes into the GIF.
	 */
	class ImageItem implements Serializable {
		String imageId;
		File file;
		boolean selected;

		public ImageItem(String imageId, File file, boolean selected) {
			this.imageId = imageId;
			this.file = file;
			this.selected = selected;
		}
	}

	class ThumbnailAdapter extends BaseAdapter implements View.OnClickListener {
		private final int viewType = 1;
		private AtomicBoolean changed = new AtomicBoolean(false);

		public ThumbnailAdapter() {
		}

		/**
		 * A click sets changed and notifies; the next count query clears the flag and notifies
		 * once more.
		 */
		@Override
		public int getCount() {
			if (changed.get()) {
				changed.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item_gif_edit_image, parent, false);
				holder = new ViewHolder();
				holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
				holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.count = (TextView) convertView.findViewById(R.id.tv_count);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageItem item = (ImageItem) getItem(position);
			if (item != null) {
				// The label is the 1-based position, and its selected state mirrors whether the
				// image is included.
				holder.count.setText(Integer.toString(position + 1));
				holder.count.setSelected(item.selected);

				// The position is stored under the photo view's id so onClick can find the item
				// after views are recycled.
				holder.photo.setTag(R.id.iv_photo, position);
				holder.photo.setOnClickListener(adapter);
				// The placeholder is set first so a recycled view does not show the previous image
				// while the new one loads.
				holder.photo.setImageResource(R.drawable.file_img_icon);
				if (item.file.exists()) {
					ImageLoader.getInstance().displayImage(Uri.fromFile(item.file).toString(), holder.photo, displayOptions);
				} else {
					// Without a thumbnail file, the image loads from its media store content URI
					// built from the id.
					ImageLoader.getInstance().displayImage(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.imageId).toString(), holder.photo, displayOptions);
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.iv_photo) {
				if (items == null)
					return;

				Object tag = v.getTag(R.id.iv_photo);
				if (tag != null && tag instanceof Integer) {
					int nPosition = (Integer) tag;
					if (nPosition >= 0 && nPosition < items.size()) {
						ImageItem item = (ImageItem) items.get(nPosition);
						item.selected = !item.selected;
						items.set(nPosition, item);
					}
				}
				// The preview is refreshed even when the tag was missing or out of range.
				changed.set(true);
				notifyDataSetChanged();
				updatePreview();
			}
		}

		class ViewHolder {
			ViewGroup root;
			ImageView photo;
			TextView count;
		}
	}
}
