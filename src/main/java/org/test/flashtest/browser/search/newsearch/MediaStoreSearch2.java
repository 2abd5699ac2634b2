/*
 * Lists folders that hold document files. It queries MediaStore's external Files table for rows
 * that are not images, audio or video, and groups those rows by bucket. searchAllFolders builds
 * the projection, selection and arguments, and collectFolders walks the cursor, making one
 * ImageInfo per bucket with a file count. The static skipExtensionFilter decides where the
 * document-extension filter runs: in the SQL query when true, or per row in Java when false.
 * Results can be sorted by title afterwards.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.bitmapcache.ImageInfo;
import app.filesearch.SearchUtils;
import app.filesearch.StoragePaths;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;

public class MediaStoreSearch2 extends MediaFolderLoader {

	/**
	 * Static, so setting it changes the query and the row filtering for every instance.
	 */
	public static boolean skipExtensionFilter = false;

	/**
	 * Clears results first, so a null cursor returns 0 with an empty list. The cursor is closed in
	 * finally even if the walk throws. The return value is the number of folders.
	 */
	private int collectFolders(ArrayList<ImageInfo> results, Cursor c, int sortBy, CommonTask parent) {
		results.clear();
		if (c == null)
			return 0;
		
		try {
			ArrayList<String> docExts = null;
		    
			if (!skipExtensionFilter) {
				docExts = SearchUtils.getDocumentExtensions();
			}
		
			if (c.moveToFirst()) {
				int idColumn = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
				int dataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);

		        int bucketNameColumnIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		        int bucketIdColumnIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

				final int notifyThreshold = 30;
		        
		        HashMap<String, ImageInfo> map = new HashMap<String, ImageInfo>();
		        int loopCount = 0;
		        do {
		        	int id = c.getInt(idColumn);
		        	String filePath = c.getString(dataColumn);

					if (docExts != null) {
						// The extension gets a leading dot and is looked up with
						// ArrayList.contains, so the match is exact and case sensitive.
						String ext = "." + FileUtils2.getExtensionFromPath(filePath);
						if (!docExts.contains(ext)) {
							// continue inside do-while jumps to moveToNext(), so skipped rows
							// still advance the cursor. They are not counted for progress.
							continue;
						}
					}

		        	// The key joins the bucket name and id, for example "Docs_42", so that
		        	// same-named buckets with different ids stay apart.
		        	String bucketKey = c.getString(bucketNameColumnIndex) + "_" + c.getInt(bucketIdColumnIndex);
		        	ImageInfo imgif = map.get(bucketKey);
		        	if (imgif != null) {
		        		imgif.itemCount++;
		        	} else {
		        		String[] folderPathFields = filePath.split("/");
						// Requires at least one slash. For "/sdcard/Docs/a.pdf" the folder path
						// becomes "/sdcard/Docs".
						if (folderPathFields != null && folderPathFields.length >= 2) {
							filePath = filePath.substring(0, filePath.lastIndexOf("/"));

							File folder = new File(filePath);
							// The first file seen in a bucket supplies the id and cacheFile. itemCount
							// starts at 1 and counts that bucket's later rows.
							imgif = new ImageInfo(null, folder, folder.getName(), filePath, 1, String.valueOf(id));
				        	
				        	imgif.cacheFile = new File(c.getString(dataColumn));
							results.add(imgif);
							map.put(bucketKey, imgif);
							// Stops the walk after the 1001st folder; rows after it are not
							// counted.
							if (results.size() > 1000) {
								AppLog.logInfo("검색한 폴더 개수가 1000개를 초과 하였습니다.");
								break;
							}
						}
			        }

			        if (parent != null) {
						loopCount++;
						// Progress is reported every 30 counted rows and carries the row count,
						// not the folder count.
						if (loopCount % notifyThreshold == 0) {
							parent.notifyProgress((float) loopCount);
						}
					}
		        } while (c.moveToNext());
		        map.clear();
			}
		} finally {
			c.close();
		}

		if (results.size() > 0) {
			// Only the SortOrder with ordinal 0 sorts, by title ignoring case. Any other order
			// keeps the cursor's ascending BUCKET_ID order.
			if (sortBy == 0) {
				Collections.sort(results, new Comparator<ImageInfo>() {
					@Override
					public int compare(ImageInfo item1, ImageInfo item2) {
						return item1.title.toUpperCase().compareTo(item2.title.toUpperCase());
					}
				});
			}
		}
		
		return results.size();
	}

    @Override
	public int searchAllFolders(Context cxt, ArrayList results, MediaStoreSearch.SortOrder sortOrder, CommonTask parent) {
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = null;
		ArrayList<String> data = new ArrayList<String>();
		
		data.add(MediaStore.Files.FileColumns.DATA);
		data.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
		data.add(MediaStore.Files.FileColumns.SIZE);
		data.add(MediaStore.Files.FileColumns._ID);
		data.add(MediaStore.Images.Media.BUCKET_ID);
		data.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		projection = new String[data.size()];
		data.toArray(projection);
		data.clear();

		StringBuilder selection = new StringBuilder();
		selection.append(" media_type != ? and media_type != ? and media_type != ? ");//1,2,3타입을 무시합니다.(image, video, audio)
		// These two not-like clauses drop paths under the app-data folder and paths with any
		// segment starting with a dot. Their patterns are added to data below.
		selection.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");
		selection.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");
		// Zero-size rows are excluded.
		selection.append(" AND " + MediaStore.Files.FileColumns.SIZE + " > 0 ");
        
		data.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
		data.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
		data.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
		data.add(StoragePaths.getAndroidDataPath() + "%");
		// Matches any path that contains "/.", that is, any hidden folder or file on the path.
		data.add("%/.%");
		if (skipExtensionFilter) {
			// match document extensions in the query instead of filtering rows afterwards
			ArrayList<String> docExts = SearchUtils.getDocumentExtensions();
			StringBuilder builder = new StringBuilder();
			
			builder.append(" and (");
			for (int i = 0; i < docExts.size(); i++) {
				if (i != 0) {
					builder.append(" or ");
				}
				builder.append(MediaStore.Files.FileColumns.DATA + "  like ? ");
				// Each extension becomes a suffix pattern such as "%.pdf", ORed together inside
				// one parenthesized group.
				data.add("%" + docExts.get(i));
			}
			builder.append(")");
			selection.append(builder.toString());
		}
		
		// The argument order must match the placeholders: the three media types, the two path
		// patterns, and then any extension patterns.
		String[] selectionArgs = new String[data.size()];
		data.toArray(selectionArgs);
		
		Cursor cursor = cxt.getContentResolver().query(uri, projection, selection.toString(), selectionArgs, MediaStore.Images.Media.BUCKET_ID + " ASC");
		if (cursor != null) {
			AppLog.logVerbose("ListingAudios", " query count=" + cursor.getCount());
			return collectFolders(results, cursor, sortOrder.ordinal(), parent);
		}
		return 0;
	}
}
