/*
 * Copies a database file, found by the path of the intent's data URI, into AppPaths.rootExplrDir
 * through a ShellStreamReader, then opens DBViewer on the copy. onCreate starts a DbFileTask. Its
 * pre step shows a spinner, and its background step copies in 1024-byte chunks and starts the
 * viewer only when the copy ran to the end of the stream. Its post step dismisses the spinner and
 * finishes this activity whatever the outcome. Back presses are ignored while the spinner is up,
 * and onDestroy stops the task, ending the copy loop at its next chunk.
 */
package org.test.flashtest.browser.root.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.settings.AppPaths;
import rootstream.ShellStreamReader;

import dk.andsen.asqlitemanager.DBViewer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;

@Deprecated
public class SqliteViewerAct extends MyActivity {
	private final String logTag="SqliteViewerAct";
	private DbFileTask copyTask;
	private ShellStreamReader dbReader;
	private Vector pendingItems=new Vector();		
	private File dbFile;
	private Uri dbUri;
	private ProgressDialog progressDialog=null;
    
    /**
     * Returns true only when it created a dialog; while one is showing, further calls do nothing.
     */
    private boolean showProgress() {
        boolean created = false;
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(SqliteViewerAct.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            created = true;
        }
        return created;
    }
    
    /**
     * Clearing the field lets onBackPressed work again and lets showProgress create a new dialog.
     */
    private void dismissProgress() {
        Dialog dialog = progressDialog;
        if (dialog != null) {
        	dialog.dismiss();            
            progressDialog = null;
        }
    }    
    
	class DbFileTask extends CommonTask{
		/**
		 * Checked before the streams open and after each chunk read; once it is set, copyDatabase
		 * returns false and the viewer is not started.
		 */
		private boolean stopped;	
		
		public DbFileTask() {
			stopped=false;			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		/**
		 * Any exception from copying is logged and swallowed, so the post step still runs and
		 * finishes the activity.
		 */
		protected Void doInBackground(Void... params) {
			if (stopped) return null;
			try{
				if(copyDatabase() && dbFile!=null && dbFile.exists()){
					Intent intent = new Intent(SqliteViewerAct.this, DBViewer.class);
					intent.putExtra("db", dbFile.getPath());
					intent.putExtra("file_caption", dbUri.getPath());
					startActivity(intent);					
				}
			}catch(Exception e){
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			finish();
			if(stopped||isCancelled()){
				return;
			}
		}
		
		public void stopTask() {
			if(stopped==false){
				stopped=true;
				// Unlike the picture viewer's task, this cancels with interruption allowed.
				cancel(true);
			}
		}			
		
	    /**
	     * Returns true only if the intent has a data URI, both streams opened, and the loop ended
	     * at end of stream and not because of a stop.
	     */
	    private boolean copyDatabase() throws IOException {
	    	Intent intent = getIntent();
	    	if(intent==null) return false;
	    	
	    	dbUri=intent.getData();
	    	if(dbUri==null) return false;
	    	
	        InputStream is = null;
	        OutputStream os=null;
	        if(stopped) {
	        	return false;
	        }
	        is = openStream(dbUri);
	        if(is==null) return false;
	       	StringBuilder sb=new StringBuilder();
	       	os = openOutput(dbUri, sb);
	       	try {
	       	if(os==null || stopped) {
	       		return false;
	       	}

	        byte[] buffer = new byte[1024];
	        int rb;
	        // The read happens before the stopped check, so one chunk may be read and then
	        // discarded after a stop.
	        while ((rb = is.read(buffer)) != -1 && !stopped) {
	            os.write(buffer, 0, rb);
	        }
	        os.flush();
	        os.close();
	       	} finally {
	        releaseStream(is);
	        releaseStream(os);
	       	}
	        return !stopped;
	    }
		
	    /**
	     * Also closes and clears the shared dbReader. The first call in copyDatabase's finally
	     * block closes the reader with the input stream, and the second finds it already null.
	     */
	    public void releaseStream(Closeable c) {
	    	if(dbReader!=null){
	        	dbReader.close();
	        	dbReader =null;
	    	}
	    	
	    	if(c!=null){
	            try {
					c.close();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
	    	}
	    }

	    /**
	     * Reads the file by path through a started ShellStreamReader. If the reader yields no
	     * stream, it is closed; any throwable is logged, and the caller gets null.
	     */
	    public InputStream openStream(Uri uri) {
	    	if(uri==null) return null;
	    	InputStream is = null;
	    	try {
				String path=uri.getPath();
				dbReader = new ShellStreamReader(path);
				dbReader.start();
				is =dbReader.getStream();
				if(is==null){
					dbReader.close();
				}
			} catch (Throwable e) {	
				AppLog.logErrorWithThrowable(logTag, uri.toString(), e);
			}
	        return is;
	    }
	    
	    /**
	     * The copy is named after the source file's name, so two sources with the same name
	     * overwrite each other. The directory is created if missing, and the copy's path is
	     * appended to output.
	     */
	    public OutputStream openOutput(Uri uri, StringBuilder output) {
	        OutputStream os = null;
	        if(uri==null) return os;
	        try {
	        	String path=uri.getPath();
	        	File file=new File(path);
				File rootExplrDir=new File(AppPaths.rootExplrDir);
				if(rootExplrDir.exists()==false)rootExplrDir.mkdirs();
				dbFile=new File(rootExplrDir,file.getName());
				output.append(dbFile.getPath());
	            os= new FileOutputStream(dbFile);
			} catch (Throwable e) {
				AppLog.logErrorWithThrowable(logTag, uri.toString(), e);
			}
	        return os;
	    }
	
		
	}
	

	@Override
	public void onBackPressed() {
		// The spinner is not cancelable, so back is ignored until dismissProgress clears it.
		if(progressDialog!=null) return;
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		copyTask = new DbFileTask();
		copyTask.startTask(new Void[]{null});
	}
	
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(copyTask!=null){
			copyTask.stopTask();
		}
	}
	

    
}
