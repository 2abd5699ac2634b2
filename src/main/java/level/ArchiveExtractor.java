/*
 * Lists or extracts archive contents through the Un7Zip, UnRar and UnEgg based extractors,
 * choosing a path from an integer archive type that the caller supplies. extractLevelFile first
 * fills items by parsing pipe-separated listing lines into ArchiveEntry objects. It then extracts
 * the first entry whose name ends in level.dat and reports that entry's output path through
 * result[0]. checkArchive instead runs a full extraction into the destination and returns whether
 * the extractor reported success. cancel() sets the cancelled flag, which is polled at method
 * entry and inside the listener callbacks. A 7-Zip failure within two seconds on RAR-like types
 * sets retryAfterFailure, and from then on later RAR-type checks and all later non-85 level
 * extractions on this instance use the RAR extractor.
 */
package level;

import android.content.Context;
import android.text.format.Formatter;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import app.archive.ExtractorBase;
import app.archive.RarExtractor;
import app.archive.SevenZipExtractor;
import app.archive.SevenZipSimpleExtractor;
import app.archive.extract.ExtractListener;
import model.ArchiveEntry;
import note.StringTokenizer2;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * Per-call state lives in fields, and each public call overwrites archiveFile, archiveType and
 * password. One instance should therefore run one listing or extraction at a time.
 */
public class ArchiveExtractor {

    private Context context;
    private File archiveFile;
    /**
     * Caller-supplied integer that selects the extractor and its flags. 85 routes to the UnEgg
     * path, 82 and 92 (and 128 when listing) route to the RAR-capable paths, and 86 gets its own
     * 7-Zip flag.
     */
    private int archiveType;
    /**
     * Caller password. It is passed to the 7-Zip extractSelected and listZipEntries calls; the RAR
     * and UnEgg paths hand extractPassword to their extractors instead.
     */
    private String password;
    /**
     * Raw list of ArchiveEntry values that each load method rebuilds. In listings of 5000 lines or
     * fewer, the directory entries synthesized for parents appear before the entries they contain.
     */
    private ArrayList items;
    /**
     * Suffix matched against each entry name in extractLevelFile. The first match is the only
     * entry extracted.
     */
    private final String levelFileName = "level.dat";
    /**
     * Raw listing lines that the onFileInfoList callback captures during list calls. Null means no
     * listing arrived; it is set back to null once copied into a sorted set.
     */
    private String[] entries = null;
    /**
     * Set by cancel() and never reset, so once cancelled, every later run on this instance returns
     * at its entry check.
     */
    private boolean cancelled = false;
    /**
     * Status code of the last list call; zero means the listing succeeded.
     */
    private int listResult = 0;
    /**
     * Password copied into each extractor. It starts empty, and the failure and password-required
     * branches reset it to empty.
     */
    private String extractPassword = "";
    /**
     * Set when a 7-Zip attempt fails within two seconds on a RAR-like type. It is never cleared,
     * so later calls on this instance go to the RAR extractor directly.
     */
    private boolean retryAfterFailure = false;

    /**
     * Stores the Context, which is used only for Formatter.formatFileSize when building size text,
     * and starts with an empty item list.
     */
    public ArchiveExtractor(Context context) {
        super();
        this.context = context;
        items = new ArrayList();
    }

