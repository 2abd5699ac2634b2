/*
 * Shows an image whose file is read through a shell command. onCreate checks the intent extras and
 * starts a PictureLoadTask. Its background step copies the command's output for "cat <path>" into
 * a file in the app's private "TempDir", showing percent progress in a horizontal dialog. On
 * success it runs a trailing "echo Ended" command. The main-thread completion step then evicts the
 * copy's URI from the image loader's memory and disk caches and loads it into the image view. The
 * outer cancelled flag and the task's stopped flag, set by the Cancel button and onDestroy, stop
 * further writes and UI updates; the rotate button turns a ViewTouchImage by 90 degrees per click.
 */
package org.test.flashtest.browser.root.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import galvatro.GalvaTroManager;
import shell.command.LimitedCommand;
import shell.command.ShellCommand;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.viewer.zoom.ViewTouchImage;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;

public class PictureViewerAct2 extends MyActivity implements View.OnClickListener {
	public boolean created=false;
	private ImageView imageView;		
	private ImageView rotateButton;
	private TextView zoomValueView;
	private File cachedFile;
	private PictureLoadTask loadTask;
	/**
	 * Set once by the task's cancelRequest; downloadInBackground reads it to skip the trailing
	 * command and delete the partial copy.
	 */
	private boolean cancelled;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageSize targetSize;
	private DisplayImageOptions displayOptions;
	private int zoomMode=0;
	
	/**
	 * Keeps the current LimitedCommand in request so cancelRequest can complete it, and increments
	 * requestId per command, so the first task's download gets id 0 and the trailing echo gets id
	 * 1.
	 */
	class PictureLoadTask extends CommonTask {
		private String filePath;
		private long fileSize;
		private ProgressDialog progressDialog;
		private boolean stopped;
		private int requestId;
		private LimitedCommand request;

		public PictureLoadTask(String filePath, long fileSize) {
			this.filePath = filePath;
			this.fileSize = fileSize;
			this.stopped = false;
			this.requestId = 0;
		}

		/**
		 * The cancelled guard makes this run at most once. It completes the pending command, stops
		 * the task so onData drops later chunks, and closes the dialog.
		 */
		private void cancelRequest() {
			if (!cancelled) {
				if (this.request != null) {
					this.request.complete(2);
				}
				this.stopTask();
				cancelled = true;
				progressDialog.dismiss();
			}
		}

