/*
 * Lets the user browse audio files recorded in the device media store and hand a chosen set of
 * file paths back to the calling activity. On creation it fills a spinner with either folders or
 * album names. Picking an entry starts an AudioLoadTask, whose new AudioAdapter queries the media
 * store off the UI thread; only when that task finishes is its adapter installed on the
 * three-column grid and stored in the adapter field. Selection is kept on each AudioItem, toggled
 * by its checkbox or by the menu, and the select button turns the selected files that still exist
 * into the activity result.
 */
package com.renvanix.audio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filesearch.DbErrors;
import imageoptions.OptionsFactory;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import imagelistener.ImageScrollListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CustomAudioActivity extends MyAppCompatActivity implements View.OnClickListener {
	private Toolbar m_actionBar;
	private Spinner albumSpinner;
	private RecyclerView photoGrid;
	private Button selectButton, cancelButton;
	private View loadingBar;
	private BitmapDrawable defaultIcon;
	/**
	 * Sorted, duplicate-free album titles; the spinner's array and the album listener's position
	 * lookup both come from this set's iteration order, so their positions line up.
	 */
	private Set albumNames = new TreeSet();
	/**
	 * Full folder paths, one per folder spinner entry and in the same order, so spinner position i
	 * loads paths element i; both folder queries append to it alongside the labels.
	 */
	private ArrayList paths = new ArrayList();
	/**
	 * Decides both which spinner onCreate builds and which where clause loadItems uses; it starts
	 * false.
	 */
	private boolean albumMode = false; //if it's true, use album
	/**
	 * Adapter currently shown in the grid; it stays null until the first load task completes,
	 * which is why the menu actions and the select button check it.
	 */
	private AudioAdapter adapter;
	/**
	 * Most recent load task; the previous one is stopped before each replacement.
	 */
	private AudioLoadTask loadTask;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_server_gallery);
		
		// Must run before the spinner setup, which uses albumSpinner and loadingBar.
		buildUp();
		
		if(albumMode){
			setupAlbumSpinner();
		}else{
			setupFolderSpinner();
		}
		// Display options passed to the image loader for every thumbnail that bind requests.
		imageOptions = OptionsFactory.createAudioOptions();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Clearing the shared record of loaded URIs makes thumbnails fade in again the next time
		// this picker opens.
		FirstLoadFadeListener.loadedUris.clear();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }
    
    private void buildUp() {
        m_actionBar = (Toolbar) findViewById(R.id.toolBar);
        m_actionBar.inflateMenu(R.menu.wt_mainactionbarmenu);
        
        setSupportActionBar(m_actionBar);

        
		selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

		albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
		//prompt is used by the popup in dialog mode
		String prompt = getString(R.string.msg_select_album);
		albumSpinner.setPrompt(prompt);

        

		loadingBar = findViewById(R.id.loadingBar);
		// Shown straight away; it is hidden by the spinner setup when there is nothing to load, or
		// by the load task when it finishes.
		loadingBar.setVisibility(View.VISIBLE);

		photoGrid = (RecyclerView) findViewById(R.id.phoneImageGrid);
		setupGrid();

		TextView tv = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
		tv.setText(R.string.loading);

		selectButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

        // Placeholder put on each thumbnail before its real image is requested.
        defaultIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_audio_icon);
	}
	
	private void showMessageBox(String strTitle, String strMessage) {
		new RoundCornerAlertDialogBuilder(this).setTitle(strTitle).setMessage(strMessage)
				.setPositiveButton(R.string.ok, null).create().show();
	}
	
	/**
	 * Builds one spinner entry per folder that holds audio and starts loading the first one. If
	 * the distinct-folder query fails with an error that DbErrors classifies as an invalid column,
	 * folders are derived from bucket rows instead; any other failure finishes the activity
	 * without building the spinner.
	 */
	private void setupFolderSpinner() {
		paths.clear();
		ArrayList<String> folders = new ArrayList();
		ContentResolver resolver = getContentResolver();
		try {
			queryFolderNames(resolver, folders);
		} catch(Exception e) {
			if(DbErrors.isInvalidColumnError(e)) {
				queryAlbumFolders(resolver, folders);
			} else {
				finish();
				return;
			}
		}

		String[] albumItems = folders.toArray(new String[folders.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item_dark, albumItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		albumSpinner.setAdapter(adapter);

		albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int pos, long id) {
				if (pos >= 0 && pos < paths.size()) {
					// Stopping the old task sets its adapter's stopped flag, so that cursor loop
					// ends early instead of competing with the new load.
					if(loadTask != null) loadTask.stopTask();
					loadTask = new AudioLoadTask((String) paths.get(pos));
					loadTask.startTask(new Void[]{null});
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});

        // With no folders no task is started, so nothing else would hide the loading bar.
        if (albumItems != null && albumItems.length > 0) {
    		loadTask = new AudioLoadTask((String) paths.get(0));
    		loadTask.startTask(new Void[]{null});
        } else {
        	loadingBar.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Asks SQLite for distinct file paths with the display name removed, which leaves the
	 * directory part. For example "/sdcard/Music/a.mp3" with display name "a.mp3" becomes
	 * "/sdcard/Music/", whose File name, and so its spinner label, is "Music". Empty results are
	 * skipped. The cursor is closed in finally, and an exception from the query still reaches
	 * setupFolderSpinner, which decides on the fallback.
	 */
	private void queryFolderNames(ContentResolver resolver, ArrayList<String> folders) {
		Cursor c = null;
		String[] columns = {"distinct replace(" + Audio.Media.DATA + ", " + Audio.Media.DISPLAY_NAME + ", '')"};
		try {
			c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, columns, 
					null /* selection */, null, null /* sort */);
			if(c != null && c.getCount() > 0) {
				while(c.moveToNext()) {
					String filePath = c.getString(0);
					if(StringUtils.isNotEmpty(filePath)) {
						folders.add(new File(filePath).getName());
						paths.add(filePath);
					}
				}
			}
		} finally {
			if(c != null) c.close();
		}
	}
	
	/**
	 * Walks every audio row sorted by bucket display name and adds a folder whenever the
	 * name-plus-id key differs from the previous row's. Since only adjacent rows are compared, it
	 * depends on that sort to keep each bucket's rows together. The folder path is the file path
	 * up to its last slash: "/sdcard/Music/a.mp3" gives "/sdcard/Music", labelled "Music".
	 */
	private void queryAlbumFolders(ContentResolver resolver, ArrayList<String> folderName) {
		String[] columns = new String[] {MediaStore.Audio.Media.BUCKET_ID, 
				MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.DATA};
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	    		columns, null /* selection */, null, MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);

		if(c != null) {
			try {
				int folderCol = c.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
				int folderIdCol = c.getColumnIndex(MediaStore.Audio.Media.BUCKET_ID);
				int dataCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);
				String prev = "";

				while(c.moveToNext()) {
					String filePath = c.getString(dataCol);
					int folderId = c.getInt(folderIdCol);
					// The bucket id is appended so two folders that share a display name still
					// count as different keys.
					String folder = c.getString(folderCol) + "_" + folderId;
					
					if (!prev.equals(folder)) {
						String[] tfs = filePath.split("/");
						// A path that splits into fewer than two parts is skipped and does not
						// update prev.
						if (tfs != null && tfs.length >= 2) {
							String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
							folderName.add(new File(folderPath).getName());
							paths.add(folderPath);
							prev = folder;
						}
					} 
				}
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Collects album titles into the sorted set, logging any query error and continuing with
	 * whatever was gathered. It then builds the spinner from the set and loads the first album.
	 * The listener maps a position back through albumNames.toArray(), which yields the same order
	 * as albumItems.
	 */
	private void setupAlbumSpinner() {
        try {
            ContentResolver resolver = getContentResolver();
            String[] cols = {BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM};
            Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
            						cols, null, null, MediaStore.Audio.AlbumColumns.ALBUM + " ASC");

            if(c != null && c.moveToFirst()) {
                do{
                	String title = c.getString(c.getColumnIndexOrThrow(
                			MediaStore.Audio.AlbumColumns.ALBUM));
                	
                	int albumId = c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID));
                	ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                	albumNames.add(title);
                } while(c.moveToNext());
            }
            c.close();
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }

        String[] albumItems = new String[albumNames.size()];
        albumItems = (String[]) albumNames.toArray(albumItems);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item_dark, albumItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		albumSpinner.setAdapter(adapter);

		albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView parent, View v, int pos, long id) {
		        if (pos >= 0 && pos < albumNames.size()) {
		            String album = (String) albumNames.toArray()[pos];
		            if(loadTask != null) loadTask.stopTask();
		            loadTask = new AudioLoadTask(album);
		            loadTask.startTask(new Void[]{null});
		        }
		    }
		    @Override
		    public void onNothingSelected(AdapterView parent) {
		    }
		});
		
        if (albumItems != null && albumItems.length > 0) {
    		loadTask = new AudioLoadTask(albumItems[0]);
    		loadTask.startTask(new Void[]{null});
        } else {
        	loadingBar.setVisibility(View.GONE);
        }
	}
	
	/**
	 * One media-store row as shown in the grid; selected is its only field changed after loading,
	 * by the checkbox and the menu actions, and it is read by the select button.
	 */
	static class AudioItem {
		int id;
		int albumId;
		String filePath;
		String artist;
		String title;
		String displayName;
		Uri albumArtUri;
		boolean selected; 
	}
	
	class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView thumbView;
		CheckBox checkBox;
		TextView nameView;
		
		public AudioViewHolder(View itemView) {
			super(itemView);
			thumbView = (ImageView)itemView.findViewById(R.id.thumbIv);
			checkBox = (CheckBox)itemView.findViewById(R.id.itemCheckBox);
			nameView = (TextView)itemView.findViewById(R.id.nameTv);
		}

		/**
		 * Both tags are rewritten on every bind, so clicks on a recycled holder always refer to
		 * the row it now shows. The default icon goes in first so a recycled thumbnail does not
		 * keep the previous row's image while the new one loads. A non-empty file path is used as
		 * a file URI image source; the album art URI is used only when there is no path.
		 */
		public void bind(int position, final AudioItem item, final ImageLoadingListener imageListener) {
			thumbView.setTag(item);
			thumbView.setOnClickListener(this);
			thumbView.setTag(R.id.thumbImageUniversalLoader, position);
			
			checkBox.setTag(item);
			checkBox.setChecked(item.selected);
			checkBox.setOnClickListener(this);

	        thumbView.setImageDrawable(defaultIcon);
			if (StringUtils.isNotEmpty(item.filePath)) {
				Uri imageUri = Uri.fromFile(new File(item.filePath));
				imageLoader.displayImage(imageUri.toString(), thumbView, imageOptions, imageListener);
			} else if (item.albumArtUri != null){
				imageLoader.displayImage(item.albumArtUri.toString(), thumbView, imageOptions, imageListener);
			}

			String name = item.title;
			nameView.setText(name);
			nameView.setFocusable(true);
			// Selecting the name view lets a long title scroll if the layout sets marquee
			// ellipsizing.
			nameView.setSelected(true);
		}

		/**
		 * Both the checkbox and the flag are set from the item's flag rather than from the
		 * checkbox state, so the two stay consistent even after the menu actions change
		 * selections.
		 */
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if(obj != null && obj instanceof AudioItem) {
				AudioItem item = (AudioItem)obj;
				if(v instanceof CheckBox) {
					CheckBox cb = (CheckBox)v;
					if(item.selected) {
						cb.setChecked(false);
						item.selected = false;
					} else {
						cb.setChecked(true);
						item.selected = true;
					}
				} else if (v instanceof ImageView) {
					//show the item's title and file path
					showMessageBox(item.title, item.filePath);
				}
			}
		}
	}
	
	/**
	 * The select button returns RESULT_OK with "extra_select_files", a String array of the
	 * selected paths whose files still exist, in grid order. If no adapter is installed yet or
	 * none qualify, it returns RESULT_CANCELED. The cancel button finishes without setting a
	 * result here.
	 */
	@Override
	public void onClick(View v) {
		if(selectButton == v) {
			if(adapter != null) {
				ArrayList<String> filePaths = new ArrayList();
				for(int i=0; i<adapter.items.size(); i++) {
					AudioItem gi = (AudioItem)adapter.items.get(i);
					if(gi.selected && new File(gi.filePath).exists()) {
						filePaths.add(gi.filePath);
					}
				}
				if(filePaths.size() > 0) {
					String[] outSelectedPaths = new String[filePaths.size()];
					filePaths.toArray(outSelectedPaths);
					Intent data = new Intent();
					data.putExtra("extra_select_files", outSelectedPaths);
					CustomAudioActivity.this.setResult(RESULT_OK, data);
					filePaths.clear();
					finish();
					return;
				}
			}
			
			CustomAudioActivity.this.setResult(RESULT_CANCELED);
			finish();
		} else if (cancelButton == v) {
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's language setting after a configuration change.
		FileIntentUtils.applyLanguage(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.menu_select_all) {
			if(adapter != null) {
				adapter.selectAll();
			}
			return true;
		} else if(id == R.id.menu_deselect_all) {
			if(adapter != null) {
				adapter.deselectAll();
			}
			return true;
		}

		// Every menu item is reported as handled, including ones not matched above.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadingBar.setVisibility(View.GONE);
		// Stops any load in progress so its adapter is never installed after the activity is gone.
		if(loadTask != null) loadTask.stopTask();
	}
	
	/**
	 * The URI list is static and synchronized, so it is shared by every adapter and every instance
	 * of this activity until onBackPressed clears it. A URI is appended on every completed load,
	 * so the same URI can appear more than once.
	 */
	private static class FirstLoadFadeListener extends SimpleImageLoadingListener {
		static final List loadedUris =  Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imageView = (ImageView) view;
				// The first time a URI arrives it fades in over 500 ms; later arrivals
				// set the bitmap directly. The URI is recorded after each load.
				boolean firstLoad = !loadedUris.contains(imageUri);
				if (firstLoad) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(bitmap);
				}
				loadedUris.add(imageUri);
			}
		}

	}
	
	private void setupGrid() {
	  // Three columns with gray dividers; the scroll listener receives the shared image loader
	  // with both of its flags set.
	  int colnum = 3;
	  GridLayoutManager layoutMgr = new GridLayoutManager(this, colnum);
	  photoGrid.setLayoutManager(layoutMgr);
	  DividerItemDecoration decor = new DividerItemDecoration(new ColorDrawable(0xFF606060));
	  photoGrid.addItemDecoration(decor);
	  
      photoGrid.addOnScrollListener(new ImageScrollListener(imageLoader, true, true));
	}
	
	/**
	 * Adapter created for one folder path or album name. loadItems fills items on the task's
	 * worker thread, and stopped is set from the UI thread by stopTask to end that fill early.
	 */
	class AudioAdapter extends RecyclerView.Adapter {
		public ArrayList items = new ArrayList();
		public boolean stopped = false;
		
		private String folder;
		private ImageLoadingListener imageListener = new FirstLoadFadeListener();
		private AtomicBoolean loading = new AtomicBoolean(false);
		private LayoutInflater inflater;
		
		public AudioAdapter(String folderName) {
			inflater = (LayoutInflater)getSystemService("layout_inflater");
			folder = folderName;
		}

		public void bindItem(AudioViewHolder holder, int position) {
			if (position < 0 || position >= items.size()) {
				return;
			}
			holder.bind(position, (AudioItem) items.get(position), imageListener);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
			return new AudioViewHolder(view);
		}

		public void selectAll() {
			int count = 0;
			for(Iterator itr = items.iterator(); itr.hasNext();) {
				AudioItem item = (AudioItem)itr.next();
				item.selected = true;
				count++;
			}
			String strTmp = String.format("%d items is selected", count);
            Toasts.showToastDuration(CustomAudioActivity.this, strTmp, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}
		
		public void deselectAll() {
			int count = 0;
			for(Iterator itr = items.iterator(); itr.hasNext();) {
				AudioItem item = (AudioItem)itr.next();
				item.selected = false;
				count++;
			}
            String strTmp = String.format("%d items is unselected", count);
            Toasts.showToastDuration(CustomAudioActivity.this, strTmp, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds items from the media store for this adapter's folder or album. It runs on the
		 * load task's worker thread, so it touches no views directly.
		 */
		void loadItems() {
			items.clear();
			String[] cols = {
					Audio.Media._ID, Audio.Media.ARTIST, Audio.Media.DATA, 
					Audio.Media.TITLE, Audio.Media.DISPLAY_NAME, 
					Audio.Media.MIME_TYPE, Audio.Media.ALBUM_ID};
			// In folder mode the filter keeps only files directly inside the folder: the path must
			// start with folder, and what follows folder and one separator must contain no further
			// separator. With folder "/sdcard/Music" (13 chars), SUBSTR starts at 15, so
			// "/sdcard/Music/a.mp3" checks "a.mp3" and is kept, while "/sdcard/Music/live/b.mp3"
			// checks "live/b.mp3" and is dropped.
			String where = null;
			String order = null;
			// In album mode, rows match the album name without regard to case and are ordered by
			// row id; sqlEscapeString quotes the name so it goes into the SQL as a string literal.
			if(albumMode){
				where = Audio.Media.ALBUM + " = " + DatabaseUtils.sqlEscapeString(folder) + " COLLATE NOCASE";
				order = BaseColumns._ID;
			}else{
				where = Audio.Media.DATA + " like " + DatabaseUtils.sqlEscapeString(folder+"%") + " AND " +
		                " SUBSTR (" + 
			            Audio.Media.DATA + ", " + String.valueOf(folder.length()+2) + ") NOT LIKE " + DatabaseUtils.sqlEscapeString("%"+File.separatorChar+"%")+ " COLLATE NOCASE";
				order = Audio.Media.DATA + " ASC";
			}
			String[] args = null;
			Cursor c = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, cols, where, args, order);
			if(c != null) {
				HashSet uniqueFiles = new HashSet();
				try {
					int idCol = c.getColumnIndexOrThrow(Audio.Media._ID);
					int dataCol = c.getColumnIndexOrThrow(Audio.Media.DATA);
					int artistCol = c.getColumnIndexOrThrow(Audio.Media.ARTIST);
					int titleCol = c.getColumnIndexOrThrow(Audio.Media.TITLE);
					int displayNameCol = c.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME);
					int albumIdCol = c.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
					// The stopped flag is checked after each row, so stopTask ends the loop early
					// and leaves a partial list.
					if(c.moveToFirst()) {
						do {
							int id = c.getInt(idCol);
							String filePath = c.getString(dataCol);
							String artist = c.getString(artistCol);
							String title = c.getString(titleCol);
							String displayName = c.getString(displayNameCol);
							int albumId = c.getInt(albumIdCol);
							// Rows whose file is no longer on disk, or whose path has already been
							// seen, are skipped.
							if(new File(filePath).exists() && !uniqueFiles.contains(filePath)) {
								uniqueFiles.add(filePath);
								AudioItem iw = new AudioItem();
								iw.id = id;
								iw.filePath = filePath;
								iw.artist = artist;
								iw.title = title;
								iw.displayName = displayName;
								iw.albumId = albumId;
								// Built from the album id for every row; bind only uses it when
								// the file path is empty.
								iw.albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
								items.add(iw);
							}
						} while(c.moveToNext() && !stopped);
					}
					uniqueFiles.clear();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} catch(java.lang.OutOfMemoryError e) {
					AppLog.logThrowable(e);
				} finally {
					c.close();
				}
			}
			// notifyDataSetChanged must run on the UI thread, so it is posted there from the
			// worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((AudioViewHolder)holder, position);
		}
	}
	
	/**
	 * Owns a fresh adapter for its path or album name, so every spinner pick gets a new item list.
	 * The UI-thread callbacks show and hide the loading bar around the background fill.
	 */
	class AudioLoadTask extends CommonTask<Void, Void, Void> {
		private String path;
		private AudioAdapter loadAdapter;

		public AudioLoadTask(String filePath) {
			path = filePath;
			loadAdapter = new AudioAdapter(path);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		public void stopTask() {
			if(loadAdapter != null)
				loadAdapter.stopped = true;
			// The stopped flag ends the fill loop early, and cancel marks the task as cancelled,
			// which onPostExecute checks.
			cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
            // The adapter is filled off the UI thread, and it only reaches the field and the grid
            // in onPostExecute. Until then the menu actions and selection act on the previous
            // adapter, while stopTask acts on this task's adapter.
            loadAdapter.loadItems();
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingBar.setVisibility(View.GONE);
			// The loading bar is hidden either way; if the task was cancelled, its adapter is not
			// installed, so a stopped earlier task cannot replace the grid for a newer selection.
			if(isCancelled()) return;
			
			// From here on the menu actions and the select button work on this adapter's items.
			adapter = loadAdapter;
			photoGrid.setAdapter(adapter);
		}
	}

}
