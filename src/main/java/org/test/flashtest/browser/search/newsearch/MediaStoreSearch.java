/*
 * Searches Android's MediaStore Files, Audio and Video tables by name, media type, size, folder
 * and document extension, and turns the result cursors into lists of File or ImageInfo entries.
 * Each public search method calls a private query builder, which writes a selection with
 * positional ? arguments, then passes the cursor to a collector that clears the caller's list,
 * filters rows and closes the cursor. Static flags shape every later query and are shared by all
 * instances. Some are chosen by API level (folderPathMode, formatColumnFilter, mediaTypeFilter).
 * Others change after provider errors (parentColumnSupported, the cached _data and storage_id
 * probes). On Android Q and later, several entry points fall back to MediaFolderLoader when the
 * provider rejects a column, and folder listing on API 34+ is handed to MediaStoreSearch2.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CrashReporter;
import org.test.flashtest.util.StringUtils;

import app.bitmapcache.ImageInfo;
import app.filesearch.DbErrors;
import app.filesearch.SearchUtils;
import app.filesearch.StoragePaths;
import app.file.DocumentFileUtils;

/**
 * Raw ArrayList parameters are filled with File or ImageInfo objects, depending on the collector.
 * The suppression keeps those untyped adds from raising warnings.
 */
@SuppressWarnings("rawtypes")
public class MediaStoreSearch {

    /**
     * Name-matching mode. The SQL always does a contains match; BEGIN and END are narrowed
     * afterwards in addMatchingFilesWithLimit by comparing against the lowercased file name.
     */
    public enum SearchMode {
        BEGIN, CONTAINS, END;
        /**
         * index 값으로 SearchMode enum값 반환
         */
        public static SearchMode fromIndex(int index) {
            // Index 0, 1 and 2 map to BEGIN, CONTAINS and END. Any other index leaves ret at null,
            // so callers must handle a null mode.
            SearchMode ret = null;
            switch (index) {
                case 0:
                    ret = BEGIN;
                    break;
                case 1:
                    ret = CONTAINS;
                    break;
                case 2:
                    ret = END;
                    break;
            }
            return ret;
        }
    }

    /**
     * The ordinal, not the name, picks the ORDER BY clause in sortClause, folderSortOrder,
     * dataSortOrder, pathSortOrder and sortOrderFor. Reordering these constants changes which SQL
     * ordering each one produces.
     */
    public enum SortOrder {
        NAME_ASC, SIZE_DESC, DATE_DESC, NAME_DESC, SIZE_ASC, DATE_ASC;
    }

    /**
     * When true, queries require an exact media_type. When false (Q and later), a MEDIA_TYPE_NONE
     * search in queryMediaType or queryFolderChildren excludes the image, audio and video types
     * instead, and queryTextFiles drops its media_type clause.
     */
    public static boolean mediaTypeFilter = false;

    /**
     * Stays null until checkStorageIdColumn has run, then caches TRUE or FALSE for the process.
     * The folder collectors unbox it in plain if statements, so they must run the check first
     * whenever it is still null.
     */
    private static Boolean storageIdColumn = null;

    /**
     * When true, directories are kept out of results, or picked out, in SQL through the format
     * value 12289. When false, collectDirectories checks isDirectory on disk instead, and several
     * queries leave the format condition out.
     */
    public static boolean formatColumnFilter = false;

    /**
     * When true, queries project a computed folder_path alias and match the search text against
     * it. When false, they match the path below the storage root and also require _display_name to
     * match.
     */
    public static boolean folderPathMode = false;

    /**
     * Starts true and is set to false for the rest of the process after a query fails with an
     * SQLiteException naming files.parent. From then on, the folder_path expression is built from
     * the storage root length alone.
     */
    public static boolean parentColumnSupported = true;

    /**
     * Set once hasDataColumn has probed the provider, or when a search sees an invalid _data
     * column error. Later hasDataColumn calls then read dataColumnAvailable without querying.
     */
    private static AtomicBoolean dataColumnChecked = new AtomicBoolean(false);

    /**
     * The cached answer of whether the provider exposes _data. It is only read on Q and later;
     * below Q, hasDataColumn returns true without consulting it.
     */
    private static AtomicBoolean dataColumnAvailable = new AtomicBoolean(false);