		/**
		 * Writes the output of the given commands to savePath; returns true if the commands ran and
		 * every write succeeded.
		 */
		private boolean downloadFile(String[] commands, final String savePath) {
			File saveFile = new File(savePath);
			if (saveFile.exists()) {
				saveFile.delete();
			}

			boolean result = false;
			FileOutputStream fos=null;
			try{				
				fos=new FileOutputStream(saveFile);
				final DataOutputStream dat = new DataOutputStream(new BufferedOutputStream(fos));
				// A one-element array lets the anonymous callback report a write error back to
				// this method, since captured locals must be effectively final.
				final boolean[] writeFailed = new boolean[1];
				this.request = new LimitedCommand(requestId++, this.fileSize, commands) {
					@Override
					public void onTimedOut() {
						AppLog.logDebug("PictureViewerAct2", "onTimeout");
					}

					@Override
					public void onData(byte[] data, int offset, int length, boolean isStdOut) {
						// Drops chunks once the command has finished or failed, or the task was
						// stopped, so nothing is written to the copy after a cancel.
						if(finished||failed||PictureLoadTask.this.stopped){
							return;
						}
						try {
							dat.write(data, offset, length);
							PictureLoadTask.this.publishProgress(new Long[]{this.bytesRead, PictureLoadTask.this.fileSize});
						} catch (IOException e) {
							writeFailed[0] = true;
							AppLog.logThrowable(e);
						}
						super.onData(data, offset, length, isStdOut);
					}
				};
				if (GalvaTroManager.getInstance().execute(this.request) == false) {
					AppLog.logDebug("PictureViewerAct2", "Fail (" + commands + ")");
				}else{
					// The result is true only when execute reports success and no chunk write
					// threw.
					result = !writeFailed[0];
				}
				// Pushes buffered bytes into fos, which the finally block closes; dat itself is
				// never closed, so this flush is what gets the last bytes to disk.
				dat.flush();
			}catch(Exception e){
				result = false;
				AppLog.logThrowable(e);
			}finally{
				try{
					if(fos!=null) fos.close();
				}catch(Exception e){
					AppLog.logThrowable(e);
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isFinishing()) return;
			progressDialog = ProgressDialogs.createProgressDialog(PictureViewerAct2.this);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PictureLoadTask.this.cancelRequest();
						}
					});
			// Back cannot dismiss the dialog, so the load ends only through the Cancel button's
			// cancelRequest or completion.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadInBackground((Void[]) params);
		}

		protected Boolean downloadInBackground(Void... params) {
			if(isFinishing()) return false;
			boolean result=false;
			// Keeps the name after the last '/', so "/data/x/a.jpg" becomes "a.jpg"; a path with
			// no '/' gives idx -1 and keeps the whole string.
			int idx=filePath.lastIndexOf('/');
			String sn= filePath.substring(idx+1);
		    File dir = getDir("TempDir", Context.MODE_PRIVATE);
		    cachedFile=new File(dir,sn);		        
			// The path is quoted before going into the shell command line.
			String[] commands = { "cat " + ShellCommand.quote(filePath) };
			result = downloadFile(commands, cachedFile.getAbsolutePath());
			// After a good copy, the result becomes that of a second "echo Ended" command. After a
			// failure or a cancel, the partial copy is deleted.
			if (result && cancelled == false) {
				String sep = "echo Ended";
				StringBuilder sb = new StringBuilder();
				result = GalvaTroManager.getInstance().runCommand(requestId++, new String[] { sep }, sb, 0);
			} else {
				if(cachedFile.exists()) cachedFile.delete();
			}
			AppLog.logDebug("PictureViewerAct2", "result=" + result);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			onDownloadDone((Boolean) result);
		}

		protected void onDownloadDone(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Skips the UI work when the task was stopped by cancelRequest or onDestroy,
			// cancelled, or the activity is finishing.
			if(stopped||isCancelled()||isFinishing()) return;			
			if(result){
				// Marking the task stopped makes any later stopTask call, such as the one in
				// onDestroy, a no-op.
				stopped=true;
				Uri uri=Uri.fromFile(cachedFile);				
				String uriStr = uri.toString();
				// Evicting the URI from both caches makes the image load from this fresh copy, not
				// from a cached bitmap of an earlier file with the same name.
				MemoryCacheUtils.removeFromCache(uriStr, imageLoader.getMemoryCache());
				DiskCacheUtils.removeFromCache(uriStr, imageLoader.getDiskCache());
            	imageLoader.loadImage(uriStr, targetSize, displayOptions, new SimpleImageLoadingListener() {
            		@Override
            		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            			imageView.setImageBitmap(loadedImage);
            		}
            	});
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}
		
		protected void updateProgress(Long... values) {
			long now=values[0].longValue();
			long total=values[1].longValue();
			// Rounds to the nearest percent: 512 of 2048 bytes gives 51200 / 2048 = 25.0, plus
			// 0.5, truncated to 25. onCreate rejects a size of zero or less, so total is never
			// zero here.
			double r = (double)now*(double)100;
			double r2 =r/(double)total;
			int percent=(int)(r2+0.5);			
			progressDialog.setProgress(percent);
		}


		public void stopTask() {
			if(stopped==false){
				cancel(false);
				stopped=true;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		ViewerSettings s = ViewerSettings.getInstance();
		// The theme and the window feature must be set before super.onCreate and setContentView,
		// or Android ignores or rejects them.
		if(s.appTheme==1)	{
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		try{
			created=true;
			setContentView(R.layout.root_picture_viewer);
			
			imageView=(ImageView)findViewById(R.id.imageView);
			rotateButton=(ImageView)findViewById(R.id.rotateIv);
			zoomValueView=(TextView)findViewById(R.id.zoomValueTv);
			rotateButton.setOnClickListener(this);	
		}catch (Throwable e) {
			AppLog.logThrowable(e);
		}
		
		Intent intent =getIntent();
		if(intent==null){
			finish();
			return;
		}
		// Both extras are required, and the size must be positive because updateProgress divides
		// by it.
		if(intent.hasExtra("intent_file_path")==false || intent.hasExtra("intent_file_Size")==false){
			finish();
			return;
		}
		
		String filePath = intent.getStringExtra("intent_file_path");
		long fileSize= intent.getLongExtra("intent_file_Size",0);
		if(fileSize<=0){
			finish();
			return;
		}

		// Decoding targets 800x800, and the options show a transparent placeholder while loading
		// and on failure.
		targetSize = new ImageSize(800, 800);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();		
		loadTask = new PictureLoadTask(filePath, fileSize);
		loadTask.startTask(new Void[]{null});
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}
	
	@Override
	public void onClick(View v) {
		if (rotateButton == v) {
			if (imageView instanceof ViewTouchImage) {
				ViewTouchImage touchImage = (ViewTouchImage) imageView;
				// Wraps at a full turn: 270 + 90 = 360, and 360 % 360 = 0.
				int angle = touchImage.getAngle() + 90;
				angle = angle % 360;
				touchImage.setAngle(angle);
			}
		}
	}

	public void onZoomChanged(float scale, int zoomIdx) {
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt the running command, but the stopped flag makes onData
		// and the completion step ignore it.
		if(loadTask!=null) loadTask.stopTask();
	}

}
