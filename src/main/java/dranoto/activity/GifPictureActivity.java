/*
 * Opens the first image id from the intent as an animated GIF that can be zoomed, shared or
 * closed. onCreate starts LoadGifTask on the thread pool. doInBackground resolves the id to a
 * file, records it for sharing and reads it whole into memory. onPostExecute hands the bytes to
 * ZoomGifImageView, whose load listener either reveals the view and starts a GifPlayer or hides it
 * when the movie reports zero size. onDestroy cancels the task and releases the views and player.
 */
package dranoto.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import viewer.GifPlayer;

import media.MediaPathUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import dranoto.giflib.GifImageView;
import dranoto.giflib.ZoomGifImageView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUris;

public class GifPictureActivity extends MyActivity implements View.OnClickListener {
	private ZoomGifImageView zoomGifView;
	private GifImageView gifView;
	private ImageView previewImage;
	private ProgressBar progressBar;
	private ImageButton shareButton;
	private ImageButton cancelButton;
	private GifPlayer gifPlayer;
	private LoadGifTask loadTask;
	private File gifFile;

	/**
	 * The URI comes from FileUris given the intent; when a file provider is in use, it is also
	 * attached as ClipData.
	 */
	private void shareFile(File file) {
		Intent intent = new Intent();
		Uri uri = FileUris.getShareUri(file, intent);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (FileUris.useFileProvider()) {
			ClipData clipData = ClipData.newRawUri("", uri);
			intent.setClipData(clipData);
		}
		intent.setType("image/*");
		startActivity(Intent.createChooser(intent, "Share"));
	}

	@Override
	public void onClick(View v) {
		if (v == shareButton) {
			// gifFile is set before the read, so sharing is offered once the file is found, even
			// if reading it failed.
			if (gifFile != null) {
				shareFile(gifFile);
			}
		} else if (v == cancelButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_picture);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		final ArrayList<String> ids = intent.getStringArrayListExtra("image_ids");
		if (ids == null || ids.size() <= 0) {
			finish();
			return;
		}

		zoomGifView = (ZoomGifImageView) findViewById(R.id.iv_movie_gif);
		gifView = (GifImageView) findViewById(R.id.iv_gif);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		shareButton = (ImageButton) findViewById(R.id.btn_share);
		cancelButton = (ImageButton) findViewById(R.id.btn_cancel);

		progressBar.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		loadTask = new LoadGifTask(ids.get(0));
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancelLoading();
		}

		if (zoomGifView != null) {
			zoomGifView.clear();
			zoomGifView.recycle();
		}
		if (gifView != null) {
			gifView.stopAnimation();
			gifView.clear();
		}
		if (gifPlayer != null) {
			gifPlayer.cleanup();
		}
		if (previewImage != null) {
			previewImage.setImageDrawable(null);
		}
	}

	/**
	 * cancelled marks both a cancel request and finished loading, so cancelLoading after
	 * completion does nothing.
	 */
	class LoadGifTask extends AsyncTask {
		String path;
		boolean cancelled = false;

		LoadGifTask(String path) {
			this.path = path;
		}

		/**
		 * Stops on an explicit cancel, an AsyncTask cancel or a finishing activity.
		 */
		private boolean shouldStop() {
			return cancelled || isCancelled() || isFinishing();
		}

		@Override
		protected byte[] doInBackground(Object... params) {
			if (shouldStop()) {
				return null;
			}

			File file = new File(MediaPathUtil.resolvePath(GifPictureActivity.this, path));
			if (!file.exists()) {
				return null;
			}

			RandomAccessFile rf = null;
			try {
				gifFile = file;

				rf = new RandomAccessFile(file, "r");
				// The buffer is sized to the whole file and filled by one read; OutOfMemoryError
				// is caught separately because it is not an Exception.
				byte bbuf[] = new byte[(int) rf.length()];
				rf.read(bbuf);
				return bbuf;
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			} finally {
				if (rf != null) {
					try {
						rf.close();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
			return null;
		}

		/**
		 * Touches the progress bar, so it must run on the UI thread; cancel(false) lets a read
		 * already in progress finish.
		 */
		public void cancelLoading() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			byte[] gifBytes = (byte[]) o;
			if (shouldStop()) {
				cancelled = true;
				return;
			}

			// Marking done here keeps onDestroy's cancelLoading from hiding the bar or cancelling
			// again.
			cancelled = true;//set cancelled status to complete loading

			if (gifBytes != null) {
				// The listener is registered before setBytes so it is in place when the bytes
				// load.
				zoomGifView.setOnGifImageLoadListener(new GifImageView.OnGifImageLoadListener() {
					@Override
					public void onLoaded() {
						if (isFinishing()) {
							return;
						}

						try {
							// A movie with zero width and height is treated as not decodable and
							// stays hidden.
							if (zoomGifView.getMovie().width() == 0 && zoomGifView.getMovie().height() == 0) {
								zoomGifView.setVisibility(View.GONE);
								progressBar.setVisibility(View.GONE);
							} else {
								progressBar.setVisibility(View.GONE);
								zoomGifView.setVisibility(View.VISIBLE);

								gifPlayer = new GifPlayer(zoomGifView);
								gifPlayer.update();

								zoomGifView.requestLayout();
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				});
				try {
					zoomGifView.setBytes(gifBytes);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// Animation is started even if setBytes threw.
				zoomGifView.startAnimation();
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