    static {
        // All three flags follow the same API level test: below Q all are true, and from Q on all
        // are false. They are public and mutable, so a change anywhere affects later queries in
        // every instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folderPathMode = false;
        } else {
            folderPathMode = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            formatColumnFilter = false;
        } else {
            formatColumnFilter = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaTypeFilter = false;
        } else {
            mediaTypeFilter = true;
        }
    }

    /**
     * Fills array with File objects for the cursor's rows and skips directory rows and paths that
     * no longer exist on disk. Returns the list size.
     */
    private int collectFiles(ArrayList array, Cursor cursor, int max) {

        // The list is cleared before the null check, so a null cursor still leaves the caller with
        // an empty list and a result of 0.
        array.clear();

        if (cursor == null) {
            return 0;
        }

        try {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once for the whole loop. A column missing from the
                // projection gives -1, and reading it throws.
                int dataCol = cursor.getColumnIndex("_data");
                int formatCol = cursor.getColumnIndex("format");

                do {
                    String filePath = cursor.getString(dataCol);
                    String[] paths = filePath.split("/");

                    try {
                        // If format is absent from the projection or not numeric, the exception is
                        // logged and the row is kept rather than dropped. The continue inside this
                        // try goes to the while test, so the loop still advances with moveToNext.
                        String format = cursor.getString(formatCol);
                        // check if format is 12289(directory) or not
                        if (StringUtils.isNotEmpty(format)) {
                            if (Integer.parseInt(format) == 12289) {
                                // its a directory.
                                continue;
                            }
                        }

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                    if (paths == null || paths.length < 1) {
                        continue;
                    }
                    filePath = cursor.getString(dataCol);
                    File f = new File(filePath);
                    // MediaStore can list files that have since been deleted, so each path is
                    // checked on disk before it is added.
                    if (f.exists() == false) {
                        continue;
                    }

                    array.add(f);
                    // The check runs after the add, so the list can reach max+1 entries. With max
                    // 100, the loop stops when the 101st file has been added.
                    if (array.size() > max) {
                        break;
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is always closed here, even when the loop throws. Callers must not use it
            // after this returns.
            cursor.close();
        }

        return array.size();
    }

    /**
     * Uses a cap of 1000, so a name or media search returns at most 1001 entries.
     */
    private int addMatchingFiles(Context ctx, ArrayList array, Cursor cursor, String queryText, SearchMode mode) {
        return addMatchingFilesWithLimit(ctx, array, cursor, queryText, mode, 1000);
    }

    /**
     * Turns rows into ImageInfo entries carrying the file, name, absolute path and MediaStore _id
     * as a string. It applies the BEGIN or END mode to the file name and stops once the list
     * passes maxCount.
     */
    private int addMatchingFilesWithLimit(Context ctx, ArrayList array, Cursor cursor, String queryText,
            SearchMode mode, int maxCount) {

        array.clear();

        if (cursor == null) {
            return 0;
        }

        // The query is lowercased once and each file name is lowercased before comparison, so
        // matching ignores case. queryText must not be null.
        queryText = queryText.toLowerCase();
        try {
            if (cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndex("_id");
                int dataCol = cursor.getColumnIndex("_data");

                do {
                    String filePath = cursor.getString(dataCol);
                    String[] paths = filePath.split("/");
                    if (paths == null || paths.length < 1) {
                        continue;
                    }
                    // The name is the last path segment. For example, "/sdcard/Music/Song.MP3"
                    // gives "Song.MP3", which becomes "song.mp3" for the comparison.
                    String fileName = paths[paths.length - 1];
                    filePath = cursor.getString(dataCol);
                    int id = cursor.getInt(idCol);
                    // CONTAINS is already matched by the query
                    boolean isOk = true;
                    // For example, query "so" with BEGIN accepts "Song.MP3". With END it rejects
                    // that file, while query ".mp3" with END accepts it.
                    if (mode == SearchMode.BEGIN) {
                        isOk = fileName.toLowerCase().startsWith(queryText);
                    } else if (mode == SearchMode.END) {
                        isOk = fileName.toLowerCase().endsWith(queryText);
                    }

                    if (isOk == true) {
                        File f = new File(filePath);
                        // A file that matches the name but is missing on disk is skipped and does
                        // not count toward maxCount.
                        if (f.exists() == false) {
                            continue;
                        }
                        ImageInfo ainfo = new ImageInfo(null, f, f.getName(), f.getAbsolutePath(), String.valueOf(id));
                        array.add(ainfo);
                        // As in collectFiles, the cap is tested after the add: maxCount 3000 lets
                        // the list reach 3001 entries.
                        if (array.size() > maxCount) {
                            break;
                        }
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return array.size();
    }

    /**
     * Reads the grouped folder rows made by the *Folders queries: one row per parent folder,
     * holding one representative file plus count(*) for that group. It adds one ImageInfo per
     * folder.
     */
    private int collectFolderGroups(Context ctx, ArrayList array, Cursor cursor, int mediaType) {

        array.clear();

        if (cursor == null) {
            return 0;
        }

        try {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex("_data");
                int idCol = cursor.getColumnIndex("_id");
                cursor.getColumnIndex("totalsize");
                final int totalcountCol = cursor.getColumnIndex("totalcount");

                do {
                    String filePath = cursor.getString(dataCol);
                    String[] paths = filePath.split("/");
                    // A path needs at least two segments so that a parent folder can be cut from
                    // it. Shorter paths are skipped.
                    if (paths == null || paths.length < 2) {
                        continue;
                    }
                    // The folder is everything before the last '/'. For example,
                    // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
                    String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
                    // totalcount is the count(*) alias from the grouped projection and is the
                    // number of matching files in that folder.
                    int totalCount = cursor.getInt(totalcountCol);
                    int id = cursor.getInt(idCol);
                    File f = new File(folderPath);

                    ImageInfo ainfo = new ImageInfo(null, f, f.getName(), folderPath, totalCount,
                            String.valueOf(id));
                    // cacheFile keeps the group's representative file, so the caller has a real
                    // file from inside the folder as well as the folder itself.
                    ainfo.cacheFile = new File(filePath);
                    array.add(ainfo);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return array.size();
    }

    /**
     * Builds ImageInfo entries for the rows of searchEmptyFilesQuery, keeping only directories. No
     * existence check is made, and the count passed to ImageInfo is always 0.
     */
    private int collectDirectories(Context ctx, ArrayList array, Cursor cursor) {

        array.clear();

        if (cursor == null) {
            return 0;
        }

        try {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex("_data");
                int idCol = cursor.getColumnIndex("_id");

                do {
                    String filePath = cursor.getString(dataCol);
                    int id = cursor.getInt(idCol);
                    File f = new File(filePath);

                    // With formatColumnFilter on, the query already required format 12289.
                    // Otherwise the disk is checked, which also drops paths that no longer exist.
                    if (formatColumnFilter == true) {
                        // directories were already selected by the format column
                    } else {
                        if (f.isDirectory() == false) {
                            continue;
                        }
                    }

                    ImageInfo ainfo = new ImageInfo(null, f, f.getName(), filePath, 0, String.valueOf(id));
                    array.add(ainfo);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return array.size();
    }

    /**
     * {@link MediaStore.Files} table에서 이름을 기준으로 파일/디렉토리 검색
     */
    private Cursor queryByName(Context ctx, String queryText, File searchPath, boolean recursiveSearch,
            SortOrder order, boolean includeFile, boolean includeDirectory, SearchMode mode, int minSize, int maxSize) {

        // Builds the name search over the Files table and returns an unread cursor for
        // addMatchingFiles. Asking for neither files nor directories returns null, which
        // searchByName turns into 0.
        if (includeFile == false && includeDirectory == false) {
            return null;
        }

        // A prefix pattern for the search folder and everything below it. The escaped path gets a
        // trailing %, and it is matched with '|' as the escape character.
        String likePath = null;
        if (searchPath != null) {
            likePath = SearchUtils.escapeSqlLike(searchPath.getAbsolutePath()) + "%";
        }

        ContentResolver cr = ctx.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        // Always a contains pattern, whatever the mode. BEGIN and END are applied later to the
        // file name in addMatchingFilesWithLimit.
        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        String orderBy = null;
        // With parent support, folder_path is the part of _data after the parent's path plus its
        // slash, which is the file's own name. For a parent "/sdcard/DCIM" of length 12, the
        // substring starts at 14, and "/sdcard/DCIM/a.jpg" gives "a.jpg". Rows with parent 0 start
        // after the storage root instead. Without parent support, folder_path is the path below
        // the storage root, such as "DCIM/a.jpg".
        if (folderPathMode) {
            if (parentColumnSupported) {
                extraColumn.append("substr(_data,  CASE WHEN files.parent = 0 THEN length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 ")
                        .append("ELSE (select length(_data)+2 from files B where B._id = files.parent)")
                        .append(" END ) ");
            } else {
                extraColumn.append("substr(_data,  length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 ) ");
            }
            extraColumn.append("folder_path");
            orderBy = "folder_path";
        } else {
            orderBy = "_display_name";
        }

        StringBuilder mediaSelWhere = new StringBuilder();
        // Files only: with formatColumnFilter on, directory rows are excluded by format.
        // Directories only: format must equal the directory value, whatever the flag.
        if (!includeDirectory) {
            if (formatColumnFilter)
                mediaSelWhere.append("format != ? and ");
        } else if (!includeFile) {
            mediaSelWhere.append("format == ? and ");
        }
        // A bound of zero or less means no limit. Each placeholder written here gets a matching
        // argument further down, in the same min-then-max order.
        if (minSize > 0 && maxSize > 0) {
            mediaSelWhere.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            mediaSelWhere.append("_size >= ? and ");
        } else if (maxSize > 0) {
            mediaSelWhere.append("_size <= ? and ");
        }
        // These two patterns exclude paths under the app data path and any path that has a segment
        // starting with '.', which covers hidden files and hidden folders.
        mediaSelWhere.append("_data not like ? and _data not like ? and ");
        if (folderPathMode) {
            mediaSelWhere.append("folder_path like ? escape '|' ");
        } else {
            mediaSelWhere.append("substr(_data,  length('").append(StoragePaths.getStorageRoot())
                    .append("')+2 )  like ? escape '|' ");
        }
        if ((searchPath != null)) {
            mediaSelWhere.append("and _data like ? escape '|' ");
            // The part of _data after the folder must have no '/', which keeps direct children
            // only. For "/sdcard/Docs" (12 chars), likePath is 13 chars, so the substring starts
            // at 15. "/sdcard/Docs/a.txt" gives ".txt" and is kept. "/sdcard/Docs/s/a.txt" gives
            // "/a.txt" and is dropped.
            if (!recursiveSearch) {
                // 현재 경로의 서브 폴더는 제외
                mediaSelWhere.append(" and substr ( _data , ").append((likePath.length() + 2))
                        .append(") not like ?  ");
            }
        }
        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        // Arguments are bound by position, so they must be added in exactly the order their
        // placeholders appear: format, sizes, exclusions, name, folder, subfolder pattern, then
        // display name. Any new clause needs its argument at the same point.
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (!includeDirectory) {
            if (formatColumnFilter)
                selectionArgs.add("12289");
        } else if (!includeFile) {
            selectionArgs.add("12289");
        }
        if (minSize > 0) {
            selectionArgs.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            selectionArgs.add(String.valueOf(maxSize));
        }
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        if (searchPath != null) {
            selectionArgs.add(likePath);
            if (!recursiveSearch) {
                selectionArgs.add("%/%");
            }
        }
        // In non-folder mode, both the path below the storage root and the display name must
        // contain the text. This clause and its argument are added last so that their positions
        // line up.
        if (!folderPathMode) {
            mediaSelWhere.append(" and _display_name like ? escape '|' ");
            selectionArgs.add(likeQuery);
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String sortOrder = sortOrderFor(order.ordinal(), orderBy);

        // folder_path is only projected in folder mode. In the other mode, ORDER BY uses
        // _display_name, which this query does not project.
        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { "_data", "format",
                "media_type", extraColumn.toString(), "date_modified", "_size", "_id",
                "parent" } : new String[] { "_data", "format", "media_type",
                "date_modified", "_size", "_id", "parent" }, mediaSelWhere.toString(), queryargs,
                sortOrder);

        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    /**
     * Finds entries with no media type or no MIME type and a null or zero size, matching
     * namePattern. Its cursor goes to collectDirectories, so only directories reach the caller.
     */
    private Cursor searchEmptyFilesQuery(Context ctx, String queryText, SortOrder order) {

        ContentResolver cr = ctx.getContentResolver();

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        if (folderPathMode) {
            // When _display_name is empty, the CASE falls back to the same path expression
            // queryByName uses, so folder_path is never left empty just because the provider
            // stored no display name.
            extraColumn.append("CASE WHEN length(_display_name) > 0 THEN _display_name");
            extraColumn.append(" ELSE ");
            if (parentColumnSupported) {
                extraColumn.append("substr(_data,  CASE WHEN files.parent = 0 THEN length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 ")
                        .append("ELSE (select length(_data)+2 from files B where B._id = files.parent)")
                        .append(" END ) ");
            } else {
                extraColumn.append("substr(_data,  length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 )");
            }
            extraColumn.append(" END ");
            extraColumn.append("folder_path");
        }

        StringBuilder mediaSelWhere = new StringBuilder();
        // Applied only when formatColumnFilter is on. In that case this query itself keeps
        // directory rows only; otherwise collectDirectories filters on disk.
        if (formatColumnFilter)
            mediaSelWhere.append("format == ? and ");
        mediaSelWhere.append("_data not like ? and _data not like ? and ");

        if (folderPathMode) {
            mediaSelWhere.append("folder_path like ? escape '|' ");
        } else {
            mediaSelWhere.append(" substr(_data,  length('").append(StoragePaths.getStorageRoot())
                    .append("')+2 )  like ? escape '|' ");
        }

        // media type none or no mime type
        mediaSelWhere.append(" and (")
                .append("media_type")
                .append(" = ? OR ")
                .append("mime_type")
                .append(" IS NULL)");

        // empty size
        mediaSelWhere.append(" and (_size IS NULL OR _size = 0)");

        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (formatColumnFilter)
            selectionArgs.add("12289");
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        // The "0" binds to the media_type placeholder appended above, which is MEDIA_TYPE_NONE. It
        // sits after the name pattern because that clause comes after the name clause in the
        // selection.
        selectionArgs.add(String.valueOf(0));

        if (!folderPathMode) {
            mediaSelWhere.append(" and _display_name like ? escape '|' ");
            selectionArgs.add(likeQuery);
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        // For ordinal 0, pathSortOrder sorts by folder_path in folder mode and by _data otherwise.
        String sortOrder = pathSortOrder(order.ordinal());

        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { "_data", "format",
                extraColumn.toString(), "date_modified", "_size", "_id" } : new String[] {
                "_data", "format", "date_modified", "_size", "_id" }, mediaSelWhere
                .toString(), queryargs, sortOrder);

        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    /**
     * Searches one MediaStore media type from 0 to 3, with the same name, size and folder options
     * as queryByName. Any other value returns null. For MEDIA_TYPE_NONE it also requires a
     * document extension.
     */
    private Cursor queryMediaType(Context ctx, String queryText, File searchPath, boolean recursiveSearch,
            SortOrder order, int mediaType, SearchMode mode, int minSize, int maxSize) {

        if (mediaType < 0 || mediaType > 3)
            return null;

        String likePath = null;
        if (searchPath != null) {
            likePath = SearchUtils.escapeSqlLike(searchPath.getAbsolutePath()) + "%";
        }

        ContentResolver cr = ctx.getContentResolver();

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        if (folderPathMode) {
            if (parentColumnSupported) {
                extraColumn.append("substr(_data,  CASE WHEN files.parent = 0 THEN length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 ")
                        .append("ELSE (select length(_data)+2 from files B where B._id = files.parent)")
                        .append(" END ) ");
            } else {
                extraColumn.append("substr(_data,  length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 )");
            }
            extraColumn.append("folder_path");
        }

        ArrayList<String> mtypeArgs = new ArrayList<>();
        StringBuilder mediaSelWhere = new StringBuilder();
        if (formatColumnFilter)
            mediaSelWhere.append("format != ? and ");
        // From Q on, a MEDIA_TYPE_NONE search becomes "not image, not audio, not video", so rows
        // with other media types are included too. Otherwise the media type must match exactly.
        if (!mediaTypeFilter && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            mediaSelWhere.append("media_type != ? and media_type != ? and media_type != ? and ");
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else {
            mediaSelWhere.append("media_type= ? and ");
            mtypeArgs.add(String.valueOf(mediaType));
        }
        if (minSize > 0 && maxSize > 0) {
            mediaSelWhere.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            mediaSelWhere.append("_size >= ? and ");
        } else if (maxSize > 0) {
            mediaSelWhere.append("_size <= ? and ");
        }
        // Unlike queryByName, this clause has no trailing "and". Each later clause therefore opens
        // with its own "and".
        mediaSelWhere.append("_data not like ? and _data not like ? ");
        if (folderPathMode) {
            mediaSelWhere.append(" and folder_path like ?  escape '|' ");
        } else {
            mediaSelWhere.append(" and substr(_data,  length('").append(StoragePaths.getStorageRoot())
                    .append("')+2 )  like ? escape '|' ");
        }
        if ((searchPath != null)) {
            mediaSelWhere.append("and _data like ?  escape '|' ");
            if (!recursiveSearch) {
                // 현재 경로의 서브 폴더는 제외
                mediaSelWhere.append(" and substr ( _data , ").append(String.valueOf(likePath.length() + 2))
                        .append(") not like ? ");
            }
        }
        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (formatColumnFilter)
            selectionArgs.add("12289");
        for (String s : mtypeArgs) {
            selectionArgs.add(s);
        }
        if (minSize > 0) {
            selectionArgs.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            selectionArgs.add(String.valueOf(maxSize));
        }
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        if (searchPath != null) {
            selectionArgs.add(likePath);
            if (!recursiveSearch) {
                selectionArgs.add("%/%");
            }
        }
        // The extension test is an OR group of suffix patterns. Each placeholder gets a "%" plus
        // extension argument, added just after the folder arguments to match its position in the
        // selection.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            ArrayList<String> docExts = SearchUtils.getDocumentExtensions();
            StringBuilder extCond = new StringBuilder();
            extCond.append(" and (");
            for (int i = 0; i < docExts.size(); i++) {
                if (i != 0)
                    extCond.append(" or ");
                extCond.append("_data  like ? ");
                selectionArgs.add("%" + docExts.get(i));
            }
            mediaSelWhere.append(extCond.append(")").toString());
        }
        if (!folderPathMode) {
            mediaSelWhere.append(" and _display_name like ? escape '|' ");
            selectionArgs.add(likeQuery);
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String sortOrder = pathSortOrder(order.ordinal());

        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { "_data", "format",
                "media_type", extraColumn.toString(), "date_modified", "_size", "_id",
                "parent" } : new String[] { "_data", "format", "media_type",
                "date_modified", "_size", "_id", "parent" }, mediaSelWhere.toString(), queryargs,
                sortOrder);

        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    private Cursor queryMediaFiles(Context ctx, String queryText, File searchPath, boolean recursiveSearch,
            SortOrder order, int mediaType, SearchMode mode, int minSize, int maxSize) {

        // Only the value 100 is accepted. It selects image, video and audio rows together; any
        // other value returns null.
        if (mediaType != 100) {
            return null;
        }

        String likePath = null;
        if (searchPath != null) {
            likePath = SearchUtils.escapeSqlLike(searchPath.getAbsolutePath()) + "%";
        }

        ContentResolver cr = ctx.getContentResolver();

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        if (folderPathMode) {
            if (parentColumnSupported) {
                extraColumn.append("substr(_data,  CASE WHEN files.parent = 0 THEN length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 ")
                        .append("ELSE (select length(_data)+2 from files B where B._id = files.parent)")
                        .append(" END ) ");
            } else {
                extraColumn.append("substr(_data,  length('")
                        .append(StoragePaths.getStorageRoot())
                        .append("')+2 )");
            }
            extraColumn.append("folder_path");
        }

        StringBuilder mediaSelWhere = new StringBuilder();
        // mediaSelWhere is still empty here, so this check never adds a leading "and". The second
        // check below always does.
        if (mediaSelWhere.length() > 0)
            mediaSelWhere.append(" and ");
        mediaSelWhere.append("( media_type= ? OR media_type = ? OR media_type = ? )");
        if (mediaSelWhere.length() > 0)
            mediaSelWhere.append(" and ");
        if (minSize > 0 && maxSize > 0) {
            mediaSelWhere.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            mediaSelWhere.append("_size >= ? and ");
        } else if (maxSize > 0) {
            mediaSelWhere.append("_size <= ? and ");
        }
        mediaSelWhere.append("_data not like ? and _data not like ? ");
        if (folderPathMode) {
            mediaSelWhere.append(" and folder_path like ?  escape '|' ");
        } else {
            mediaSelWhere.append(" and substr(_data,  length('").append(StoragePaths.getStorageRoot())
                    .append("')+2 )  like ? escape '|' ");
        }
        if ((searchPath != null)) {
            mediaSelWhere.append("and _data like ?  escape '|' ");
            if (!recursiveSearch) {
                // 현재 경로의 서브폴더 제외
                mediaSelWhere.append(" and substr ( _data , ").append(String.valueOf(likePath.length() + 2))
                        .append(") not like ? ");
            }
        }
        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        ArrayList<String> selectionArgs = new ArrayList<>();
        // These three arguments fill the OR group in that same order: image, video, audio.
        selectionArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        selectionArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        selectionArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
        if (minSize > 0) {
            selectionArgs.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            selectionArgs.add(String.valueOf(maxSize));
        }
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        if (searchPath != null) {
            selectionArgs.add(likePath);
            if (!recursiveSearch) {
                selectionArgs.add("%/%");
            }
        }
        if (!folderPathMode) {
            mediaSelWhere.append(" and _display_name like ? escape '|' ");
            selectionArgs.add(likeQuery);
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String sortOrder = pathSortOrder(order.ordinal());

        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { "_data", "format",
                "media_type", extraColumn.toString(), "date_modified", "_size", "_id",
                "parent" } : new String[] { "_data", "format", "media_type",
                "date_modified", "_size", "_id", "parent" }, mediaSelWhere.toString(), queryargs,
                sortOrder);

        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    /**
     * {@link MediaStore.Files} table에서 문서파일만 검색
     */
    private Cursor queryDocuments(ContentResolver cr, int mediaType, int maxResults) {
        // The int named maxResults is the sort ordinal passed to folderSortOrder, not a row limit.
        // The query keeps non-directory rows of the given media type whose path ends in a document
        // extension.
        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName
        ArrayList<String> projections = new ArrayList<String>();
        projections.add("_data");
        // SQLite's substr starting at 0 returns one character fewer than the length asked for. For
        // "/a/b.pdf" (8 chars) and name "b.pdf" (5 chars), substr(_data,0,3) is "/a", the folder
        // without its trailing slash.
        projections.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");

        StringBuilder sel = new StringBuilder();
        sel.append(" media_type= ? ");
        sel.append(" and format != ? ");
        sel.append(" and _data not like ? ");
        sel.append(" and _data not like ? ");

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(mediaType));
        selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        // The extension list comes from SearchUtils.getDocumentExtensions(). Each extension adds
        // one "_data like ?" term and one argument.
        ArrayList<String> docExts = SearchUtils.getDocumentExtensions();
        StringBuilder extCond = new StringBuilder();
        extCond.append(" and (");
        for (int i = 0; i < docExts.size(); i++) {
            if (i != 0)
                extCond.append(" or ");
            extCond.append("_data  like ? ");
            selectionArgs.add("%" + docExts.get(i));
        }
        extCond.append(")");

        String selection = sel.toString() + extCond.toString();

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        // sort order
        String sortOrder = folderSortOrder(maxResults);

        Cursor cursor = cr.query(uri, projection, selection, queryargs, sortOrder);
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    /**
     * Probes the Files table once for a storage_id column and caches the result in
     * storageIdColumn.
     */
    private void checkStorageIdColumn(Context ctx) {
        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        Cursor cursor = null;
        try {
            // The null projection asks for every column, and LIMIT 0 in the sort string returns
            // the column set with no rows, so the probe is cheap.
            cursor = ctx.getContentResolver().query(
                    uri,
                    null,
                    null,
                    null, // where, whereArgs
                    "_id DESC LIMIT 0"
                            );
            if (cursor.getColumnIndex("storage_id") != -1) {
                storageIdColumn = Boolean.TRUE;
            } else {
                storageIdColumn = Boolean.FALSE;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            // Any failure is taken as "no column", including a null cursor failing on
            // getColumnIndex. Folder queries then group on parent alone.
            storageIdColumn = Boolean.FALSE;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds audio from the Audio table whose title, album or artist contains the text, skipping
     * paths already in the list. Unlike the collectors, it does not clear the list. Returns only
     * the number of entries added here.
     */
    private int collectExtraAudio(Context ctx, ArrayList<ImageInfo> audios, String queryText, File searchPath,
            boolean recursiveSearch, SortOrder order, int mediaType, SearchMode mode, int minSize, int maxSize) {

        int addCount = 0;

        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            return 0;
        }

        String likePath = null;
        if (searchPath != null) {
            likePath = SearchUtils.escapeSqlLike(searchPath.getAbsolutePath()) + "%";
        }

        ContentResolver cr = ctx.getContentResolver();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        String orderBy = null;
        // In folder mode, the display name is aliased as folder_path. Ordering by folder_path then
        // sorts by file name, because this table has no computed path column.
        if (folderPathMode) {
            extraColumn.append("_display_name ");
            orderBy = "folder_path";
            extraColumn.append("folder_path");
        } else {
            orderBy = "_display_name";
        }

        StringBuilder mediaSelWhere = new StringBuilder();
        if (minSize > 0 && maxSize > 0) {
            mediaSelWhere.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            mediaSelWhere.append("_size >= ? and ");
        } else if (maxSize > 0) {
            mediaSelWhere.append("_size <= ? and ");
        }
        mediaSelWhere.append("_data not like ? and _data not like ? and ");
        // All three columns share the same contains pattern, so the three identical likeQuery
        // arguments below fill these placeholders in order.
        mediaSelWhere.append(" ( ")
                .append("title")
                .append(" like ?  escape '|' ")
                .append(" OR ")
                .append("album")
                .append(" like ?  escape '|' ")
                .append(" OR ")
                .append("artist")
                .append(" like ?  escape '|' ")
                .append(" ) ");
        if ((searchPath != null)) {
            mediaSelWhere.append("and _data like ?  escape '|' ");
            if (!recursiveSearch) {
                // 현재 경로의 서브폴더 제외
                mediaSelWhere.append(" and substr ( _data , ").append(String.valueOf(likePath.length() + 2))
                        .append(") not like ? ");
            }
        }
        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (minSize > 0) {
            selectionArgs.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            selectionArgs.add(String.valueOf(maxSize));
        }
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        selectionArgs.add(likeQuery);
        selectionArgs.add(likeQuery);
        if (searchPath != null) {
            selectionArgs.add(likePath);
            if (!recursiveSearch) {
                selectionArgs.add("%/%");
            }
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String sortOrder = sortOrderFor(order.ordinal(), orderBy);

        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { extraColumn.toString(),
                "_data", "date_modified", "_size", "_id", "title", "album", "artist" } : new String[] {
                "_data", "date_modified", "_size", "_id", "title", "album", "artist" },
                mediaSelWhere.toString(), queryargs, sortOrder);

        if (cursor == null) {
            return 0; // MUST return 0 not the passed audios list size
        }
        try {
            if (cursor.getCount() > 0) {
                // The set of paths already in the list keeps a file found by both the Files and
                // Audio searches from appearing twice.
                HashSet<String> set = new HashSet<String>();
                for (ImageInfo info : audios) {
                    set.add(info.path);
                }

                if (cursor.moveToFirst()) {
                    int dataCol = cursor.getColumnIndex("_data");
                    int idCol = cursor.getColumnIndex("_id");
                    do {
                        String path = cursor.getString(dataCol);
                        int id = cursor.getInt(idCol);

                        if (set.contains(path)) {
                            continue;
                        }
                        File f = new File(path);

                        if (f.exists() == false) {
                            continue;
                        }

                        ImageInfo ainfo = new ImageInfo(null, f, f.getName(), f.getAbsolutePath(), String.valueOf(id));
                        audios.add(ainfo);
                        // The list as a whole, including entries from the earlier search, is
                        // capped at just over 1000.
                        if (audios.size() > 1000) {
                            break;
                        }
                        addCount++;

                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }

        return addCount;
    }

    /**
     * Lists every existing image through queryByMediaType, capped at 3001 entries.
     */
    private int collectImages(Context ctx, ArrayList array, SortOrder order) {

        Cursor cursor = queryByMediaType(ctx.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Lists images directly inside the folder namePattern, not in subfolders, through
     * queryByMediaTypeInFolder.
     */
    private int collectImagesByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {

        Cursor cursor = queryByMediaTypeInFolder(ctx.getContentResolver(), namePattern,
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Lists image folders, one ImageInfo per parent folder, with the number of images in each.
     */
    private int collectImageFolders(Context ctx, ArrayList array, SortOrder order) {

        // The storage_id probe must finish before the projection is built, because the unboxing
        // below fails on null.
        if (storageIdColumn == null) {
            checkStorageIdColumn(ctx);
        }

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String sortOrder = sortClause(order);

        // GROUP BY refers to columns by position. parent must be first, and storage_id, when
        // present, must be second.
        ArrayList<String> projections = new ArrayList<String>();
        projections.add("parent");
        if (storageIdColumn)
            projections.add("storage_id");
        projections.add("_data");
        projections.add("format");
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");
        projections.add("sum(_size) totalsize");
        projections.add("count(*) totalcount");

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        StringBuilder sel = new StringBuilder();
        sel.append("media_type= ? and ");
        sel.append("format != ? and ");
        sel.append("_data not like ? and _data not like ? ");
        // This relies on the provider wrapping the selection in parentheses. The leading ")"
        // closes that wrap, and the provider's own closing bracket closes "(1" or "(2". The result
        // groups by parent, or by parent and storage_id.
        if (storageIdColumn)
            sel.append(") GROUP BY 1,(2");
        else
            sel.append(") GROUP BY (1");

        String selection = sel.toString();

        String[] selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                "12289", StoragePaths.getAndroidDataPath() + "%", "%/.%" };

        Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            // collectFolderGroups has already closed the cursor in its finally block before this
            // close runs.
            int cnt = collectFolderGroups(ctx, array, cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            cursor.close();
            return cnt;
        }

        return 0;
    }

    /**
     * Lists every existing audio file through queryByMediaType, capped at 3001 entries.
     */
    private int collectAudio(Context ctx, ArrayList array, SortOrder order) {

        Cursor cursor = queryByMediaType(ctx.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO,
                order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Maps all six SortOrder ordinals to a clause on _display_name, _size or date_modified. The
     * grouped folder queries use it.
     */
    private String sortClause(SortOrder order) {
        String s = "";

        switch (order.ordinal()) {
            case 0:
                s = " _display_name ASC ";
                break;
            case 1:
                s = " _size DESC ";
                break;
            case 2:
                s = " date_modified DESC ";
                break;
            case 3:
                s = " _display_name DESC ";
                break;
            case 4:
                s = " _size ASC ";
                break;
            case 5:
                s = " date_modified ASC ";
                break;
        }

        return s;
    }

    /**
     * Video version of collectExtraAudio. It matches the contains pattern against title only and
     * skips paths already in the list.
     */
    private int collectExtraVideo(Context ctx, ArrayList<ImageInfo> vidoes, String queryText, File searchPath,
            boolean recursiveSearch, SortOrder order, int mediaType, SearchMode mode, int minSize, int maxSize) {

        int addCount = 0;

        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return 0;
        }

        String likePath = null;
        if (searchPath != null) {
            likePath = SearchUtils.escapeSqlLike(searchPath.getAbsolutePath()) + "%";
        }

        ContentResolver cr = ctx.getContentResolver();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String likeQuery = "%" + SearchUtils.escapeSqlLike(queryText) + "%";

        StringBuilder extraColumn = new StringBuilder();
        String orderBy = null;
        if (folderPathMode) {
            extraColumn.append("_display_name ");
            orderBy = "folder_path";
            extraColumn.append("folder_path");
        } else {
            orderBy = "_display_name";
        }

        StringBuilder mediaSelWhere = new StringBuilder();
        if (minSize > 0 && maxSize > 0) {
            mediaSelWhere.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            mediaSelWhere.append("_size >= ? and ");
        } else if (maxSize > 0) {
            mediaSelWhere.append("_size <= ? and ");
        }
        mediaSelWhere.append("_data not like ? and _data not like ? and ");
        mediaSelWhere.append(" ( ")
                .append("title")
                .append(" like ?  escape '|' ")
                .append(" ) ");
        if ((searchPath != null)) {
            mediaSelWhere.append("and _data like ?  escape '|' ");
            if (!recursiveSearch) {
                // 현재 경로의 서브폴더 제외
                mediaSelWhere.append(" and substr ( _data , ").append(String.valueOf(likePath.length() + 2))
                        .append(") not like ? ");
            }
        }
        String androidPath = StoragePaths.getAndroidDataPath() + "%";
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (minSize > 0) {
            selectionArgs.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            selectionArgs.add(String.valueOf(maxSize));
        }
        selectionArgs.add(androidPath);
        selectionArgs.add("%/.%");
        selectionArgs.add(likeQuery);
        if (searchPath != null) {
            selectionArgs.add(likePath);
            if (!recursiveSearch) {
                selectionArgs.add("%/%");
            }
        }
        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String sortOrder = sortOrderFor(order.ordinal(), orderBy);

        Cursor cursor = cr.query(uri, extraColumn.length() > 0 ? new String[] { extraColumn.toString(),
                "_data", "date_modified", "_size", "_id", "title", "album", "artist" } : new String[] {
                "_data", "date_modified", "_size", "_id", "title", "album", "artist" },
                mediaSelWhere.toString(), queryargs, sortOrder);

        if (cursor == null) {
            return 0; // MUST return 0 not the passed videos list size
        }
        try {
            if (cursor.getCount() > 0) {
                HashSet<String> set = new HashSet<String>();
                for (ImageInfo info : vidoes) {
                    set.add(info.path);
                }

                if (cursor.moveToFirst()) {
                    int dataCol = cursor.getColumnIndex("_data");
                    int idCol = cursor.getColumnIndex("_id");
                    do {
                        String path = cursor.getString(dataCol);
                        int id = cursor.getInt(idCol);

                        if (set.contains(path)) {
                            continue;
                        }
                        File f = new File(path);

                        if (f.exists() == false) {
                            continue;
                        }

                        ImageInfo ainfo = new ImageInfo(null, f, f.getName(), f.getAbsolutePath(), String.valueOf(id));
                        vidoes.add(ainfo);
                        if (vidoes.size() > 1000) {
                            break;
                        }
                        addCount++;

                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }

        return addCount;
    }

    /**
     * Lists every existing video through queryByMediaType, capped at 3001 entries.
     */
    private int collectVideos(Context ctx, ArrayList array, SortOrder order) {

        Cursor cursor = queryByMediaType(ctx.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * 데이터 컬럼이 있는지를 미리 체크한다. 체크 결과는 캐싱한다.
     */
    public static boolean hasDataColumn(Context ctx) {
        // found stays false unless the probe sees the column, so an exception during the probe
        // makes this call return false.
        boolean found = false;
        boolean ret;
        try {
            ret = true;
            // Below Q, _data is taken as present without a query, and the method returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (dataColumnChecked.get() == false) {
                    Uri uri = MediaStore.Files.getContentUri("external"); // volumeName
                    String[] projection = new String[] { "_id", "_data" };
                    Cursor cursor = ctx.getContentResolver().query(
                            uri,
                            projection,
                            null,
                            null, // where, whereArgs
                            null);
                    if (cursor != null) {
                        if (cursor.getColumnIndex("_data") != -1) {
                            found = true;
                        }
                        cursor.close();
                    }
                    // The flags are set only after the probe finishes. A probe that throws is not
                    // cached and runs again on the next call.
                    dataColumnChecked.set(true);
                    dataColumnAvailable.set(found);
                }
                ret = dataColumnAvailable.get();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            ret = found;
        }
        return ret;
    }

    /**
     * Audio directly in one folder. If nothing is found on Q or later, MediaFolderLoader searches
     * again with the same list.
     */
    public int searchAudioByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {

        int count = collectAudioByName(ctx, array, namePattern, order);

        if (count == 0 && DocumentFileUtils.isAtLeastQ()) {
            MediaFolderLoader ml = new MediaFolderLoader();
            count = ml.searchAudioByName(ctx, array, namePattern, order);
        }
        return count;
    }

    /**
     * Grouped audio folders. On Q and later, an invalid-column error from the provider switches to
     * MediaFolderLoader; other errors are rethrown.
     */
    public int searchAudioFolders(Context ctx, ArrayList array, SortOrder order) {
        try {
            return collectAudioFolders(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchAudioFolders(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * Ordinal 0 sorts by folder_path, so the query must project that alias. Ordinals 1, 2 and 3
     * sort by size, date and mime_type. Ordinals 4 and 5 fall to the default, "title".
     */
    protected String folderSortOrder(int sortOrder) {
        String orderClause = null;
        switch (sortOrder) {
            case 0:
                // When StoragePaths.isRgsOperator() is true, name ordering is wrapped in LOWER,
                // which makes it case-insensitive.
                if (StoragePaths.isRgsOperator()) {
                    orderClause = "LOWER(folder_path)" + " ASC ";
                } else {
                    orderClause = "folder_path" + " ASC ";
                }
                break;
            case 1:
                orderClause = "_size DESC ";
                break;
            case 2:
                orderClause = "date_modified DESC ";
                break;
            case 3:
                orderClause = "mime_type ASC ";
                break;
            default:
                orderClause = "title";
                break;
        }
        return orderClause;
    }

    /**
     * Same as folderSortOrder except ordinal 0: it sorts by folder_path in folder mode and by
     * _data otherwise.
     */
    protected String dataSortOrder(int sortOrder) {
        String orderClause = null;
        switch (sortOrder) {
            case 0:
                if (StoragePaths.isRgsOperator()) {
                    orderClause = folderPathMode ? "LOWER(folder_path)" + " ASC "
                            : "LOWER(_data)" + " ASC ";
                } else {
                    orderClause = folderPathMode ? "folder_path" + " ASC "
                            : "_data" + " ASC ";
                }
                break;
            case 1:
                orderClause = "_size DESC ";
                break;
            case 2:
                orderClause = "date_modified DESC ";
                break;
            case 3:
                orderClause = "mime_type ASC ";
                break;
            default:
                orderClause = "title";
                break;
        }
        return orderClause;
    }

    /**
     * Produces the same clauses as dataSortOrder for every ordinal.
     */
    protected String pathSortOrder(int sortOrder) {
        String orderClause = null;
        switch (sortOrder) {
            case 0:
                if (StoragePaths.isRgsOperator()) {
                    orderClause = folderPathMode ? "LOWER(folder_path)" + " ASC "
                            : "LOWER(_data)" + " ASC ";
                } else {
                    orderClause = folderPathMode ? "folder_path" + " ASC "
                            : "_data" + " ASC ";
                }
                break;
            case 1:
                orderClause = "_size DESC ";
                break;
            case 2:
                orderClause = "date_modified DESC ";
                break;
            case 3:
                orderClause = "mime_type ASC ";
                break;
            default:
                orderClause = "title";
                break;
        }
        return orderClause;
    }

    /**
     * Ordinal 0 sorts by whichever column the caller names in orderBy. The other ordinals match
     * folderSortOrder.
     */
    protected String sortOrderFor(int sortOrder, String orderBy) {
        String orderClause = null;
        switch (sortOrder) {
            case 0:
                if (StoragePaths.isRgsOperator()) {
                    orderClause = "LOWER(" + orderBy + ")" + " ASC ";
                } else {
                    orderClause = orderBy + " ASC ";
                }
                break;
            case 1:
                orderClause = "_size DESC ";
                break;
            case 2:
                orderClause = "date_modified DESC ";
                break;
            case 3:
                orderClause = "mime_type ASC ";
                break;
            default:
                orderClause = "title";
                break;
        }
        return orderClause;
    }

    /**
     * Lists existing .txt, .html and .xml files, stopping after limit+1 entries.
     */
    public int searchTextFilesWithLimit(Context ctx, ArrayList array, SortOrder order, int limit) {

        try {
            Cursor cursor = queryTextFiles(ctx.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_NONE,
                    order.ordinal());
            if (cursor != null) {
                return collectFiles(array, cursor, limit);
            }
        } catch (IllegalArgumentException e) {
            // An invalid _data column marks the column as unavailable, so later hasDataColumn
            // calls return false without probing. The exception is still rethrown.
            if (DbErrors.isInvalidColumnDataError(e)) {
                dataColumnChecked.set(true);
                dataColumnAvailable.set(false);
            }
            throw e;
        }

        return 0;
    }

    /**
     * All videos. On Q and later, an invalid-column error switches to MediaFolderLoader; other
     * errors are rethrown.
     */
    public int searchVideos(Context ctx, ArrayList array, SortOrder order) {

        try {
            return collectVideos(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchVideos(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * Videos directly in one folder. An empty result on Q or later triggers the MediaFolderLoader
     * search.
     */
    public int searchVideosByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {
        int count = collectVideosByName(ctx, array, namePattern, order);

        if (count == 0 && DocumentFileUtils.isAtLeastQ()) {
            MediaFolderLoader ml = new MediaFolderLoader();
            count = ml.searchVideosByName(ctx, array, namePattern, order);
        }
        return count;
    }

    /**
     * Grouped video folders, with the same fallback rule as searchVideos.
     */
    public int searchVideoFolders(Context ctx, ArrayList array, SortOrder order) {
        try {
            return collectVideoFolders(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchVideoFolders(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * An empty query with CONTAINS accepts every row, so only the on-disk check and the cap of
     * 3000 (3001 entries) filter the results.
     */
    protected int collectDirectoriesWithLimit(Context ctx, ArrayList array, Cursor cursor) {
        return addMatchingFilesWithLimit(ctx, array, cursor, "", SearchMode.CONTAINS, 3000);
    }

    /**
     * Keeps rows that sit directly in the folder namePattern, of one media type, sorted by the
     * ordinal in maxResults.
     */
    protected Cursor queryByMediaTypeInFolder(ContentResolver cr, String namePattern, int mediaType,
            int maxResults) {

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        // The folder path is embedded as a quoted SQL literal, so Length() in the expressions
        // below measures the folder path itself.
        String query = DatabaseUtils.sqlEscapeString(namePattern);

        ArrayList<String> projections = new ArrayList<String>();
        ArrayList<String> selectionArgs = new ArrayList<>();

        StringBuilder sel = new StringBuilder();

        if (folderPathMode) {
            projections.add("_data");
            projections.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
            // flag0 is the prefix as long as the folder path, flag1 is the next character, and
            // flag2 is the rest. For folder "/m" (2 chars), "/m/a.mp3" gives "/m", "/" and
            // "a.mp3".
            projections.add("substr(_data,0,Length(" + query + ")" + "+1) " + "flag0 ");
            projections.add("substr(_data,Length(" + query + ")" + "+1" + ",1) " + "flag1 ");
            projections.add("substr(_data,Length(" + query + ")" + "+2" + ","
                    + "Length(_data)" + ") " + "flag2 ");
            projections.add("date_modified");
            projections.add("_size");
            projections.add("_id");
            // A row matches when the prefix equals the folder, the next character is '/', and the
            // rest has no '/'. "/m/x/a.mp3" fails because its rest is "x/a.mp3".
            sel.append(" flag0 = ? and flag1 = '/' and replace(flag2,'/','') = flag2 ");
        } else {
            projections.add("_data");
            projections.add("date_modified");
            projections.add("_size");
            projections.add("_id");
            String data0 = "substr(_data,0,Length(" + query + ")" + "+1) ";
            String data1 = "substr(_data,Length(" + query + ")" + "+1" + ",1)" + " ";
            String data2 = "substr(_data,Length(" + query + ")" + "+2" + ","
                    + "Length(_data)" + ")";
            // Non-folder mode uses the same three expressions written inline, because the flag
            // aliases are not projected here.
            sel.append(String.format(" %s = ? and %s = '/' and replace(%s,'/','') = %s ", data0, data1, data2, data2));
        }

        sel.append(" and media_type= ? ");

        if (formatColumnFilter)
            sel.append(" and format != ? ");

        sel.append(" and _data not like ? ");
        sel.append(" and _data not like ? ");

        // The first argument is the unescaped folder path, compared with flag0. The quoted literal
        // above is only used inside Length().
        selectionArgs.add(namePattern);
        selectionArgs.add(String.valueOf(mediaType));
        if (formatColumnFilter)
            selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        String selection = sel.toString();

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        // sort order
        String sortOrder = folderSortOrder(maxResults);

        Cursor cursor = cr.query(uri, projection, selection, queryargs, sortOrder);
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    /**
     * Lists document folders: non-directory rows with media type none and a document extension,
     * grouped by parent, with a file count per folder.
     */
    public int collectDocumentFolders(Context ctx, ArrayList array, SortOrder order) {

        if (storageIdColumn == null) {
            checkStorageIdColumn(ctx);
        }

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String sortOrder = sortClause(order);

        ArrayList<String> projections = new ArrayList<String>();
        projections.add("parent");
        if (storageIdColumn)
            projections.add("storage_id");
        projections.add("_data");
        projections.add("format");
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");
        projections.add("sum(_size) totalsize");
        projections.add("count(*) totalcount");

        StringBuilder sel = new StringBuilder();
        sel.append("media_type= ? and ");
        sel.append("format != ? and ");
        sel.append("_data not like ? and _data not like ? ");

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE));
        selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        ArrayList<String> docExts = SearchUtils.getDocumentExtensions();
        StringBuilder extCond = new StringBuilder();
        extCond.append(" and (");
        for (int i = 0; i < docExts.size(); i++) {
            if (i != 0)
                extCond.append(" or ");
            extCond.append("_data  like ? ");
            selectionArgs.add("%" + docExts.get(i));
        }
        sel.append(extCond.append(")").toString());
        // The GROUP BY is appended after the extension OR group, so it closes the whole selection.
        // See the note in collectImageFolders.
        if (storageIdColumn)
            sel.append(") GROUP BY 1,(2");
        else
            sel.append(") GROUP BY (1");

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        Cursor cursor = ctx.getContentResolver().query(uri, projection, sel.toString(), queryargs, sortOrder);

        if (cursor != null) {
            int cnt = collectFolderGroups(ctx, array, cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            cursor.close();
            return cnt;
        }

        return 0;
    }

    /**
     * Audio directly inside the folder namePattern, capped at 3001 entries.
     */
    public int collectAudioByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {

        Cursor cursor = queryByMediaTypeInFolder(ctx.getContentResolver(), namePattern,
                MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Grouped audio folders, built like collectImageFolders but with the audio media type.
     */
    public int collectAudioFolders(Context ctx, ArrayList array, SortOrder order) {

        if (storageIdColumn == null) {
            checkStorageIdColumn(ctx);
        }

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String sortOrder = sortClause(order);

        ArrayList<String> projections = new ArrayList<String>();
        projections.add("parent");
        if (storageIdColumn)
            projections.add("storage_id");
        projections.add("_data");
        projections.add("format");
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");
        projections.add("sum(_size) totalsize");
        projections.add("count(*) totalcount");

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        StringBuilder sel = new StringBuilder();
        sel.append("media_type= ? and ");
        sel.append("format != ? and ");
        sel.append("_data not like ? and _data not like ? ");
        if (storageIdColumn)
            sel.append(") GROUP BY 1,(2");
        else
            sel.append(") GROUP BY (1");

        String[] selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO),
                "12289", StoragePaths.getAndroidDataPath() + "%", "%/.%" };

        Cursor cursor = ctx.getContentResolver().query(uri, projection, sel.toString(), selectionArgs, sortOrder);

        if (cursor != null) {
            int cnt = collectFolderGroups(ctx, array, cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            cursor.close();
            return cnt;
        }

        return 0;
    }

    /**
     * Videos directly inside the folder namePattern, capped at 3001 entries.
     */
    public int collectVideosByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {

        Cursor cursor = queryByMediaTypeInFolder(ctx.getContentResolver(), namePattern,
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, order.ordinal());

        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Grouped video folders, built like collectImageFolders but with the video media type.
     */
    public int collectVideoFolders(Context ctx, ArrayList array, SortOrder order) {

        if (storageIdColumn == null) {
            checkStorageIdColumn(ctx);
        }

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        String sortOrder = sortClause(order);

        ArrayList<String> projections = new ArrayList<String>();
        projections.add("parent");
        if (storageIdColumn)
            projections.add("storage_id");
        projections.add("_data");
        projections.add("format");
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");
        projections.add("sum(_size) totalsize");
        projections.add("count(*) totalcount");

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        StringBuilder sel = new StringBuilder();
        sel.append("media_type= ? and ");
        sel.append("format != ? and ");
        sel.append("_data not like ? and _data not like ? ");
        if (storageIdColumn)
            sel.append(") GROUP BY 1,(2");
        else
            sel.append(") GROUP BY (1");

        String[] selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                "12289", StoragePaths.getAndroidDataPath() + "%", "%/.%" };

        Cursor cursor = ctx.getContentResolver().query(uri, projection, sel.toString(), selectionArgs, sortOrder);

        if (cursor != null) {
            int cnt = collectFolderGroups(ctx, array, cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            cursor.close();
            return cnt;
        }

        return 0;
    }

    /**
     * Name search over files and directories. The result is limited by size, optionally kept
     * inside searchPath, and refined by mode. Returns the number of entries added.
     */
    public int searchByName(Context ctx, ArrayList array, String queryText, File searchPath, boolean recursiveSearch,
            SortOrder order, boolean includeFile, boolean includeDirectory, SearchMode mode, int minSize, int maxSize) {

        Cursor cursor;
        try {
            cursor = queryByName(ctx, queryText, searchPath, recursiveSearch, order, includeFile, includeDirectory,
                    mode, minSize, maxSize);
        } catch (SQLiteException e) {
            // The message is recorded before it is examined, so every SQLite failure here shows up
            // in crash reports, including the one that is retried.
            String message = e.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                CrashReporter.recordNonFatal(message);
            }
            // A message about a missing files.parent column switches off parent support and
            // repeats the query once. An error from the retry is not caught.
            if (StringUtils.isNotEmpty(message) && message.contains("no") && message.contains("column")
                    && message.contains("files.parent")) {
                // files.parent 컬럼이 없으면 parent 조건 없이 다시 조회
                parentColumnSupported = false;
                cursor = queryByName(ctx, queryText, searchPath, recursiveSearch, order, includeFile,
                        includeDirectory, mode, minSize, maxSize);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (DbErrors.isInvalidColumnDataError(e)) {
                dataColumnChecked.set(true);
                dataColumnAvailable.set(false);
            }
            throw e;
        }

        if (cursor != null) {
            // A null cursor, which happens when neither files nor directories are asked for,
            // returns 0 and leaves the list as it was.
            return addMatchingFiles(ctx, array, cursor, queryText, mode);
        }

        return 0;
    }

    /**
     * Empty or untyped directories matching namePattern. mode is accepted but not used here.
     */
    public int searchEmptyFiles(Context ctx, ArrayList array, String namePattern, SortOrder order, SearchMode mode) {

        Cursor cursor;
        try {
            cursor = searchEmptyFilesQuery(ctx, namePattern, order);
        } catch (SQLiteException e) {
            String message = e.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                CrashReporter.recordNonFatal(message);
            }
            if (StringUtils.isNotEmpty(message) && message.contains("no") && message.contains("column")
                    && message.contains("files.parent")) {
                // files.parent 컬럼이 없으면 parent 조건 없이 다시 조회
                parentColumnSupported = false;
                cursor = searchEmptyFilesQuery(ctx, namePattern, order);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (DbErrors.isInvalidColumnDataError(e)) {
                dataColumnChecked.set(true);
                dataColumnAvailable.set(false);
            }
            throw e;
        }

        if (cursor != null) {
            return collectDirectories(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Media search. 100 means image, video and audio together; 102 and 103 mean audio or video
     * plus a second search of that type's table; other values go straight to queryMediaType.
     */
    public int searchMedia(Context ctx, ArrayList array, String queryText, File searchPath, boolean recursiveSearch,
            SortOrder order, int mediaType, SearchMode mode, int minSize, int maxSize) {

        Cursor cursor = null;
        // 102/103: audio/video, also merged with the audio/video tables
        boolean mergeExtra;
        // Error handling matches searchByName: a files.parent error is retried once, and an
        // invalid _data error updates the cached flags.
        if (mediaType == 100) {
            try {
                cursor = queryMediaFiles(ctx, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                        minSize, maxSize);
            } catch (SQLiteException e) {
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    CrashReporter.recordNonFatal(message);
                }
                if (StringUtils.isNotEmpty(message) && message.contains("no") && message.contains("column")
                        && message.contains("files.parent")) {
                    // files.parent 컬럼이 없으면 parent 조건 없이 다시 조회
                    parentColumnSupported = false;
                    cursor = queryMediaFiles(ctx, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                            minSize, maxSize);
                } else {
                    throw e;
                }
            } catch (IllegalArgumentException e) {
                if (DbErrors.isInvalidColumnDataError(e)) {
                    dataColumnChecked.set(true);
                    dataColumnAvailable.set(false);
                }
                throw e;
            }
            mergeExtra = false;
        } else {
            // 102 and 103 are turned into the real audio or video media type before the query, so
            // the check below can choose the right extra collector.
            if (mediaType == 102) {
                mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                mergeExtra = true;
            } else if (mediaType != 103) {
                mergeExtra = false;
            } else {
                mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                mergeExtra = true;
            }
            try {
                cursor = queryMediaType(ctx, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                        minSize, maxSize);
            } catch (SQLiteException e) {
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    CrashReporter.recordNonFatal(message);
                }
                if (StringUtils.isNotEmpty(message) && message.contains("no") && message.contains("column")
                        && message.contains("files.parent")) {
                    // files.parent 컬럼이 없으면 parent 조건 없이 다시 조회
                    parentColumnSupported = false;
                    cursor = queryMediaType(ctx, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                            minSize, maxSize);
                } else {
                    throw e;
                }
            } catch (IllegalArgumentException e) {
                if (DbErrors.isInvalidColumnDataError(e)) {
                    dataColumnChecked.set(true);
                    dataColumnAvailable.set(false);
                }
                throw e;
            }
        }

        if (cursor != null) {
            // addMatchingFiles clears and fills the list first, then the extra collector appends
            // title-based matches without duplicates. Running them in the other order would lose
            // the extra entries.
            if (mergeExtra) {
                addMatchingFiles(ctx, array, cursor, queryText, mode);
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                    collectExtraAudio(ctx, array, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                            minSize, maxSize);
                } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    collectExtraVideo(ctx, array, queryText, searchPath, recursiveSearch, order, mediaType, mode,
                            minSize, maxSize);
                }
                // The extra collector's return value covers only its own additions, so the full
                // list size is returned instead.
                return array.size();
            }
            return addMatchingFiles(ctx, array, cursor, queryText, mode);
        }

        return 0;
    }

    /**
     * All existing document files, capped at 3001 entries.
     */
    public int searchDocuments(Context ctx, ArrayList array, SortOrder order) {

        Cursor cursor = queryDocuments(ctx.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_NONE,
                order.ordinal());
        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * Documents directly in searchPath, capped at 3001 entries.
     */
    public int searchDocumentsInFolder(Context ctx, ArrayList array, String searchPath, SortOrder order) {

        Cursor cursor = queryFolderChildren(ctx.getContentResolver(), searchPath,
                MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, order.ordinal());
        if (cursor != null) {
            return collectDirectoriesWithLimit(ctx, array, cursor);
        }

        return 0;
    }

    /**
     * From API 34 on, the search goes through MediaStoreSearch2 instead of grouping the Files
     * table here.
     */
    public int searchAllFolders(Context ctx, ArrayList array, SortOrder order, CommonTask ct) {
        // From API 34 on, this method hands the whole search to MediaStoreSearch2 and returns its
        // count, without running the grouped Files query.
        if (Build.VERSION.SDK_INT >= 34) {
            return new MediaStoreSearch2().searchAllFolders(ctx, array, order, ct);
        }
        try {
            return collectDocumentFolders(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchAllFolders(ctx, array, order, ct);
            } else {
                throw e;
            }
        }
    }

    /**
     * All images, with the same Q fallback rule as the other grouped and full listings.
     */
    public int searchImages(Context ctx, ArrayList array, SortOrder order) {
        try {
            return collectImages(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchImages(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * Images directly in one folder. An empty result on Q or later triggers the MediaFolderLoader
     * search.
     */
    public int searchImagesByName(Context ctx, ArrayList array, String namePattern, SortOrder order) {
        int count = collectImagesByName(ctx, array, namePattern, order);

        if (count == 0 && DocumentFileUtils.isAtLeastQ()) {
            MediaFolderLoader ml = new MediaFolderLoader();
            count = ml.searchImagesByName(ctx, array, namePattern, order);
        }
        return count;
    }

    /**
     * Grouped image folders, with the same fallback rule as searchImages.
     */
    public int searchImageFolders(Context ctx, ArrayList array, SortOrder order) {

        try {
            return collectImageFolders(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchImageFolders(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns a Pair of total bytes (Long) and row count (Integer) for one media type, excluding
     * directories, app data and hidden paths. Returns null on any exception or null cursor.
     */
    public Pair getTotalSizeAndCount(Context ctx, int mediaType) {
        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName
        try {
            String androidPath = StoragePaths.getAndroidDataPath() + "%";
            // COUNT(_size) counts only rows whose size is not null, so rows without a size are not
            // included in cnt.
            String[] projection = new String[] { "SUM(_size) sum", "COUNT(_size) cnt" };
            Cursor cursor;
            // For media type none, only files with a document extension are counted, which matches
            // what searchDocuments lists.
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                StringBuilder sel = new StringBuilder();
                sel.append(" media_type= ? ");
                sel.append(" and format != ? ");
                sel.append(" and _data not like ? ");
                sel.append(" and _data not like ? ");

                ArrayList<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(String.valueOf(mediaType));
                selectionArgs.add("12289");
                selectionArgs.add(androidPath);
                selectionArgs.add("%/.%");

                ArrayList<String> docExts = SearchUtils.getDocumentExtensions();
                StringBuilder extCond = new StringBuilder();
                extCond.append(" and (");
                for (int i = 0; i < docExts.size(); i++) {
                    if (i != 0)
                        extCond.append(" or ");
                    extCond.append("_data  like ? ");
                    selectionArgs.add("%" + docExts.get(i));
                }

                String selection = sel.append(extCond.append(")").toString()).toString();

                String[] queryargs = new String[selectionArgs.size()];
                selectionArgs.toArray(queryargs);

                cursor = ctx.getContentResolver().query(uri, projection, selection, queryargs, null);
            } else {
                StringBuilder sel = new StringBuilder();
                sel.append(" media_type= ? ");
                sel.append(" and format != ? ");
                sel.append(" and _data not like ? ");
                sel.append(" and _data not like ? ");

                ArrayList<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(String.valueOf(mediaType));
                selectionArgs.add("12289");
                selectionArgs.add(androidPath);
                selectionArgs.add("%/.%");

                String[] queryargs = new String[selectionArgs.size()];
                selectionArgs.toArray(queryargs);

                cursor = ctx.getContentResolver().query(uri, projection, sel.toString(), queryargs, null);
            }
            if (cursor != null) {
                try {
                    // No row at all gives (0, 0) instead of null, so callers can tell an empty
                    // result apart from a failure.
                    if (cursor.getCount() <= 0) {
                        return new Pair(0L, 0);
                    }
                    if (cursor.moveToFirst()) {
                        long total = cursor.getLong(cursor.getColumnIndex("sum"));
                        int cnt = cursor.getInt(cursor.getColumnIndex("cnt"));
                        return new Pair(total, cnt);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    /**
     * All audio files, with the same Q fallback rule as the other listings.
     */
    public int searchAudio(Context ctx, ArrayList array, SortOrder order) {

        try {
            return collectAudio(ctx, array, order);
        } catch (Exception e) {
            if (DocumentFileUtils.isAtLeastQ() && DbErrors.isInvalidColumnError(e)) {
                MediaFolderLoader ml = new MediaFolderLoader();
                return ml.searchAudio(ctx, array, order);
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds the text-file query for searchTextFilesWithLimit. maxResults is the sort ordinal
     * passed to dataSortOrder.
     */
    private Cursor queryTextFiles(ContentResolver cr, int mediaType, int maxResults) {

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        ArrayList<String> projections = new ArrayList<String>();
        projections.add("_data");
        projections.add("_id");
        projections.add("media_type");
        projections.add("format");

        StringBuilder sel = new StringBuilder();
        // The media_type clause and its "and" are added only together, so the selection starts
        // cleanly at the format test when the filter is off.
        if (mediaTypeFilter)
            sel.append(" media_type= ? ");
        if (mediaTypeFilter)
            sel.append(" and ");
        // In SQL, NULL != x is never true. Mapping a null format to 0 keeps rows that have no
        // format value instead of dropping them.
        sel.append(" (case when format IS NOT NULL then format else 0 end) != ?");
        sel.append(" and _data not like ? ");
        sel.append(" and _data not like ? ");

        ArrayList<String> selectionArgs = new ArrayList<>();
        if (mediaTypeFilter)
            selectionArgs.add(String.valueOf(mediaType));
        selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        // This query uses a fixed list of three extensions rather than
        // SearchUtils.getDocumentExtensions().
        ArrayList<String> docExts = new ArrayList<>();
        docExts.add(".txt");
        docExts.add(".html");
        docExts.add(".xml");

        StringBuilder extCond = new StringBuilder();
        extCond.append(" and (");
        for (int i = 0; i < docExts.size(); i++) {
            if (i != 0)
                extCond.append(" or ");
            extCond.append("_data  like ? ");
            selectionArgs.add("%" + docExts.get(i));
        }
        extCond.append(")");

        String selection = sel.toString() + extCond.toString();

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        // sort order
        String sortOrder = dataSortOrder(maxResults);

        Cursor cursor = cr.query(uri, projection, selection, queryargs, sortOrder);
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    /**
     * All non-directory rows of one media type outside app data and hidden paths, sorted through
     * folderSortOrder.
     */
    private Cursor queryByMediaType(ContentResolver cr, int mediaType, int maxResults) {

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        ArrayList<String> projections = new ArrayList<String>();
        projections.add("_data");
        // folder_path is always projected, computed in folder mode and aliased to _data otherwise,
        // so folderSortOrder's ordinal 0 always has a column to sort on.
        if (folderPathMode) {
            projections.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
        } else {
            projections.add("_data folder_path");
        }
        projections.add("date_modified");
        projections.add("_size");
        projections.add("_id");

        StringBuilder sel = new StringBuilder();
        sel.append(" media_type= ? ");
        sel.append(" and format != ? ");
        sel.append(" and _data not like ? ");
        sel.append(" and _data not like ? ");

        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(mediaType));
        selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        String selection = sel.toString();

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        // sort order
        String sortOrder = folderSortOrder(maxResults);

        Cursor cursor = cr.query(uri, projection, selection, queryargs, sortOrder);
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    /**
     * Documents directly in searchPath. It combines the prefix, separator and no-deeper-slash test
     * from queryByMediaTypeInFolder with the document extension filter.
     */
    private Cursor queryFolderChildren(ContentResolver cr, String searchPath, int mediaType, int maxResults) {

        Uri uri = MediaStore.Files.getContentUri("external"); // volumeName

        // The path is embedded as a quoted literal only for Length(). The raw path is bound as the
        // first argument for the prefix comparison.
        String query = DatabaseUtils.sqlEscapeString(searchPath);

        ArrayList<String> projections = new ArrayList<String>();
        ArrayList<String> selectionArgs = new ArrayList<>();

        StringBuilder sel = new StringBuilder();

        if (folderPathMode) {
            projections.add("_data");
            projections.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
            projections.add("substr(_data,0,Length(" + query + ")" + "+1) " + "flag0 ");
            projections.add("substr(_data,Length(" + query + ")" + "+1" + ",1) " + "flag1 ");
            projections.add("substr(_data,Length(" + query + ")" + "+2" + ","
                    + "Length(_data)" + ") " + "flag2 ");
            projections.add("date_modified");
            projections.add("_size");
            projections.add("_id");

            sel = new StringBuilder();
            sel.append(" flag0 = ? and flag1 = '/' and replace(flag2,'/','') = flag2 ");
        } else {
            projections.add("_data");
            projections.add("date_modified");
            projections.add("_size");
            projections.add("_id");
            String data0 = "substr(_data,0,Length(" + query + ")" + "+1) ";
            String data1 = "substr(_data,Length(" + query + ")" + "+1" + ",1)" + " ";
            String data2 = "substr(_data,Length(" + query + ")" + "+2" + ","
                    + "Length(_data)" + ")";
            sel.append(String.format(" %s = ? and %s = '/' and replace(%s,'/','') = %s ", data0, data1, data2, data2));
        }

        ArrayList<String> mtypeArgs = new ArrayList<>();
        // From Q on, the media type becomes "not image, audio or video", matching queryMediaType's
        // rule for MEDIA_TYPE_NONE.
        if (mediaTypeFilter) {
            sel.append(" and media_type= ? ");
            mtypeArgs.add(String.valueOf(mediaType));
        } else {
            sel.append(" and media_type != ? and media_type != ? and media_type != ? ");
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
            mtypeArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }

        if (formatColumnFilter)
            sel.append(" and format != ? ");

        sel.append(" and _data not like ? ");
        sel.append(" and _data not like ? ");

        // The arguments follow the selection order: folder path, media types, format, exclusions,
        // then one argument per extension.
        selectionArgs.add(searchPath);
        for (String s : mtypeArgs) {
            selectionArgs.add(s);
        }
        if (formatColumnFilter)
            selectionArgs.add("12289");
        selectionArgs.add(StoragePaths.getAndroidDataPath() + "%");
        selectionArgs.add("%/.%");

        ArrayList<String> docExts = SearchUtils.getDocumentExtensions();

        StringBuilder extCond = new StringBuilder();
        extCond.append(" and (");
        for (int i = 0; i < docExts.size(); i++) {
            if (i != 0)
                extCond.append(" or ");
            extCond.append("_data  like ? ");
            selectionArgs.add("%" + docExts.get(i));
        }
        extCond.append(")");

        String selection = sel.toString() + extCond.toString();

        String[] queryargs = new String[selectionArgs.size()];
        selectionArgs.toArray(queryargs);

        String[] projection = new String[projections.size()];
        projections.toArray(projection);

        // sort order
        String sortOrder = folderSortOrder(maxResults);

        Cursor cursor = cr.query(uri, projection, selection, queryargs, sortOrder);
        if (cursor == null) {
            return null;
        }

        return cursor;
    }
}