    /**
     * Extracts one entry, selected by archiveEntry.index, with SevenZipExtractor, and writes into
     * result[0] the path of the first file the library reports starting. Returns 20 when the
     * library asks for a password, after marking the entry encrypted, and 0 in every other case
     * including failure, so callers must check result[0] rather than the return value. A fast
     * failure on types 82, 92 or 128 hands off to extractRar and returns its value.
     */
    private Long extractSevenZip(final File destDir, ArchiveEntry archiveEntry, final File[] result) {
        try {
            if (cancelled) {
                return 0L;
            }
            // Captures the output path of the first started file. The callback runs during
            // extraction, so the builder is final and is filled only while it is still empty.
            final StringBuilder sb = new StringBuilder();
            // The id list always holds exactly one index, which is copied into the long[] form
            // that extractSelected takes.
            ArrayList<Long> itemIds = new ArrayList<Long>();
            itemIds.add(Long.valueOf(archiveEntry.index));
            long[] indices = new long[itemIds.size()];
            for (int i = 0; i < itemIds.size(); i++) {
                indices[i] = itemIds.get(i);
            }
            SevenZipExtractor e = new SevenZipExtractor();
            // outputDir is set before setArchive. If setArchive returns false, the run ends with 0
            // and no result.
            e.outputDir = destDir.getAbsolutePath();
            try {
                boolean bOk = e.setArchive(archiveFile);
                if (!bOk) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축해제 실패");
                    return 0L;
                }
                e.password = extractPassword;
                // Listeners are registered through the class rather than through this extractor
                // object. The registry is therefore cleared before this run's listener is added,
                // and cleared again in the finally block.
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {

                    @Override
                    public void onTotalFileCnt(int total) {
                        // Cancellation is checked in each callback, and cancelTask asks the
                        // running Un7Zip task to stop.
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }

                    }

                    @Override
                    public void onFileStart(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                        if (StringUtils.isNotEmpty(filename)) {
                            String destPath = destDir.getAbsolutePath();
                            StringBuilder sbit = new StringBuilder();
                            // Builds dest plus '/' plus filename, or dest plus filename when the
                            // name already starts with '/'. For dest /sdcard/out and
                            // maps/level.dat this gives /sdcard/out/maps/level.dat.
                            if (!filename.startsWith("/")) {
                                sbit.append(destPath).append("/");
                            } else {
                                sbit.append(destPath);
                            }
                            sbit.append(filename);
                            // Only the first reported name is kept; later onFileStart calls leave
                            // sb unchanged.
                            if (sb.length() == 0) {
                                sb.append(sbit.toString());
                            }
                        }

                    }

                    @Override
                    public void onFileInfoList(String[] filenames) {

                    }

                    @Override
                    public void onProgress(int askExtract) {

                    }

                    @Override
                    public void onFileEnd(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }

                    }
                });

                // Start time for the two-second window that decides whether a failure is retried
                // with the RAR extractor.
                long startTime = System.currentTimeMillis();
                int _ofs = 0;
                // The extraction flag comes from archiveType: 86 uses ExtractorBase.extractFlags,
                // 82 and 92 use busyCode, and any other value, 128 included, uses selectionMode.
                if (archiveType == 86) {
                    _ofs = ExtractorBase.extractFlags;
                } else if (archiveType == 82 || archiveType == 92) {
                    _ofs = ExtractorBase.busyCode;
                } else {
                    _ofs = ExtractorBase.selectionMode;
                }

                // The caller-supplied password field is the one passed as the argument here, while
                // e.password holds extractPassword.
                int m = e.extractSelected(indices, _ofs, password);
                if (m == 0) { // success
                    // In this method result[0] is written only on code 0, so a caller that finds
                    // it unchanged knows no path was produced.
                    result[0] = new File(sb.toString());
                    return 0L;
                } else if (20 == m) { // need password
                    AppLog.logDebug("Zipper", "Enter Password:");
                    // Marking the entry encrypted lets the caller see, on the ArchiveEntry it
                    // passed in, that a password is required. The extractor is flagged as
                    // cancelled before 20 is returned.
                    e.setCancelled(true);
                    archiveEntry.encrypted = true;
                    extractPassword = "";
                    return 20L;
                } else if (255 == m) { // cancelled
                    return 0L;
                } else { // failed
                    extractPassword = "";
                    AppLog.logDebug("Zipper", "Failed to List (7zip)");
                    // a quick failure on a RAR-like archive is retried with the RAR extractor
                    if ((archiveType == 82 || archiveType == 92 || archiveType == 128)
                            && System.currentTimeMillis() - startTime < 2000L) {
                        // For example, a failure after 300 ms on type 92 sets the flag and returns
                        // extractRar's value. After 2500 ms the branch is skipped and the method
                        // falls through to return 0.
                        retryAfterFailure = true;
                        return extractRar(destDir, archiveEntry, result);
                    }
                }
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            } finally {
                // This block runs on every exit from the inner try, including the early returns
                // above, so the registry is cleared whatever the outcome. Exceptions thrown here
                // are ignored.
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception ex) {
                }
            }
            itemIds.clear();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return 0L;
    }

    /**
     * Test-extracts the whole archive with SevenZipExtractor.extract and returns true only when
     * extract returns 0. Password-needed, cancelled and failed results, a failed setArchive, and
     * any exception all give false. checkArchive uses it for every type other than 85, 82 and 92.
     */
    private boolean checkSevenZip(final File destDir) {
        boolean success = false;
        try {
            if (cancelled) {
                return false;
            }
            final SevenZipExtractor e = new SevenZipExtractor();
            e.outputDir = destDir.getAbsolutePath();
            try {
                boolean bOk = e.setArchive(archiveFile);
                if (!bOk) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축해제 실패");
                    return false;
                }
                e.password = extractPassword;
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {


                    @Override
                    public void onTotalFileCnt(int total) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileInfoList(String[] filenames) {

                    }

                    @Override
                    public void onProgress(int askExtract) {

                    }

                    @Override
                    public void onFileEnd(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }

                    }
                });

                int m = e.extract();
                if (m == 0) { // success
                    return true;
                } else if (20 == m) { // need password
                    extractPassword = "";
                    success = false;
                } else if (255 == m) { // cancelled
                } else { // failed
                    extractPassword = "";
                    AppLog.logDebug("Zipper", "Failed to List (7zip)");
                }
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return success;
    }

    /**
     * Extracts the entry at archiveEntry.index through app.archive.extract.ArchiveExtractor with
     * UnEgg callbacks. It stores into result[0] the output path of the first reported entry whose
     * name equals archiveEntry.path, ignoring case. It always returns 0, so success shows only
     * through result[0]; a failed readList or extractSelected leaves result[0] untouched.
     */
    private Long extractEgg(final File destDir, final ArchiveEntry archiveEntry, final File[] result) {
        try {
            if (cancelled) {
                return 0L;
            }
            final StringBuilder sb = new StringBuilder();
            ArrayList<Long> itemIds = new ArrayList<Long>();
            itemIds.add(Long.valueOf(archiveEntry.index));
            long[] indices = new long[itemIds.size()];
            for (int i = 0; i < itemIds.size(); i++) {
                indices[i] = itemIds.get(i);
            }
            if (cancelled) {
                return 0L;
            }
            UnEgg.clearListener();
            UnEgg.addListener(new ExtractListener() {

                @Override
                public void onProgress(int total) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }

                }

                @Override
                public void onEntry(String filename) {
                    // Unlike the 7-Zip and RAR listeners, this one compares the reported name with
                    // the wanted entry's path, so any other names reported during extraction are
                    // ignored. The output path is built the same way: dest plus '/' unless the
                    // name starts with '/'.
                    if (archiveEntry.path.equalsIgnoreCase(filename) && StringUtils.isNotEmpty(filename)) {
                        String destPath = destDir.getAbsolutePath();
                        StringBuilder sbit = new StringBuilder();
                        if (!filename.startsWith("/")) {
                            sbit.append(destPath).append("/");
                        } else {
                            sbit.append(destPath);
                        }
                        sbit.append(filename);
                        if (sb.length() == 0) {
                            sb.append(sbit.toString());
                        }
                    }
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }

                @Override
                public void onError(String filename) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }
            });

            // m is an output slot handed to the extractor; its value is not read here.
            int[] m = new int[1];
            app.archive.extract.ArchiveExtractor e = new app.archive.extract.ArchiveExtractor();
            // readList must succeed before destDir, password and the selection are set. On false
            // nothing is extracted and extractPassword keeps its value.
            boolean bOk = e.readList(archiveFile);
            if (bOk) {
                e.destDir = destDir.getAbsolutePath();
                e.password = extractPassword;
                bOk = e.extractSelected(m, indices);
                if (bOk) { // success
                    result[0] = new File(sb.toString());
                } else {
                    extractPassword = "";
                }
            }
            itemIds.clear();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            try {
                UnEgg.clearListener();
            } catch (Exception ex) {
            }
        }
        // Exceptions are logged and also end with 0. The finally block clears the UnEgg listeners
        // on every path but does not call cancelTask.
        return 0L;
    }

    /**
     * Test-extracts the whole archive with the UnEgg-backed extractor and returns true only if
     * readList and extract both succeed. The listener here only passes on cancellation. Unlike the
     * 7-Zip and RAR checks, its finally block clears listeners without calling cancelTask.
     */
    private boolean checkEgg(final File destDir) {
        boolean success = false;
        try {
            if (cancelled) {
                return false;
            }
            UnEgg.clearListener();
            UnEgg.addListener(new ExtractListener() {

                @Override
                public void onProgress(int total) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }

                @Override
                public void onEntry(String filename) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }

                @Override
                public void onError(String filename) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }
            });

            int[] m = new int[1];
            app.archive.extract.ArchiveExtractor e = new app.archive.extract.ArchiveExtractor();
            boolean bOk = e.readList(archiveFile);
            if (bOk) {
                e.destDir = destDir.getAbsolutePath();
                e.password = extractPassword;
                bOk = e.extract(m);
                if (bOk) { // success
                    success = true;
                } else {
                    extractPassword = "";
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            try {
                UnEgg.clearListener();
            } catch (Exception ex) {
            }
        }
        return success;
    }

    /**
     * RAR counterpart of extractSevenZip: it extracts the single entry at archiveEntry.index with
     * RarExtractor and, on code 0, records the first started file's path in result[0]. Codes 20
     * and 21 both count as password needed; they mark the entry encrypted and return 20, and every
     * other outcome returns 0. This method is reached directly when retryAfterFailure is set, or
     * as the fallback after a quick 7-Zip failure.
     */
    private Long extractRar(final File destDir, ArchiveEntry archiveEntry, final File[] result) {
        try {
            if (cancelled) {
                return 0L;
            }
            final StringBuilder sb = new StringBuilder();
            ArrayList<Long> itemIds = new ArrayList<Long>();
            itemIds.add(Long.valueOf(archiveEntry.index));
            long[] indices = new long[itemIds.size()];
            for (int i = 0; i < itemIds.size(); i++) {
                indices[i] = itemIds.get(i);
            }
            RarExtractor e = new RarExtractor();
            e.outputDir = destDir.getAbsolutePath();
            try {
                boolean bOk = e.setArchive(archiveFile);
                if (!bOk) {
                    AppLog.logDebug("Zipper", "Rar 파일 압축해제 실패");
                    return 0L;
                }
                e.password = extractPassword;
                UnRar.clearListener();
                UnRar.addListener(new ISevenNotify() {


                    @Override
                    public void onTotalFileCnt(int total) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String filename) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                        if (StringUtils.isNotEmpty(filename)) {
                            String destPath = destDir.getAbsolutePath();
                            StringBuilder sbit = new StringBuilder();
                            if (!filename.startsWith("/")) {
                                sbit.append(destPath).append("/");
                            } else {
                                sbit.append(destPath);
                            }
                            sbit.append(filename);
                            if (sb.length() == 0) {
                                sb.append(sbit.toString());
                            }
                        }

                    }

                    @Override
                    public void onFileInfoList(String[] filenames) {

                    }

                    @Override
                    public void onProgress(int askExtract) {

                    }

                    @Override
                    public void onFileEnd(String filename) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }

                    }
                });

                // No flag argument or caller password is passed here; the extractor gets only the
                // index array, plus extractPassword through e.password.
                int m = e.extractSelected(indices);
                if (m == 0) { // success
                    result[0] = new File(sb.toString());
                    return 0L;
                } else if (20 == m || 21 == m) { // need password
                    AppLog.logDebug("Zipper", "Enter Password:");
                    e.setCancelled(true);
                    archiveEntry.encrypted = true;
                    extractPassword = "";
                    return 20L;
                } else if (255 == m) { // cancelled
                    return 0L;
                } else { // failed
                    extractPassword = "";
                }
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            } finally {
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception ex) {
                }
            }
            itemIds.clear();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return 0L;
    }

    /**
     * 
     * @return <ul>
     *         <li>true - 해제 성공</li>
     *         <li>false - 해제 실패</li>
     *         </ul>
     */
    private boolean checkRar(final File destDir) {
        // Codes 20 and 21 are both treated as password needed. Every non-zero code yields false,
        // and only the password and failure branches reset extractPassword.
        boolean success = false;
        try {
            if (cancelled) {
                return false;
            }
            RarExtractor e = new RarExtractor();
            e.outputDir = destDir.getAbsolutePath();
            try {
                boolean bOk = e.setArchive(archiveFile);
                if (!bOk) {
                    AppLog.logDebug("Zipper", "Rar 파일 압축해제 실패");
                    return false;
                }
                e.password = extractPassword;
                UnRar.clearListener();
                UnRar.addListener(new ISevenNotify() {

                    @Override
                    public void onTotalFileCnt(int total) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String filename) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onFileInfoList(String[] filenames) {

                    }

                    @Override
                    public void onProgress(int askExtract) {

                    }

                    @Override
                    public void onFileEnd(String filename) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                });

                int m = e.extract();
                if (m == 0) { // success
                    success = true;
                } else if (20 == m || 21 == m) { // need password
                    extractPassword = "";
                    success = false;
                } else if (255 == m) { // cancelled
                    success = false;
                } else { // failed
                    extractPassword = "";
                    success = false;
                }
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            } finally {
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return success;
    }

    /**
     * Used for types 82 and 92: tries SevenZipSimpleExtractor first. If extraction fails with a
     * code other than 0, 20 or 255 within two seconds, it sets retryAfterFailure and returns
     * checkRar's result, so later checkArchive calls for these types skip 7-Zip entirely.
     */
    private boolean checkSevenZipThenRar(final File destDir) {
        boolean success = false;
        try {
            if (cancelled) {
                return false;
            }
            final SevenZipSimpleExtractor e = new SevenZipSimpleExtractor();
            e.outputDir = destDir.getAbsolutePath();
            try {
                boolean bOk = e.setArchive(archiveFile);
                if (!bOk) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축해제 실패");
                    return false;
                }
                e.password = extractPassword;
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {

                    @Override
                    public void onTotalFileCnt(int total) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileInfoList(String[] filenames) {

                    }

                    @Override
                    public void onProgress(int askExtract) {

                    }

                    @Override
                    public void onFileEnd(String filename) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }

                    }
                });

                // The timer starts right before extract, so only extraction time counts;
                // setArchive and listener setup are excluded.
                long startTime = System.currentTimeMillis();
                int m = e.extract();
                if (m == 0) { // success
                    return true;
                } else if (20 == m) { // need password
                    extractPassword = "";
                    success = false;
                } else if (255 == m) { // cancelled
                    return false;
                } else { // failed
                    extractPassword = "";
                    AppLog.logDebug("Zipper", "Failed to List (7zip)");
                    // a quick failure is retried with the RAR extractor
                    if (System.currentTimeMillis() - startTime < 2000L) {
                        // For example, a failure reported after 800 ms returns the RAR check's
                        // answer. After 3000 ms the method returns false without trying RAR.
                        retryAfterFailure = true;
                        return checkRar(destDir);
                    }
                }
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return success;
    }

    /**
     * Rebuilds items from UnEgg listing lines of the form path|packed size|size|encrypted flag,
     * using each line's array position as its index. Before each entry it inserts directory
     * entries for any parent paths not yet seen, outermost first. A null listing leaves items
     * empty.
     */
    private void loadEggEntries() {
        items.clear();
        ArrayList<String> dirs = new ArrayList<String>();
        Set<String> addedPaths = new TreeSet<String>();
        String[] fileInfos = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());
        if (fileInfos == null) {
            return;
        }
        final char DIV = '|';
        String itemblock;
        String path;
        StringTokenizer2 st;
        int idx1;
        for (int i = 0; i < fileInfos.length && !cancelled; i++) {
            itemblock = fileInfos[i];
            if (itemblock == null || itemblock.length() == 0) {
                continue;
            }
            ArchiveEntry entry = new ArchiveEntry();
            // The index is the line's position in fileInfos, counted before empty lines are
            // skipped, so it stays equal to that position even when some lines are empty.
            entry.index = i;
            st = new StringTokenizer2(itemblock, String.valueOf(DIV));
            idx1 = 0;
            while (st.hasMore()) {
                String token = st.next();
                // Tokens beyond the fourth are ignored, and a line with fewer tokens leaves the
                // remaining fields at their ArchiveEntry defaults.
                switch (idx1) {
                    case 0: // path
                        entry.setPath(token);
                        break;
                    case 1: // comp size
                        entry.packedSize = parseSize(token);
                        break;
                    case 2: // org size
                        entry.size = parseSize(token);
                        entry.sizeText = Formatter.formatFileSize(context, entry.size);
                        break;
                    case 3: // is encrypted
                        // Only the value 1 marks an entry encrypted. Other numbers do not, and
                        // neither does unparsable text, which parseIntValue turns into 0.
                        if (parseIntValue(token) == 1) {
                            entry.encrypted = true;
                        } else {
                            entry.encrypted = false;
                        }
                        break;
                    default:
                        break;
                }
                idx1++;
            }
            dirs.clear();
            // Walks up the parents. For a/b/c.txt it collects a/b/ then a/, stopping early at the
            // first parent already in addedPaths, so each directory is synthesized once.
            path = parentPath(entry.path);
            while (path != null && path.length() > 0) {
                path += "/";
                if (addedPaths.contains(path)) {
                    break;
                }
                dirs.add(path);
                path = parentPath(path);
            }
            // dirs is filled innermost first, so it is added in reverse to put a/ before a/b/.
            if (dirs.size() > 0) {
                for (int ia = dirs.size() - 1; ia >= 0; ia--) {
                    final ArchiveEntry zipJni = new ArchiveEntry(true, dirs.get(ia), "");
                    items.add(zipJni);
                    addedPaths.add(dirs.get(ia));
                }
            }
            // The entry itself is always added, and its path is recorded in addedPaths alongside
            // the synthesized parents.
            items.add(entry);
            addedPaths.add(entry.path);
        }
        addedPaths.clear();
        dirs.clear();
    }

    /**
     * Lists the archive with RarExtractor, whose onFileInfoList callback stores the raw lines in
     * entries. It then parses lines of the form path|packed|size|dir flag|date|encrypted|index
     * into items. A non-zero list result or a failed setArchive leaves items empty.
     * loadSevenZipEntries also calls it as the fallback after a quick 7-Zip failure.
     */
    private void loadRarEntries() {
        items.clear();
        entries = null;
        ArrayList<String> dirs = new ArrayList<String>();
        HashSet<String> addedPaths = new HashSet<String>();
        String path;
        StringTokenizer2 st;
        int idx1;

        RarExtractor e = new RarExtractor();
        // Here outputDir is the archive's own path, whereas the 7-Zip listing uses the archive's
        // parent folder.
        e.outputDir = archiveFile.getAbsolutePath();
        e.password = extractPassword;
        try {
            boolean bOk = e.setArchive(archiveFile);
            if (!bOk) {
                AppLog.logDebug("Zipper", "Rar 파일 목록 조회 실패");
                return;
            }
            UnRar.clearListener();
            UnRar.addListener(new ISevenNotify() {

                @Override
                public void onTotalFileCnt(int total) {
                }

                @Override
                public void onFileStart(String filename) {

                }

                @Override
                public void onFileInfoList(String[] filenames) {
                    entries = filenames;
                    if (cancelled) {
                        UnRar.cancelTask();
                    }
                }

                @Override
                public void onProgress(int askExtract) {

                }

                @Override
                public void onFileEnd(String filename) {

                }
            });

            // Returning from inside the try still runs the finally block that clears the UnRar
            // listener.
            listResult = e.list();
            if (listResult != 0) {
                AppLog.logDebug("Zipper", "Failed to List (Rar)");
                return;
            }
        } catch (Exception e1) {
            AppLog.logThrowable(e1);
        } finally {
            try {
                UnRar.clearListener();
                UnRar.cancelTask();
            } catch (Exception ex) {
            }
        }
        // If list threw instead of returning, the callback may still have filled entries, and
        // those lines are then parsed below.
        if (entries == null) {
            return;
        }
        String itemblock;
        // Above 5000 lines, lines are parsed in listing order with no sorting, no synthesized
        // parent directories and no duplicate check. A line is kept only if it carries the seventh
        // field, the index.
        if (entries.length > 5000) {
            for (int i = 0; i < entries.length && !cancelled; i++) {
                itemblock = entries[i];
                if (itemblock == null || itemblock.length() == 0) {
                    continue;
                }
                ArchiveEntry zipJni = new ArchiveEntry();
                st = new StringTokenizer2(itemblock, "|");
                idx1 = 0;
                boolean bExist = false;
                while (st.hasMore()) {
                    String token = st.next();
                    switch (idx1) {
                        case 0: // path
                            zipJni.setPath(token);
                            break;
                        case 1: // comp size
                            zipJni.packedSize = parseSize(token);
                            break;
                        case 2: // org size
                            zipJni.size = parseSize(token);
                            zipJni.sizeText = Formatter.formatFileSize(context, zipJni.size);
                            break;
                        case 3: // is directory
                            if (parseIntValue(token) == 1) {
                                zipJni.directory = true;
                                // Directory paths are made to end in '/'; a folder listed as maps
                                // becomes maps/.
                                if (!zipJni.path.endsWith("/")) {
                                    zipJni.path += "/";
                                }
                            } else {
                                zipJni.directory = false;
                            }
                            break;
                        case 4: // modified date
                            zipJni.dateText = token;
                            break;
                        case 5: // is encrypted
                            if (parseIntValue(token) != 0) {
                                zipJni.encrypted = true;
                            }
                            break;
                        case 6: // archive index
                            zipJni.index = parseIntValue(token);
                            bExist = true;
                            break;
                        default:
                            break;
                    }
                    idx1++;
                }
                // Lines with fewer than seven tokens never set bExist and are dropped, since they
                // carry no archive index to extract by.
                if (bExist) {
                    items.add(zipJni);
                }
            }
        } else {
            // The TreeSet orders lines by their whole text and drops exact duplicates before
            // parents are synthesized.
            Set<String> treeEntries = new TreeSet<String>();
            for (int i = 0; i < entries.length; i++) {
                treeEntries.add(entries[i]);
            }
            // entries is released once copied, so it no longer holds the raw listing after this
            // branch.
            entries = null;
            for (Iterator<String> i = treeEntries.iterator(); i.hasNext() && !cancelled;) {
                itemblock = i.next();
                if (itemblock == null || itemblock.length() == 0) {
                    continue;
                }
                ArchiveEntry zipJni = new ArchiveEntry();
                st = new StringTokenizer2(itemblock, "|");
                idx1 = 0;
                while (st.hasMore()) {
                    String token = st.next();
                    switch (idx1) {
                        case 0: // path
                            zipJni.setPath(token);
                            break;
                        case 1: // comp size
                            zipJni.packedSize = parseSize(token);
                            break;
                        case 2: // org size
                            zipJni.size = parseSize(token);
                            zipJni.sizeText = Formatter.formatFileSize(context, zipJni.size);
                            break;
                        case 3: // is directory
                            if (parseIntValue(token) == 1) {
                                zipJni.directory = true;
                                // The trailing slash makes a listed folder's path match the
                                // addedPaths keys, which are built as parent plus '/'.
                                if (!zipJni.path.endsWith("/")) {
                                    zipJni.path += "/";
                                }
                            } else {
                                zipJni.directory = false;
                            }
                            break;
                        case 4: // modified date
                            zipJni.dateText = token;
                            break;
                        case 5: // is encrypted
                            if (parseIntValue(token) != 0) {
                                zipJni.encrypted = true;
                            }
                            break;
                        case 6: // archive index
                            zipJni.index = parseIntValue(token);
                            break;
                        default:
                            break;
                    }
                    idx1++;
                }
                dirs.clear();
                path = parentPath(zipJni.path);
                while (path != null && path.length() > 0) {
                    path += "/";
                    if (addedPaths.contains(path)) {
                        break;
                    }
                    dirs.add(path);
                    path = parentPath(path);
                }
                if (dirs.size() > 0) {
                    for (int ia = dirs.size() - 1; ia >= 0; ia--) {
                        final ArchiveEntry zipJniit = new ArchiveEntry(true, dirs.get(ia), "");
                        items.add(zipJniit);
                        addedPaths.add(dirs.get(ia));
                    }
                }
                // A path already in addedPaths is not added again. Because whole lines are sorted,
                // a listed folder a/ sorts after its child a/b.txt ('b' precedes '|'). The folder
                // is therefore synthesized first, and the listed line is dropped if its path
                // equals a/.
                if (addedPaths.add(zipJni.path)) {
                    items.add(zipJni);
                }
            }
            treeEntries.clear();
        }
        dirs.clear();
        addedPaths.clear();
    }

    /**
     * Lists the archive with SevenZipExtractor and parses lines of the form path|packed|size|dir
     * flag|date|index into items. It uses the same two branches as the RAR loader, but the index
     * is in the sixth field and there is no encryption field. A quick listing failure on types 82,
     * 92 or 128 switches to loadRarEntries and sets retryAfterFailure, so items then hold the RAR
     * listing.
     */
    private void loadSevenZipEntries() {
        items.clear();
        entries = null;
        ArrayList<String> dirs = new ArrayList<String>();
        HashSet<String> addedPaths = new HashSet<String>();
        final SevenZipExtractor e = new SevenZipExtractor();
        e.outputDir = archiveFile.getParentFile().getAbsolutePath();
        try {
            boolean bOk = e.setArchive(archiveFile);
            if (!bOk) {
                AppLog.logDebug("Zipper", "7Zip 파일 목록 조회 실패");
                return;
            }
            Un7Zip.clearListener();
            Un7Zip.addListener(new ISevenNotify() {

                @Override
                public void onTotalFileCnt(int total) {

                }

                @Override
                public void onFileStart(String filename) {

                }

                @Override
                public void onFileInfoList(String[] filenames) {
                    entries = filenames;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onProgress(int askExtract) {

                }

                @Override
                public void onFileEnd(String filename) {

                }
            });


            long startTime = System.currentTimeMillis();
            listResult = 0;
            // Type 86, and types 82, 92 and 128, list with a flag and extractPassword. Any other
            // type lists through listZipEntries with the caller password.
            if (archiveType == 86) {
                listResult = e.listEntriesWithPassword(ExtractorBase.extractFlags, extractPassword);
            } else if (archiveType == 82 || archiveType == 92 || archiveType == 128) {
                listResult = e.listEntriesWithPassword(ExtractorBase.busyCode, extractPassword);
            } else {
                listResult = e.listZipEntries(password);
            }

            if (listResult != 0) {
                AppLog.logDebug("Zipper", "Failed to List (7zip)");
                // a quick failure on a RAR-like archive is retried with the RAR extractor
                if (archiveType == 82 || archiveType == 92 || archiveType == 128) {
                    if (System.currentTimeMillis() - startTime < 2000L) {
                        // loadRarEntries clears items and fills them itself, and the return below
                        // then skips parsing the failed 7-Zip listing. For example, a failure
                        // after 400 ms on type 128 switches to RAR, while a failure after 5 s
                        // leaves items empty.
                        retryAfterFailure = true;
                        loadRarEntries();
                    }
                }
                return;
            }
        } catch (Exception e1) {
            AppLog.logThrowable(e1);
        } finally {
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception ex) {
            }
        }
        if (entries == null) {
            return;
        }
        String itemblock;
        String path;
        StringTokenizer2 st;
        int idx1;
        if (entries.length > 5000) {
            for (int i = 0; i < entries.length && !cancelled; i++) {
                itemblock = entries[i];
                if (itemblock == null || itemblock.length() == 0) {
                    continue;
                }
                // A leading slash is stripped, so /maps/level.dat becomes maps/level.dat; a lone
                // '/' is left as is.
                if (itemblock.charAt(0) == '/' && itemblock.length() > 1) {
                    itemblock = itemblock.substring(1, itemblock.length());
                }
                ArchiveEntry zipJni = new ArchiveEntry();
                st = new StringTokenizer2(itemblock, "|");
                idx1 = 0;
                boolean bExist = false;
                while (st.hasMore()) {
                    String token = st.next();
                    switch (idx1) {
                        case 0: // path
                            zipJni.setPath(token);
                            break;
                        case 1: // comp size
                            zipJni.packedSize = parseSize(token);
                            break;
                        case 2: // org size
                            zipJni.size = parseSize(token);
                            zipJni.sizeText = Formatter.formatFileSize(context, zipJni.size);
                            break;
                        case 3: // is directory
                            if (parseIntValue(token) == 1) {
                                zipJni.directory = true;
                                if (!zipJni.path.endsWith("/")) {
                                    zipJni.path += "/";
                                }
                            } else {
                                zipJni.directory = false;
                            }
                            break;
                        case 4: // modified date
                            zipJni.dateText = token;
                            break;
                        // In this format the sixth token is the index, and its presence is what
                        // keeps a line in the large-listing branch.
                        case 5: // archive index
                            zipJni.index = parseIntValue(token);
                            bExist = true;
                            break;
                        default:
                            break;
                    }
                    idx1++;
                }
                if (bExist) {
                    items.add(zipJni);
                }
            }
        } else {
            Set<String> treeEntries = new TreeSet<String>();
            for (int i = 0; i < entries.length; i++) {
                treeEntries.add(entries[i]);
            }
            entries = null;
            for (Iterator<String> i = treeEntries.iterator(); i.hasNext() && !cancelled;) {
                itemblock = i.next();
                if (itemblock == null || itemblock.length() == 0) {
                    continue;
                }
                if (itemblock.charAt(0) == '/' && itemblock.length() > 1) {
                    itemblock = itemblock.substring(1, itemblock.length());
                }
                ArchiveEntry zipJni = new ArchiveEntry();
                st = new StringTokenizer2(itemblock, "|");
                idx1 = 0;
                while (st.hasMore()) {
                    String token = st.next();
                    switch (idx1) {
                        case 0: // path
                            zipJni.setPath(token);
                            break;
                        case 1: // comp size
                            zipJni.packedSize = parseSize(token);
                            break;
                        case 2: // org size
                            zipJni.size = parseSize(token);
                            zipJni.sizeText = Formatter.formatFileSize(context, zipJni.size);
                            break;
                        case 3: // is directory
                            if (parseIntValue(token) == 1) {
                                zipJni.directory = true;
                                if (!zipJni.path.endsWith("/")) {
                                    zipJni.path += "/";
                                }
                            } else {
                                zipJni.directory = false;
                            }
                            break;
                        case 4: // modified date
                            zipJni.dateText = token;
                            break;
                        case 5: // archive index
                            zipJni.index = parseIntValue(token);
                            break;
                        default:
                            break;
                    }
                    idx1++;
                }
                dirs.clear();
                path = parentPath(zipJni.path);
                while (path != null && path.length() > 0) {
                    path += "/";
                    if (addedPaths.contains(path)) {
                        break;
                    }
                    dirs.add(path);
                    path = parentPath(path);
                }
                if (dirs.size() > 0) {
                    for (int ia = dirs.size() - 1; ia >= 0; ia--) {
                        final ArchiveEntry zipJniit = new ArchiveEntry(true, dirs.get(ia), "");
                        items.add(zipJniit);
                        addedPaths.add(dirs.get(ia));
                    }
                }
                // Same duplicate rule as the RAR loader: an entry whose path was already
                // synthesized as a parent is not listed twice.
                if (addedPaths.add(zipJni.path)) {
                    items.add(zipJni);
                }
            }
            treeEntries.clear();
        }
        dirs.clear();
        addedPaths.clear();
    }

    /**
     * Drops one trailing separator, then returns the part before the last separator. a/b/c.txt
     * gives a/b, a/b/ gives a, and c.txt gives an empty string, which ends the callers' parent
     * walks. File.separator is '/' on Android, matching the archive paths built here.
     */
    private String parentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        final int idx = path.lastIndexOf(File.separator);
        String result = "";
        // A path like /x finds index 0 and so gives an empty result. A path that still ends in a
        // separator after the single strip, such as a//, also gives an empty result.
        if (idx != -1 && idx != (path.length() - 1)) {
            result = path.substring(0, idx);
        }
        return result;
    }

    /**
     * Converts a size token to long. Unparsable or null text is logged and read as 0, so a bad
     * listing field does not abort parsing.
     */
    private long parseSize(String v) {
        long size = 0L;
        try {
            size = Long.parseLong(v);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return size;
    }

    /**
     * Same rule as parseSize, for int fields: '1' gives 1 and 'yes' gives 0, so non-numeric flags
     * read as false.
     */
    private int parseIntValue(String v) {
        int size = 0;
        try {
            size = Integer.parseInt(v);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return size;
    }

    /**
     * check or extract archive
     * 
     * @return
     * <ul>
     *         <li>true - extracted successfully</li>
     *         <li>false - failed to extract</li>
     *         </ul>
     */
    public boolean checkArchive(File archiveFile, int archiveType, String password, File destCanonPath) {
        // The arguments are stored in fields because the private check methods read them from
        // there rather than taking them as parameters.
        this.archiveFile = archiveFile;
        this.archiveType = archiveType;
        this.password = password;
        // Type 85 goes to checkEgg. Types 82 and 92 go to checkSevenZipThenRar, or straight to
        // checkRar once an earlier quick failure set retryAfterFailure. Every other value, 128
        // included, goes to checkSevenZip.
        if (archiveType == 85) {
            return checkEgg(destCanonPath);
        } else if (archiveType == 82 || archiveType == 92) {
            if (retryAfterFailure) {
                return checkRar(destCanonPath);
            } else {
                return checkSevenZipThenRar(destCanonPath);
            }
        } else {
            return checkSevenZip(destCanonPath);
        }
    }

    /**
     * read file in archive; the extracted level file is stored in result[0]
     * 
     * @return always false
     */
    public boolean extractLevelFile(File archiveFile, int archiveType, String password, File destCanonPath, File[] result) {
        // Stored in fields for the load and extract methods, which read them from there;
        // destCanonPath is passed on to the extract call.
        this.archiveFile = archiveFile;
        this.archiveType = archiveType;
        this.password = password;
        // Only type 85 lists with UnEgg. Every other type lists with 7-Zip, which may itself fall
        // back to RAR and set retryAfterFailure before the choice below.
        if (archiveType == 85) {
            loadEggEntries();
        } else {
            //rar, undefined도 여기서 처리
            loadSevenZipEntries();
        }
        ArchiveEntry zipJni;
        for (Iterator i = items.iterator(); i.hasNext();) {
            zipJni = (ArchiveEntry) i.next();
            AppLog.logDebug("ReadFileInArchiveFile", zipJni.name);
            // Matching is by name suffix, so a name such as xlevel.dat also qualifies; only the
            // first match in items order is extracted.
            if (!zipJni.name.endsWith(levelFileName)) {
                continue;
            }

            if (archiveType == 85) {
                extractEgg(destCanonPath, zipJni, result);
            } else {
                //rar 인경우 extractRar() 여기서 처리
                if (retryAfterFailure) {
                    // retryAfterFailure, which the listing just above may have set, decides
                    // between the RAR and 7-Zip single-entry extraction. The returned codes are
                    // ignored, and result[0] carries the outcome.
                    extractRar(destCanonPath, zipJni, result);
                } else {
                    extractSevenZip(destCanonPath, zipJni, result);
                }
            }

            // The loop stops after the first matching entry, whether or not extraction produced a
            // path.
            break;
        }
        return false;
    }
    
    /**
     * Only sets the flag. A running task is asked to stop when its next callback sees the flag and
     * calls cancelTask, and later calls return at their entry checks.
     */
    public void cancel() {
        cancelled = true;
    }
}
