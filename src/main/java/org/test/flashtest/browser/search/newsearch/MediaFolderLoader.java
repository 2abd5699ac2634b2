/*
 * Lists MediaStore content on external storage, either as media files or as folders that group
 * them. Media-type codes 1, 2 and 3 pick the image, audio and video tables; queryByMediaType
 * covers all storage, while queryByMediaTypeInFolder keeps only files directly inside one folder,
 * and both cursors go to the inherited collectDirectoriesWithLimit. The folder searches instead
 * query bucket columns and hand the cursor to buildFolderList, which clears the caller's list,
 * fills it with one ImageInfo per bucket and returns the folder count. Every query drops paths
 * under the Android data path and paths with a segment starting with a dot.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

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

public class MediaFolderLoader extends MediaStoreSearch {

	private final static String TAG = AbstractDbFileSearcher.class.getSimpleName();

	/**
	 * Returns a cursor of _data, date modified, size and _id for one media table, or null for any
	 * code other than 1, 2 or 3 without querying. The caller owns the returned cursor and must
	 * close it.
	 */
	private Cursor queryByMediaType(final ContentResolver cr, final int mediatype, final int sortOrder) {
		Uri uri = null;
		String s;
		switch (mediatype) {
		case 1:
			uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;
		case 2:
			uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		case 3:
			uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		default:
			return null;
		}

		ArrayList<String> al = new ArrayList<String>();
		al.add(Media.DATA);
		al.add(Media.DATE_MODIFIED);
		al.add(Media.SIZE);
		al.add(BaseColumns._ID);

		StringBuilder wsb = new StringBuilder();
		// The two placeholders bind in order to the two entries of wal, so both lists must stay in
		// the same order.
		wsb.append(" ").append(Media.DATA).append(" not like ? ");
		wsb.append(" and ").append(Media.DATA).append(" not like ? ");
		ArrayList<String> wal = new ArrayList<String>();
		// Trailing % makes this a prefix match, so everything under the path from
		// StoragePaths.getAndroidDataPath() is left out.
		wal.add(StoragePaths.getAndroidDataPath() + "%");
		// Matches any path containing "/.", which drops files in or named as hidden entries, such
		// as /sdcard/.thumbs/a.jpg.
		wal.add("%/.%");

		String[] where = new String[wal.size()];
		wal.toArray(where);
		String[] qfields = new String[al.size()];
		al.toArray(qfields);

		s = dataSortOrder(sortOrder);
		Cursor c = cr.query(uri, qfields, wsb.toString(), where, s);
		if (c != null) {
			return c;
		}
		return null;
	}

	/**
	 * Fills l with one ImageInfo per bucket. The key is display name plus bucket id, so two
	 * buckets with the same name stay apart. itemCount counts rows per bucket, starting at 1. The
	 * cursor must carry BUCKET_DISPLAY_NAME, BUCKET_ID, _ID and DATA, and it is always closed
	 * here. Returns the folder count.
	 */
	private int buildFolderList(final ArrayList l, final Cursor c, final int sortOrder) {
		// The list is cleared before the null check, so a null cursor still leaves the caller with
		// an empty list and a count of 0.
		l.clear();
		if (c == null) {
			return 0;
		}
		try {
			// Local to this call; it only lets later rows of an already seen bucket find that
			// bucket's ImageInfo to bump its count.
			HashMap<String, ImageInfo> hmap = new HashMap<String, ImageInfo>();
			if (c.moveToFirst()) {
				int bucketcolumn = c.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
				int bucketid = c.getColumnIndex(Media.BUCKET_ID);
				int idcolumn = c.getColumnIndex(BaseColumns._ID);
				int datacolumn = c.getColumnIndex(Media.DATA);
				do {
					int id = c.getInt(idcolumn);
					String name = c.getString(datacolumn);
					int bid = c.getInt(bucketid);

					String bname = c.getString(bucketcolumn) + "_" + bid;
					ImageInfo finfo = hmap.get(bname);
					if (finfo == null) {
						// A path with no slash splits into one part and is skipped; continue in a
						// do-while still runs moveToNext, so the loop goes on with the next row.
						String[] p = name.split("/");
						if (p == null || p.length < 2) {
							continue;
						}

						// Cuts at the last slash, so /sdcard/DCIM/a.jpg gives folder /sdcard/DCIM,
						// whose file name DCIM becomes the title.
						String folderPath = name.substring(0, name.lastIndexOf("/"));
						File file = new File(folderPath);

						ImageInfo fi = new ImageInfo(null, file, file.getName(), folderPath, 1, String.valueOf(id));
						// The first row seen for a bucket supplies its cacheFile, so which file
						// that is depends on the query's sort order.
						fi.cacheFile = new File(name);
						l.add(fi);
						hmap.put(bname, fi);
					} else {
						finfo.itemCount++;
					}
					// Checked after each row, so the loop stops as soon as the 1001st folder is
					// added and the remaining rows are ignored.
					if (l.size() > 1000) {
						AppLog.logInfo("검색한 폴더 개수가 1000개를 초과 하였습니다.");
						break;
					}
				} while (c.moveToNext());
				hmap.clear();
			}
		} finally {
			c.close();
		}
		// Only a sortOrder of 0 re-sorts; otherwise folders stay in the order their buckets first
		// appeared in the cursor, which is bucket display name for the media folder searches and
		// _data ascending for searchAllFolders.
		if (l.size() > 0) {
			// sort order 0 sorts the folders by name
			if (sortOrder == 0) {
				// Titles are compared after toUpperCase, so the order ignores case, for example
				// camera before Download.
				Collections.sort(l, new Comparator<ImageInfo>() {
					public int compareByName(ImageInfo object1, ImageInfo object2) {
						return object1.title.toUpperCase().compareTo(object2.title.toUpperCase());
					}

					@Override
					public int compare(ImageInfo object1, ImageInfo object2) {
						return compareByName(object1, object2);
					}

				});
			}
		}
		return l.size();
	}

	@Override
	public int searchAudioByName(Context context, final ArrayList l, String name, SortOrder sortOrder) {
		// The name is used as a folder path, so this lists audio files lying directly in that
		// folder, not files whose name matches.
		Cursor c = queryByMediaTypeInFolder(context.getContentResolver(), name, 2, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

	@Override
	public int searchAudioFolders(Context context, final ArrayList l, SortOrder sortOrder) {
		// Includes BUCKET_DISPLAY_NAME, BUCKET_ID, _ID and DATA, the four columns buildFolderList
		// reads.
		final String[] projection = { android.provider.MediaStore.Audio.Media.BUCKET_ID,
				android.provider.MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, BaseColumns._ID,
				android.provider.MediaStore.Audio.Media.DISPLAY_NAME, android.provider.MediaStore.Audio.Media.DATA,
				android.provider.MediaStore.Audio.Media.SIZE, android.provider.MediaStore.Audio.Media.DATE_MODIFIED };
		final Uri images = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String order = android.provider.MediaStore.Audio.Media.BUCKET_DISPLAY_NAME;

		Cursor c = context.getContentResolver().query(images, projection, null, null, order);

		if (c != null) {
			AppLog.logVerbose("ListingAudios", " query count=" + c.getCount());
			int cnt = buildFolderList(l, c, sortOrder.ordinal());
			c.close();
			return cnt;
		}
		return 0;
	}

	@Override
	public int searchVideos(Context context, final ArrayList l, SortOrder sortOrder) {
		// Video files from all of external storage, using the same exclusions as every other query
		// here.
		Cursor c = queryByMediaType(context.getContentResolver(), 3, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

	@Override
	public int searchVideosByName(Context context, final ArrayList l, String name, SortOrder sortOrder) {
		Cursor c = queryByMediaTypeInFolder(context.getContentResolver(), name, 3, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

	@Override
	public int searchVideoFolders(Context context, final ArrayList l, SortOrder sortOrder) {
		final String[] projection = { android.provider.MediaStore.Video.Media.BUCKET_ID,
				android.provider.MediaStore.Video.Media.BUCKET_DISPLAY_NAME, BaseColumns._ID,
				android.provider.MediaStore.Video.Media.DISPLAY_NAME, android.provider.MediaStore.Video.Media.DATA,
				android.provider.MediaStore.Video.Media.SIZE, android.provider.MediaStore.Video.Media.DATE_MODIFIED };
		final Uri images = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String order = android.provider.MediaStore.Video.Media.BUCKET_DISPLAY_NAME;

		Cursor c = context.getContentResolver().query(images, projection, null, null, order);

		if (c != null) {
			AppLog.logVerbose("ListingAudios", " query count=" + c.getCount());
			int cnt = buildFolderList(l, c, sortOrder.ordinal());
			c.close();
			return cnt;
		}
		return 0;
	}

	@Override
	protected Cursor queryByMediaTypeInFolder(final ContentResolver cr, final String folder, final int mediatype,
			final int sortOrder) {
		Uri uri = null;
		// Same code-to-table mapping as queryByMediaType; any other code returns null before any
		// query runs.
		switch (mediatype) {
		case 1:
			uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;
		case 2:
			uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		case 3:
			uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		default:
			return null;
		}
		// The quoted, escaped literal is pasted into the SQL only to measure the folder's length,
		// while the raw folder is bound to the first placeholder for the comparison.
		final String folderName = android.database.DatabaseUtils.sqlEscapeString(folder);
		ArrayList<String> alist = new ArrayList<String>();
		ArrayList<String> al = new ArrayList<String>();
		al.add(android.provider.MediaStore.Video.Media.DATA);
		al.add(android.provider.MediaStore.Video.Media.DATE_MODIFIED);
		al.add(android.provider.MediaStore.Video.Media.SIZE);
		al.add(BaseColumns._ID);

		// Only files directly inside the folder: the path starts with the folder,
		// is followed by '/', and the remainder contains no further '/'
		String ds = "substr(_data,0,Length(" + folderName + ")+1) ";
		String cs = "substr(_data,Length(" + folderName + ")+1,1) ";
		String es = "substr(_data,Length(" + folderName + ")+2,Length(_data))";

		// With folder /a/b (length 4), /a/b/x.jpg matches: chars 1 to 4 are /a/b, char 5 is '/',
		// and the rest x.jpg has no slash; /a/b/c/x.jpg fails because its rest c/x.jpg changes
		// when slashes are removed.
		String where = String.format(" %s = ? and %s = '/' and replace(%s,'/','') = %s ", ds, cs, es, es);
		// Bind order must follow the placeholders: the folder for the first ?, then the two
		// not-like patterns appended in the query call.
		alist.add(folder);

		alist.add(StoragePaths.getAndroidDataPath() + "%");
		alist.add("%/.%");

		String[] selectionArgs = new String[alist.size()];
		alist.toArray(selectionArgs);

		String[] qfields = new String[al.size()];
		al.toArray(qfields);

		String s = dataSortOrder(sortOrder);
		Cursor c = cr.query(uri, qfields, where + " and _data not like ? " + " and _data not like ? ", selectionArgs, s);
		if (c != null) {
			return c;
		}
		return null;
	}

	@Override
	public int searchAllFolders(Context context, final ArrayList l, SortOrder sortOrder, CommonTask task) {

		// Searches the generic files table for document files, grouping them into folders the same
		// way as the media folder searches.
		Uri uri = MediaStore.Files.getContentUri("external");
		final ArrayList<String> al = new ArrayList<String>();
		al.add(MediaStore.Files.FileColumns.DATA);
		al.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
		al.add(MediaStore.Files.FileColumns.SIZE);
		al.add(BaseColumns._ID);
		al.add(MediaStore.Files.FileColumns.BUCKET_ID);
		al.add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

		StringBuilder wsb = new StringBuilder();
		// Three placeholders bound to the image, audio and video type codes, so rows of those
		// media types are left out.
		wsb.append(" ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" != ? ");
		wsb.append(" and ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" != ? ");
		wsb.append(" and ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" != ? ");
		wsb.append(" and ").append(MediaStore.Files.FileColumns.DATA).append(" not like ? ");
		wsb.append(" and ").append(MediaStore.Files.FileColumns.DATA).append(" not like ? ");

		ArrayList<String> wal = new ArrayList<String>();
		wal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
		wal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
		wal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
		wal.add(StoragePaths.getAndroidDataPath() + "%");
		wal.add("%/.%");

		// Builds one OR group with a like placeholder per extension, each bound to % plus the
		// extension; two extensions give ( _data like ? or _data like ? ) with two extra
		// arguments.
		ArrayList<String> tmpal = SearchUtils.getDocumentExtensions();
		StringBuilder tmpsb = new StringBuilder();
		tmpsb.append(" and (");
		for (int i = 0; i < tmpal.size(); i++) {
			if (i != 0) {
				tmpsb.append(" or ");
			}
			tmpsb.append(Media.DATA).append("  like ? ");
			wal.add("%" + tmpal.get(i));
		}
		tmpsb.append(")");
		wsb.append(tmpsb.toString());

		String[] where = new String[wal.size()];
		wal.toArray(where);
		String[] qfields = new String[al.size()];
		al.toArray(qfields);

		// Rows arrive ordered by path, which decides folder order in the list whenever sortOrder
		// is not 0.
		String order = MediaStore.Files.FileColumns.DATA + " ASC";

		Cursor c = context.getContentResolver().query(uri, qfields, wsb.toString(), where, order);
		if (c != null) {
			AppLog.logVerbose("ListingAudios", " query count=" + c.getCount());
			int cnt = buildFolderList(l, c, sortOrder.ordinal());
			c.close();
			return cnt;
		}
		return 0;
	}

	@Override
	public int searchImages(Context context, final ArrayList l, SortOrder sortOrder) {
		Cursor c = queryByMediaType(context.getContentResolver(), 1, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

	@Override
	public int searchImagesByName(Context context, final ArrayList l, String name, SortOrder sortOrder) {
		Cursor c = queryByMediaTypeInFolder(context.getContentResolver(), name, 1, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

	@Override
	public int searchImageFolders(Context context, final ArrayList l, SortOrder sortOrder) {
		// Same bucket columns as the audio and video folder searches, so buildFolderList works on
		// this cursor unchanged.
		final String[] projection = { android.provider.MediaStore.Images.Media.BUCKET_ID,
				android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME, BaseColumns._ID,
				android.provider.MediaStore.Images.Media.DATE_TAKEN, Media.DATE_MODIFIED, android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.SIZE, };
		final Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String order = android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

		Cursor c = context.getContentResolver().query(images, projection, null, null, order);

		if (c != null) {
			AppLog.logVerbose("ListingImages", " query count=" + c.getCount());
			int cnt = buildFolderList(l, c, sortOrder.ordinal());
			c.close();
			return cnt;
		}
		return 0;
	}

	@Override
	public int searchAudio(Context context, final ArrayList l, SortOrder sortOrder) {
		Cursor c = queryByMediaType(context.getContentResolver(), 2, sortOrder.ordinal());
		if (c != null) {
			return collectDirectoriesWithLimit(context, l, c);
		}
		return 0;
	}

}
