/*
 * Static helpers that send files to viewers, installers, share targets and app-store pages through
 * intents, plus a few package, locale and dialog utilities. Most open methods build an ACTION_VIEW
 * intent with a uri from FileUris.getShareUri, then call isHandledBySelf(Intent) so that an intent
 * resolving only back to this app becomes a toast and a store search. After a successful start
 * they queue refreshHistory on the app task executor. Code and text files go through loadTextFile
 * on an io thread and then reach the text viewer through openTextViewer or openTextViewerOnError.
 * Shared state is kept in static fields: ViewerSettings flags, x86Cache, and the lazily opened
 * ImageViewerApp.appManagerDb.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import belviren.ChooserActivityEx;

import androidx.core.app.ActivityOptionsCompat;

import apk.ManifestDecoder;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import de.java2html.converter.IJavaSourceConverter;
import de.java2html.converter.JavaSource2HTMLConverter;
import de.java2html.javasource.JavaSource;
import de.java2html.javasource.JavaSourceParser;
import de.java2html.options.JavaSourceConversionOptions;
import app.dialog.DialogHelper;
import app.filetree2.RecentFolderView;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import app.bitmapcache.Constants;
import app.bitmapcache.ViewerSettings;
import app.filelist.task.FileSorter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.sellatec.appmgr.db.UserDefineAppModel;
import org.sellatec.appmgr.db.UserDefineAppModelDao;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.SwfWebViewActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Declared abstract and made only of static members, so it cannot be instantiated directly and
 * every helper is called on the class itself.
 */
public abstract class FileIntentUtils {

    /**
     * Result handed from loadTextFile to openTextViewer. isTemp with a non-null tempFile means the
     * viewer shows the generated HTML copy; otherwise it shows the original file. encoding names
     * the charset of whichever file is shown, and loadTextFile sets it to UTF-8 in both of its
     * outcomes.
     */
    private static class LoadResult {
        final boolean isTemp;
        final File tempFile;
        final String encoding;

        LoadResult(boolean isTemp, File tempFile, String encoding) {
            this.isTemp = isTemp;
            this.tempFile = tempFile;
            this.encoding = encoding;
        }
    }

    /**
     * Must stay in ascending String.compareTo order because isCodeFile looks names up with
     * binarySearch; an entry added out of order can make lookups of it and of its neighbours miss.
     */
    private static String[] CODE_EXTENSIONS = {"asp", "c", "cpp", "cs", "css", "h", "java", "js", "jsp", "kt", "php", "swift"};
    /**
     * Filled lazily by isX86: null until the first call, after which it holds the cached answer
     * for the rest of the process.
     */
    private static AtomicBoolean x86Cache = null;

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        PackageInfo info = null;
        try {
            // GET_META_DATA and GET_ACTIVITIES only widen the returned info; the result depends on
            // presence alone. A missing package throws NameNotFoundException, which is logged and
            // leaves info null, so the method returns false.
            info = pm.getPackageInfo(packagename, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logThrowable(e);
        }
        return info != null;
    }

    public static boolean shouldHandleKey(int keyCode) {
        // True for every key except KEYCODE_MEDIA_STOP; that one key passes only while the static
        // ViewerSettings.autoRotate flag is set.
        return keyCode != KeyEvent.KEYCODE_MEDIA_STOP || ViewerSettings.autoRotate;
    }

    /** Archive type codes of FileUtils2: the 80..95 group and 128 (split zip). */
    public static boolean isArchiveType(int fileType) {
        // The mask keeps bits 4 to 7, so 85 & 0xf0 = 80 counts as an archive while 96 & 0xf0 = 96
        // does not; 128 is matched on its own because 128 & 0xf0 is 128, not 80.
        return (fileType & 0xf0) == 80 || fileType == 128;
    }

    /** Type codes whose contents this app previews itself: the archives and apk (35). */
    public static boolean isHandledBySelf(int fileType) {
        // Decides from the type code only; the private overload with the same name instead asks
        // the package manager who can handle an intent.
        return isArchiveType(fileType) || fileType == 35;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isCodeFile(final String name) {
        // The whole name is looked up, not its suffix, so only a bare lowercase extension such as
        // "java" matches; "Main.java" and "JAVA" both return false. A null or empty name returns
        // false without searching.
        if (StringUtils.isNotEmpty(name) && CODE_EXTENSIONS != null && CODE_EXTENSIONS.length > 0) {
            int idx = binarySearch(CODE_EXTENSIONS, name);
            return idx >= 0;
        }
        return false;
    }

    public static boolean isValidName(String name) {
        return isValidFileName(name, false);
    }

    public static boolean isValidFileName(String name, boolean allowWhiteSpace) {
        // A null name is invalid even when whitespace is allowed.
        if (name == null) {
            return false;
        }
        // With allowWhiteSpace false, empty names and blank names such as "   " are rejected. With
        // it true, this block is skipped and those names can pass, since only the characters below
        // are then checked.
        if (!allowWhiteSpace) {
            if (name.length() == 0) {
                return false;
            }
            if (name.trim().length() == 0) {
                return false;
            }
        }
        // Any occurrence of one of these seven characters rejects the name, e.g. "a:b" fails while
        // "a b" passes.
        char[] chars = new char[]{'/', ':', '*', '?', '<', '>', '|'};
        for (char ch : chars) {
            if (name.indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isX86() {
        if (x86Cache == null) {
            // First call only: os.arch is read once and the answer is cached in x86Cache.
            x86Cache = new AtomicBoolean(false);
            try {
                // Matches any architecture string that contains x86 in any case, e.g. "x86_64"
                // upper-cases to "X86_64". A missing property makes toUpperCase throw; the
                // exception is logged and the cached answer stays false.
                String cpuAbi = System.getProperty("os.arch").toUpperCase();
                if (cpuAbi.contains("X86")) {
                    x86Cache.set(true);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return x86Cache.get();
    }

    /**
     * 설정에 따라 text viewer 또는 선택 화면으로 파일을 연다.
     */
    public static void openTextFile(final Context context, final File file, boolean addHistory) {
        // When openWithText is off, the file goes to the system chooser instead of ActText.
        if (!ViewerSettings.getInstance().openWithText) {
            openWithChooser(context, file, addHistory);
            return;
        }
        // Plain-text path: the viewer gets the share uri plus the absolute path as "orgfile", and
        // "codefile" false marks that no HTML conversion was done.
        final Intent intent = new Intent(context, ActText.class);
        intent.setData(FileUris.getShareUri(file, intent));
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        context.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    /**
     * 문서 파일을 시킨다.
     */
    public static void openOfficeFile(final Context context, final File file, int fileType, boolean addHistory) {
        // Type codes not listed in the switch return at once, with no toast and no history entry;
        // 96 and 97 share the same text mime type.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimetype = "";
        switch (fileType) {
            case 96:
            case 97:
                mimetype = "text/txt";
                break;
            case 101:
                mimetype = "application/msword";
                break;
            case 102:
                mimetype = "application/vnd.ms-powerpoint";
                break;
            case 103:
                mimetype = "application/vnd.ms-excel";
                break;
            case 104:
                mimetype = "application/haansofthwp";
                break;
            default:
                return;
        }
        intent.setDataAndType(FileUris.getShareUri(file, intent), mimetype);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For every listed type except 96, an intent that resolves only to this app's own
        // activities counts as having no handler. The user is told, and a store search by the
        // file's extension starts instead of looping back into this app.
        if (fileType != 96 && isHandledBySelf(intent)) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            String fileExtn = FileTypeDetector.getFileExtension(file);
            if (StringUtils.isNotEmpty(fileExtn)) {
                searchInMarket(context, fileExtn);
            }
            return;
        }
        try {
            context.startActivity(intent);
            if (addHistory) {
                refreshHistory(file);
            }
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
            String fileExtn = FileTypeDetector.getFileExtension(file);
            if (StringUtils.isNotEmpty(fileExtn)) {
                searchInMarket(context, fileExtn);
            }
        }
    }

    /**
     * image file을 시킨다.
     */
    public static void openImage(final Context context, final File file, boolean addHistory) {
        // Same as openImageSorted with no sort order, so the viewer gets no "file_sort" extra.
        openImageSorted(context, file, null, addHistory);
    }

    /**
     * image file을 시킨다.
     */
    public static void openImageSorted(final Context context, final File file, final FileSorter fileSorter, boolean addHistory) {
        // Delegates with a null root view, so no shared-element transition is used.
        openImageWithTransition(context, file, fileSorter, addHistory, null);
    }

    /**
     * image file을 시킨다.
     */
    public static void openImageWithTransition(final Context context, final File file, final FileSorter fileSorter, boolean addHistory, final View rootView) {
        // When openWithImage is off, every image goes to the system chooser.
        if (!ViewerSettings.getInstance().openWithImage) {
            openWithChooser(context, file, addHistory);
            return;
        }

        // Files that the detector classifies as type 20 skip the built-in viewer and go to the
        // chooser even when openWithImage is on.
        if (20 == FileTypeDetector.getFileType(file)) {
            openWithChooser(context, file, addHistory);
            return;
        }

        // The viewer gets both the chosen file and its parent directory; fileSorter, when given,
        // is passed as the "file_sort" extra.
        final Intent intent = new Intent(context, AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        if (fileSorter != null) {
            intent.putExtra("file_sort", fileSorter);
        }
        // A shared-element transition from rootView needs four things: a root view,
        // ViewerSettings.supportsRuntimePermissions() true, an Activity context
        // (makeSceneTransitionAnimation takes an Activity), and a file longer than 10 bytes. Files
        // of 10 bytes or less, and every other combination, start the viewer without animation.
        if (rootView != null && ViewerSettings.supportsRuntimePermissions() && context instanceof Activity) {
            if (file.length() > 10) {
                // Tells the viewer it was entered through the transition; rootView is paired with
                // the viewer's view through the shared element name held in a string resource.
                intent.putExtra("aniTransitionOnEnter", true);

                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation((Activity) context, rootView, context.getString(R.string.shared_element_to_ani_imageviewer));
                context.startActivity(intent, options.toBundle());
            } else {
                context.startActivity(intent);
            }
        } else {
            context.startActivity(intent);
        }
        // History is recorded after startActivity returns, on a background executor.
        if (addHistory) {
            refreshHistory(file);
        }
    }

    /**
     * image file을 시킨다.
     */
    public static void openImageDirect(final Context ctx, final File file, final FileSorter fileSorter, boolean addHistory) {
        // Unlike openImageWithTransition, this ignores the openWithImage setting and the type
        // check and always uses the built-in viewer.
        final Intent intent = new Intent(ctx, AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        if (fileSorter != null) {
            intent.putExtra("file_sort", fileSorter);
        }

        ctx.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    /**
     * image file list를 시킨다.
     */
    public static void openImageList(final Context context, final File file, ArrayList<String> targetList) {
        // Passes targetList as "imageNameList" to the built-in viewer. No settings are consulted
        // and no history entry is recorded here.
        final Intent intent = new Intent(context, AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        intent.putStringArrayListExtra("imageNameList", targetList);
        context.startActivity(intent);
    }

    /**
     * 이 intent를 처리할 수 있는 activity가 이 앱 자신뿐인지 확인한다.
     */
    private static boolean isHandledBySelf(Intent intent) {
        // Returns true only when at least one activity resolves and every one has a package name
        // starting with this app's own prefix. An empty list stays false, and the first foreign
        // activity sets false and ends the loop; e.g. resolvers [own viewer, other player] give
        // true, then false. Exceptions are logged and the value reached so far is returned.
        boolean ret = false;
        try {
            PackageManager pacman = ImageViewerApp.getInstance().getPackageManager();
            // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, the
            // ones startActivity could pick for this implicit intent; the application's package
            // manager is used, not the caller's context.
            List<ResolveInfo> resultList = pacman.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resultList) {
                if (info.activityInfo.packageName.startsWith("org.dalvero.zipperplus")) {
                    ret = true;
                } else {
                    ret = false;
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return ret;
    }

    /**
     * 해당하는 viewer가 없으면 market에서 검색한다.
     */
    public static void searchInMarket(final Context context, final String extension) {
        if (Constants.Store.ONESTORE.toString().equals("google")) {
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=" + extension));
            context.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * audio file을 시킨다.
     */
    public static void openAudioFile(final Context context, final File file, boolean addHistory) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Order matters: the self-only check runs first, so a file whose generic audio intent
            // resolves only to this app goes to the store search even when the user has assigned
            // an app to its extension.
            if (isHandledBySelf(intent)) {
                Toasts.showResToast(context, R.string.msg_no_found_launcher);
                String fileExtn = FileTypeDetector.getFileExtension(file);
                if (StringUtils.isNotEmpty(fileExtn)) {
                    searchInMarket(context, fileExtn);
                }
            } else {
                if (!openWithUserApp(context, file)) {
                    context.startActivity(intent);
                }
                if (addHistory) {
                    refreshHistory(file);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Reached when no activity accepts the generic intent; it gives the same toast and
            // store search as the self-only branch.
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
            String fileExtn = FileTypeDetector.getFileExtension(file);
            if (StringUtils.isNotEmpty(fileExtn)) {
                searchInMarket(context, fileExtn);
            }
        }
    }

    /**
     * video file을 시킨다.
     */
    public static void openVideo(final Context context, final File file, boolean addHistory) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (isHandledBySelf(intent)) {
                Toasts.showResToast(context, R.string.msg_no_found_launcher);
                String fileExtn = FileTypeDetector.getFileExtension(file);
                if (StringUtils.isNotEmpty(fileExtn)) {
                    searchInMarket(context, fileExtn);
                }
            } else {
                if (!openWithUserApp(context, file)) {
                    context.startActivity(intent);
                }
                if (addHistory) {
                    refreshHistory(file);
                }
            }
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
            String fileExtn = FileTypeDetector.getFileExtension(file);
            if (StringUtils.isNotEmpty(fileExtn)) {
                searchInMarket(context, fileExtn);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (e instanceof FileUriExposedException) {
                    Toasts.showResToast(context, R.string.msg_file_uri_exposed);
                    return;
                }
            }
            throw e;
        }
    }

    /**
     * Pdf file을 시킨다.
     */
    public static void openPdf(final Context context, final File file, boolean addHistory) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Unlike audio and video, no user-assigned app is consulted. The store search always
            // uses the fixed term "pdf" rather than the file's own extension.
            if (isHandledBySelf(intent)) {
                Toasts.showResToast(context, R.string.msg_no_found_launcher);
                searchInMarket(context, "pdf");
            } else {
                context.startActivity(intent);
                if (addHistory) {
                    refreshHistory(file);
                }
            }
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
            searchInMarket(context, "pdf");
        }
    }

    /**
     * Apk file을 시킨다.
     */
    public static void openApkInstaller(final Context context, final File file, boolean addHistory) {
        // Hands the file to whichever installer accepts the package-archive mime type. There is no
        // self-only check and no store search, only a toast when nothing can handle it.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            if (addHistory) {
                refreshHistory(file);
            }
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
        }
    }

    /**
     * text file을 시킨다.
     */
    public static void openTextPlain(final Context context, final File file, boolean addHistory) {
        // Same intent as openTextFile, but started whatever the openWithText setting says.
        final Intent intent = new Intent(context, ActText.class);
        intent.setData(FileUris.getShareUri(file, intent));
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        context.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    /**
     * 사용자가 확장자별로 지정한 앱이 있으면 그 앱으로 연다.
     */
    private static boolean openWithUserApp(final Context ctx, final File file) {
        // Returns true only after startActivity succeeded for a stored, enabled association. It
        // returns false when the name has no extension, no row exists, the row is disabled, or
        // anything throws.
        boolean ret = false;
        try {
            final String fileExtn = FileTypeDetector.getExtensionFromPath(file.getName());
            if (StringUtils.isNotEmpty(fileExtn)) {
                // The shared database controller on ImageViewerApp is created and opened here on
                // first use and reused by later calls.
                if (ImageViewerApp.appManagerDb == null) {
                    ImageViewerApp.appManagerDb = new UserDefineAssociateAppDbController(ImageViewerApp.getInstance());
                    ImageViewerApp.appManagerDb.OpenDB();
                }
                UserDefineAppModelDao daoModel = new UserDefineAppModelDao(ImageViewerApp.appManagerDb);
                UserDefineAppModel model = daoModel.Get(fileExtn);
                if (model != null && model.enable) {
                    // Launches the stored component as a launcher entry in a new task, with the
                    // file's share uri attached as data. The component comes straight from the
                    // stored package and class names, so an app that is gone makes startActivity
                    // throw and the method returns false.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName appName = new ComponentName(model.packageName, model.className);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(appName);
                    intent.setData(FileUris.getShareUri(file, intent));
                    ctx.startActivity(intent);
                    ret = true;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
        return ret;
    }

    public static Intent createApkInstallIntent(final Context context, final File file) {
        // The same intent that openApkInstaller starts, returned unstarted so the caller can
        // launch it or attach it elsewhere.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 이미지 파일을 시킨다.
     */
    public static Intent createImageViewIntent(final Context ctx, final File file) {
        return createImageIntent(ctx, Intent.ACTION_VIEW, file);
    }

    /**
     * 이미지 파일을 시킨다.
     */
    public static Intent createImageIntent(final Context ctx, final String action, final File file) {
        final Intent intent = new Intent(action);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Intent for Image File
     */
    public static Intent createImageViewerIntent(final Context ctx, final File file) {
        // Targets the built-in viewer explicitly and passes the paths as extras rather than as a
        // data uri.
        final Intent intent = new Intent(ctx, AniImageViewerFastActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * text view를 위한 Intent를 생성한다.
     */
    public static Intent createTextViewIntent(final Context ctx, final File file) {
        // Same extras as openTextPlain, plus ACTION_VIEW and NEW_TASK, so the intent can be
        // started from a context that is not an Activity.
        final Intent intent = new Intent(ctx, ActText.class);
        intent.setData(FileUris.getShareUri(file, intent));
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openWithChooser(final Context ctx, final File file, boolean addHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = "";

        // The extension is the text after the last dot of the lower-cased name: "Photo.JPG" gives
        // "jpg", while "README" or a name ending in a dot gives "", and then CATEGORY_DEFAULT is
        // not added.
        final String fname = file.getName().toLowerCase();
        final int extpos = fname.lastIndexOf('.');
        String fileExtn = "";
        if (extpos >= 0 && extpos < fname.length() - 1) {
            fileExtn = fname.substring(extpos + 1);
            mimeType = MimeTypes.getMimeType(fileExtn);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        if (TextUtils.isEmpty(mimeType)) {
            boolean isVideo = false;
            boolean isAudio = false;
            if (FileTypeDetector.isVideoFile(file)) {
                isVideo = true;
            }
            if (!isVideo && FileTypeDetector.isAudioFile(file)) {
                isAudio = true;
            }
            if (isVideo) {
                mimeType = "video/*";
            } else if (isAudio) {
                mimeType = "audio/*";
            } else {
                mimeType = "*/*";
            }
        }
        Uri uri = FileUris.getShareUri(file, intent);
        intent.setDataAndType(uri, mimeType);
        // With a FileProvider uri, the same uri is also attached as ClipData beside the data uri.
        if (FileUris.useFileProvider()) {
            ClipData clip = ClipData.newRawUri("", uri);
            intent.setClipData(clip);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Resources res = ctx.getResources();
            // The chooser title is the label followed by the file name in parentheses, e.g. the
            // label plus "(song.mp3)".
            String title = res.getText(R.string.chooseActivity) + "(" + file.getName() + ")";
            // A self-only match shows the toast. With a known extension it switches to a store
            // search and returns; a file without an extension still reaches the chooser below.
            if (isHandledBySelf(intent)) {
                Toasts.showResToast(ctx, R.string.msg_no_found_launcher);
                if (StringUtils.isNotEmpty(fileExtn)) {
                    searchInMarket(ctx, fileExtn);
                    return;
                }
            }
            Intent chooser = ChooserActivityEx.createChooserIntent(ctx, intent, title);
            ctx.startActivity(chooser);
            if (addHistory) {
                refreshHistory(file);
            }
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(ctx, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
            if (StringUtils.isNotEmpty(fileExtn)) {
                searchInMarket(ctx, fileExtn);
            }
        }
    }

    /**
     * 파일을 share한다.
     */
    public static void shareFiles(Context context, ArrayList<File> flist, String mimetype) {
        // flist must hold at least one file: buildShareIntent and the get(0) here both read its
        // first entry, and an empty list throws IndexOutOfBoundsException outside the try block.
        Intent sendIntent = buildShareIntent(context, flist, mimetype);
        File file = flist.get(0);
        try {
            String title = context.getString(R.string.popup_menitem_sendto);
            // The title names the first file and adds " ... " when more files follow, e.g. "(a.jpg
            // ... )" for three files.
            if (flist.size() == 1) {
                title += " (" + file.getName() + ")";
            } else {
                title += " (" + file.getName() + " ... )";
            }
            Intent chooser = ChooserActivityEx.createChooserIntent(context, sendIntent, title);
            context.startActivity(chooser);
        } catch (Exception e) {
            Toasts.showResToast(context, R.string.msg_no_found_launcher);
            AppLog.logThrowable(e);
        }
    }

    /**
     * 파일을 share한다.
     */
    public static void shareFile(Context context, File file, String mimetype) {
        // Wraps one file in a list so single and multiple shares use the same path.
        ArrayList<File> flist = new ArrayList<File>();
        flist.add(file);
        shareFiles(context, flist, mimetype);
    }

    /**
     * Requires v sorted ascending by compareTo. Returns the index of a match, or -(insertion point
     * + 1) when there is none, so every miss is negative, including a miss at index 0.
     */
    public static int binarySearch(String[] v, String value) {
        int low = 0;
        int high = v.length;
        while (low < high) {
            // Example with CODE_EXTENSIONS: "js" visits mid 6 "java" (greater), 9 "kt" (less), 8
            // "jsp" (less), then 7 and returns 7. "go" narrows to low 5, high 5 and returns -6.
            int mid = (low + high) / 2;
            if (value.compareTo(v[mid]) < 0) high = mid;
            else if (value.compareTo(v[mid]) > 0) low = mid + 1;
            else return mid; // key found
        }
        return -(low + 1);  // key not found
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        // Unlike isPackageInstalled, any Exception or Error gives false, not only
        // NameNotFoundException, and nothing is logged.
        try {
            PackageManager pm = context.getPackageManager();
            installed = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS) != null;
        } catch (Exception | Error error) {
            installed = false;
        }
        return installed;
    }

    public static Intent buildShareIntent(Context context, ArrayList<File> flist, String fileType) {
        // Set the mime type for the image to share.
        String mimeType = fileType;
        // An explicit fileType is used as given; only a null or empty one triggers the lookup
        // below.
        if (TextUtils.isEmpty(mimeType)) {
            String ext = "";
            // The extension of the first file that has one decides the type for the whole list,
            // e.g. ["notes", "a.js", "b.png"] takes "js". Its case is kept as written.
            for (File f : flist) {
                ext = "";
                String fname = f.getName();
                int extpos = fname.lastIndexOf('.');
                if (extpos >= 0 && extpos < fname.length() - 1) {
                    ext = fname.substring(extpos + 1);
                }
                if (StringUtils.isNotEmpty(ext)) {
                    break;
                }
            }
            mimeType = MimeTypes.getMimeType(ext);
            // Unknown extensions fall back to application/octet-stream, except "js", which gets a
            // JavaScript type.
            if (mimeType == null || mimeType.length() == 0) {
                if ("js".equals(ext)) {
                    mimeType = "application/x-javascript";
                } else {
                    mimeType = "application/octet-stream";
                }
            }
        }

        // Create the share intent and start the share activity.
        File file = flist.get(0);
        Intent share = new Intent();
        share.setType(mimeType);
        // One file uses ACTION_SEND with a single EXTRA_STREAM uri and the name as EXTRA_TITLE.
        // Several files use ACTION_SEND_MULTIPLE with an ArrayList of uris under the same key.
        if (flist.size() == 1) {
            share.setAction(Intent.ACTION_SEND);
            Uri uri = FileUris.getShareUri(file, share);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TITLE, file.getName());
            if (FileUris.useFileProvider()) {
                ClipData clip = ClipData.newRawUri("", uri);
                share.setClipData(clip);
            }
        } else {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            for (int i = 0; i < flist.size(); i++) {
                Uri uri = FileUris.getShareUri(flist.get(i), share);
                uriList.add(uri);
            }
            // For FileProvider uris, every stream uri also goes into one ClipData: the first
            // creates it and the rest are added as items, in the same order as the extra list.
            if (FileUris.useFileProvider()) {
                ClipData clip = null;
                for (int i = 0; i < uriList.size(); i++) {
                    if (i == 0) {
                        clip = ClipData.newRawUri("", uriList.get(i));
                    } else {
                        clip.addItem(new ClipData.Item(uriList.get(i)));
                    }
                }
                if (FileUris.useFileProvider() && clip != null) {
                    share.setClipData(clip);
                }
            }
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }
        return share;
    }

    /**
     * apk 안의 lib/&lt;abi&gt;/lib*.so 항목을 찾아 abi 목록과 라이브러리 경로 목록에 추가한다.
     */
    public static void collectNativeLibraries(File apkFile, HashSet abiSet, ArrayList libList) {
        // Only files under a top-level lib/ folder whose name starts with lib and ends in .so are
        // collected. For "lib/arm64-v8a/libfoo.so", the text between the first and last slash,
        // "arm64-v8a", joins abiSet and the full path joins libList. Errors are logged, and
        // whatever was already collected stays in the caller's collections.
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // The 13-character floor drops shorter names: "lib/libx.so" at 11 characters is
                // skipped, while "lib/libfoo.so" at 13 passes.
                if (name.length() >= 13 && name.endsWith(".so") && name.startsWith("lib/")) {
                    int lastSlash = name.lastIndexOf('/');
                    if (lastSlash >= 0 && name.regionMatches(lastSlash + 1, "lib", 0, 3)) {
                        int firstSlash = name.indexOf('/');
                        // For "lib/libfoo.so" both slashes are the same one, so no abi is added
                        // but the path still goes to libList.
                        if (lastSlash > firstSlash) {
                            abiSet.add(name.substring(firstSlash + 1, lastSlash));
                        }
                        libList.add(name);
                    }
                }
            }
            zipFile.close();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public static Intent createAppSettingsIntent(String packagename) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<name>" uri, the form the application details settings screen is
        // opened with.
        intent.setData(Uri.fromParts("package", packagename, null));
        return intent;
    }

    public static void openMarketPage(Context context, String pname) {
        if (Constants.Store.ONESTORE.toString().equals("google")) {
            return;
        }
        try {
            // Opens the store details page for pname through a chooser; a failure shows the
            // exception message as a toast.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pname));
            context.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    public static void searchMarketByPackage(final Context context, final String pname) {
        if (Constants.Store.ONESTORE.toString().equals("google")) {
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // Searches the store with a "pname:" query, so the results are matched on the package
            // name rather than on free text.
            intent.setData(Uri.parse("market://search?q=pname:" + pname));
            context.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    public static void openFlashMarket(final Context context) {
        if (Constants.Store.ONESTORE.toString().equals("google")) {
            return;
        }
        try {
            // The package id is read from ViewerSettings.lastTitle. NO_HISTORY keeps the store
            // activity out of the back stack once the user leaves it. A missing store shows the
            // exception message, and a NullPointerException is only logged.
            final String pname = ViewerSettings.lastTitle;
            final Uri uri = Uri.parse("market://details?id=" + pname);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        } catch (NullPointerException e) {
            AppLog.logThrowable(e);
        }
    }

    public static byte extractByte(int number, int position) {
        // Shifts right by whole bytes and keeps the low 8 bits; e.g. 0x0101A8C0 gives 0xC0 at
        // position 0 and 0xA8 at position 1. Sign bits shifted in are dropped by the byte cast.
        return (byte) (number >> position * 8);
    }

    public static InetAddress intToInetAddress(int ip) {
        byte ipBytes[];
        ipBytes = new byte[4];
        // Least significant byte first, so 0x0101A8C0 becomes the bytes C0 A8 01 01, that is
        // 192.168.1.1.
        for (int i = 0; i < 4; i++) {
            ipBytes[i] = extractByte(ip, i);
        }
        try {
            // getByAddress throws UnknownHostException only for an address of illegal length; the
            // null return covers that exception path.
            return InetAddress.getByAddress(ipBytes);
        } catch (UnknownHostException e) {
        }
        return null;
    }

    public static void showMessageDialog(Context context, String title, String message) {
        // Nothing is shown for an Activity that is finishing; a context that is not an Activity
        // passes this guard.
        if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } catch (WindowManager.BadTokenException e) {
            // BadTokenException, raised when the window token is no longer valid, is logged
            // instead of crashing.
            AppLog.logThrowable(e);
        }
    }

    public static void showNoFlashDialog(final Context ctx, final File file, boolean addHistory) {
        // Notice dialog with two buttons. Both record the opt-out when the box is ticked; the
        // store button then opens a store page, and the ignore button opens openFlashViewer for
        // the file.
        final Dialog dlg = new Dialog(ctx);
        // requestFeature must run before setContentView, so the icon feature is requested first
        // and the icon drawable is set after the layout.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setContentView(R.layout.noinstall_flash_dlg);

        // Icon variant 0 by default, and 2 under a light theme.
        int iconId = DialogHelper.getInfoIcon(0);
        if (DeviceUtil.isLightTheme(ctx)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        dlg.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
        dlg.setTitle(R.string.notice_caption);

        final CheckBox noMoreCB = (CheckBox) dlg.findViewById(R.id.noMoreSeeCB);

        final Button goMarketBtn = (Button) dlg.findViewById(R.id.goMarketBtn);
        goMarketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persists the opt-out and clears the in-memory flag, so openFlashFile also skips
                // this dialog for the rest of the session.
                if (noMoreCB.isChecked()) {
                    AppPrefs.getInstance().putNoSeeNoFlashDlg(ctx, false);
                    ViewerSettings.getInstance().showFlashPlayerNotice = false;
                }
                // The dialog is dismissed before the store page opens, so it is gone even when
                // starting the store fails.
                dlg.dismiss();

                // The store page is for a fixed package id, not for the file being opened.
                final String pname = "com.adobe.flashplayer";
                final Uri uri = Uri.parse("market://details?id=" + pname);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toasts.showErrorToast(ctx, e);
                }
            }
        });

        final Button cancelBtn = (Button) dlg.findViewById(R.id.ignoreBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (noMoreCB.isChecked()) {
                    AppPrefs.getInstance().putNoSeeNoFlashDlg(ctx, false);
                    ViewerSettings.getInstance().showFlashPlayerNotice = false;
                }

                // Opens the viewer first and then dismisses the dialog, both in the same click.
                openFlashViewer(ctx, file, addHistory);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    public static void openFlashViewer(final Context ctx, final File file, boolean addHistory) {
        // Opens the file in the in-app web-view activity with its mime type, without any notice.
        final Intent intent = new Intent(ctx, SwfWebViewActivity.class);
        intent.setDataAndType(FileUris.getShareUri(file, intent), "application/x-shockwave-flash");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    public static void openFlashFile(final Context ctx, final File file, boolean addHistory) {
        // showFlashPlayerNotice is the flag that decides whether the notice dialog is shown before the
        // Flash viewer.
        if (ViewerSettings.getInstance().showFlashPlayerNotice) {
            showNoFlashDialog(ctx, file, addHistory);
        } else {
            openFlashViewer(ctx, file, addHistory);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        // True only while the activity is neither finishing nor destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * check if app has a launch intent
     */
    public static boolean hasLaunchIntent(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // An installed package without a launcher entry also gives false here.
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    // 한국어, 외국어 선택
    public static void applyLanguage(ContextWrapper context) {
        // Index 0 keeps the system locale and returns before touching any configuration.
        if (ViewerSettings.getInstance().languageIndex == 0) {
            return;
        }
        Locale loc = null;
        // Indexes 1 to 16 each map to one locale, e.g. 13 to Spanish for Spain and 15 to US
        // English. Any other value leaves loc null, so nothing changes.
        switch (ViewerSettings.getInstance().languageIndex) {
            case 1:
                loc = Locale.CHINESE;
                break;
            case 2:
                loc = Locale.FRENCH;
                break;
            case 3:
                loc = Locale.GERMAN;
                break;
            case 4:
                loc = new Locale("el");
                break;
            case 5:
                loc = new Locale("in");
                break;
            case 6:
                loc = new Locale("it");
                break;
            case 7:
                loc = Locale.JAPANESE;
                break;
            case 8:
                loc = Locale.KOREAN;
                break;
            case 9:
                loc = new Locale("ms");
                break;
            case 10:
                loc = new Locale("pl");
                break;
            case 11:
                loc = new Locale("pt");
                break;
            case 12:
                loc = new Locale("ru");
                break;
            case 13:
                loc = new Locale("es", "ES");
                break;
            case 14:
                loc = new Locale("th");
                break;
            case 15:
                loc = Locale.US;
                break;
            case 16:
                loc = new Locale("vi");
                break;
        }
        try {
            if (loc != null) {
                // Sets the process-wide default locale and pushes a configuration that carries
                // only this locale into the base context's resources, reusing the current display
                // metrics. Strings loaded afterwards through those resources use the new locale.
                Configuration config = new Configuration();
                config.locale = loc;
                Locale.setDefault(loc);
                Context ctx = context.getBaseContext();
                ctx.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * 코드/텍스트 파일을 시킨다.
     */
    public static void openTextFile(final Context ctx, final File file, final String codeFileEnc, boolean addHistory) {
        try {
            // loadTextFile runs on the io scheduler and this method returns at once. The viewer
            // starts later on the main thread: with the HTML copy on success, or with the original
            // file through openTextViewerOnError on failure.
            Single
                    .fromCallable(() -> loadTextFile(file, codeFileEnc))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        openTextViewer(ctx, file, codeFileEnc, addHistory, result);
                    }, err -> {
                        openTextViewerOnError(ctx, file, codeFileEnc, addHistory, err);
                    });
        } catch (Exception e) {
            // Catches only failures raised while building the chain; errors inside loadTextFile
            // arrive through the error callback instead.
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(ctx, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    private static LoadResult loadTextFile(File file, String charset) throws Exception {
        // Reads the file in charset, renders it to HTML with the Java source parser and converter,
        // and writes the HTML to a new temp file. Read, parse and folder problems are thrown, and
        // openTextFile routes them to the error path.
        String fnameL = file.getName().toLowerCase();
        int extnidx = fnameL.lastIndexOf('.');
        boolean isAEH = false;
        if (extnidx >= 0 && extnidx < fnameL.length() - 1) {
            String extn = fnameL.substring(extnidx + 1);
            if (extn.equals("cs")) {
                isAEH = true;
            }
        }

        InputStreamReader in = null;
        OutputStreamWriter out = null;
        // A null charset makes the InputStreamReader constructor throw NullPointerException, and
        // an unknown one throws UnsupportedEncodingException, so both end in the error path.
        try {
            in = new InputStreamReader(new FileInputStream(file), charset);
            JavaSourceParser p = new JavaSourceParser();
            JavaSource cd = p.parse(in);

            IJavaSourceConverter dw = new JavaSource2HTMLConverter();
            // The target folder is created on demand; if it cannot be created or written, an
            // exception is thrown instead of returning a result.
            final File targetDir = new File(AppPaths.tempDeleteDir);
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    throw new Exception("cannot create directory: " + targetDir.getPath());
                }
            }
            if (!targetDir.canWrite()) {
                throw new Exception("missing permission to write to " + targetDir.getPath());
            }

            // A .nomedia marker is placed first so media scanners skip the generated files.
            createNoMediaFile(targetDir);
            // An empty suffix gives a unique name starting with datafile. The file is left in
            // place for the viewer and is not deleted here.
            final File tmpFile = File.createTempFile("datafile", "", targetDir);

            // The output is always UTF-8 whatever the input charset, which is why the result
            // reports UTF-8.
            out = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
            dw.convert(cd, JavaSourceConversionOptions.getDefault(), out);
            return new LoadResult(true, tmpFile, "UTF-8");
        } catch (OutOfMemoryError e) {
            // Running out of memory during conversion is not passed to the caller. A collection is
            // requested, and the result makes the viewer show the original file.
            AppLog.logThrowable(e);
            MemoryUtil.requestGarbageCollection();
            return new LoadResult(false, null, "UTF-8");
        } finally {
            // Both streams are closed here on every path; failures to close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void openTextViewer(final Context ctx, final File file, final String codeFileEnc, boolean addHistory, final LoadResult loadResult) {
        Intent intent = new Intent(ctx, ActText.class);
        Uri uri;
        // Both conditions are needed; a result without a temp file falls back to the uri of the
        // original file.
        if (loadResult.isTemp && loadResult.tempFile != null) {
            uri = FileUris.getShareUri(loadResult.tempFile, intent);
        } else {
            uri = FileUris.getShareUri(file, intent);
        }
        intent.setData(uri);
        // encoding names the charset of the shown file. codeFileEnc passes the caller's charset,
        // or "" when none was given. codefile tells the viewer whether it receives HTML.
        intent.putExtra("encoding", loadResult.encoding);
        intent.putExtra("codeFileEnc", null != codeFileEnc ? codeFileEnc : "");
        intent.putExtra("codefile", loadResult.isTemp);
        intent.putExtra("orgfile", file.getAbsolutePath());
        ctx.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    private static void openTextViewerOnError(final Context ctx, final File file, final String codeFileEnc, boolean addHistory, Throwable e) {
        // Logs the error, requests a collection after an OutOfMemoryError, shows the message when
        // there is one, then opens the original file unconverted.
        AppLog.logThrowable(e);
        if (e instanceof OutOfMemoryError) {
            MemoryUtil.requestGarbageCollection();
        }
        if (e.getMessage() != null) {
            Toasts.showToastDuration(ctx, e.getMessage(), Toast.LENGTH_SHORT);
        }

        Intent intent = new Intent(ctx, ActText.class);
        intent.setData(FileUris.getShareUri(file, intent));
        // Here encoding is the caller's charset as given, possibly null, while codeFileEnc is
        // turned into "" when null.
        intent.putExtra("encoding", codeFileEnc);
        intent.putExtra("codeFileEnc", null != codeFileEnc ? codeFileEnc : "");
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        ctx.startActivity(intent);
        if (addHistory) {
            refreshHistory(file);
        }
    }

    /**
     * .nomedia 파일을 삭제한다.
     */
    public static void deleteNoMediaFile(File folder) {
        File nomedia = new File(folder, ".nomedia");
        // Does nothing when no .nomedia exists. Otherwise FileUtils.deleteChild removes it, using
        // the application instance, and failures are only logged.
        if (!nomedia.exists()) {
            return;
        }
        try {
            FileUtils.deleteChild(ImageViewerApp.instance, folder, nomedia.getName());
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * targetDir 디렉토리에 .nomedia 파일이 없다면 생성한다.
     */
    public static void createNoMediaFile(File targetDir) {
        File noMedia = new File(targetDir, ".nomedia");
        // An existing marker is left alone, so repeated calls are cheap. Creation failures are
        // only logged, so callers go on without the marker.
        if (noMedia.exists()) {
            return;
        }
        try {
            FileUtils.createFile(ImageViewerApp.instance, targetDir, noMedia.getName());
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public static void openFile(final Context ctx, final File file, boolean addHistory) {
        // Always uses the chooser, whatever the file type.
        openWithChooser(ctx, file, addHistory);
    }

    public static void addToCache(File file) {
        final File addedFile = file;
        // Runs on the app task executor. The pending flag is set before the history add so
        // recent-folder views know to reload; errors are logged.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RecentFolderView.refreshPending = true;
                    ImageViewerApp.getCacheManager().getHistory().add(addedFile);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * last viewed history에 기록하도록 한다.
     */
    private static void refreshHistory(final File file) {
        // Queued on the app task executor so the caller never waits on the cache; the open methods
        // call it after startActivity.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String status = Environment.getExternalStorageState();

                    // History is touched only while external storage is mounted; otherwise the
                    // request is dropped silently.
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        HistoryActivity.needsRefresh = true;
                        ImageViewerApp.getCacheManager().touch(Uri.fromFile(file));
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    // 정보 보기
    public static void showAppInfo(Context ctx) {
        // msg_app_info is a format string that receives ViewerSettings.versionName.
        String appInfoText = String.format(ctx.getString(R.string.msg_app_info), ViewerSettings.getInstance().versionName);
        // Builds the about dialog from a custom layout: version text, a button that opens a
        // translation participation web page, and a participant text made of two resource strings
        // joined by a newline.
        LayoutInflater inflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout authView = (LinearLayout) inflator.inflate(R.layout.app_info_dialog, null, false);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name));
        // Same icon choice as the notice dialog: variant 0, or 2 under a light theme.
        int iconId = DialogHelper.getInfoIcon(0);
        if (DeviceUtil.isLightTheme(ctx)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        TextView tv = (TextView) authView.findViewById(R.id.messageTv);
        tv.setText(appInfoText);
        Button participateBtn = (Button) authView.findViewById(R.id.participateBtn);
        participateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://translate.example/join"));
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        TextView participantTv = (TextView) authView.findViewById(R.id.participantTv);
        String str = ctx.getString(R.string.msg_translate_participant) + "\n" + ctx.getString(R.string.msg_translate_users);
        participantTv.setText(str);

        // The OK and cancel listeners do nothing, so the dialog simply closes.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        };
        builder.setPositiveButton(ctx.getString(R.string.ok), listener);
        AlertDialog.Builder alert = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alert.setView(authView).create().show();
    }

    /**
     * apk의 manifest에서 package, version, permission 정보를 읽는다.
     */
    public static String readManifestInfo(Context context, File apkFile) {
        // Returns the lines "package: ...", "version: ..." and "permission:", then one permission
        // per line. On failure it returns whatever was appended before it, which can be an empty
        // string.
        StringBuilder sb = new StringBuilder();
        // The current time makes the names of the two scratch files in the app's private files
        // folder distinct per call; finally deletes both on every path.
        long time = System.currentTimeMillis();
        String rawName = "raw_" + time + ".xml";
        String xmlName = "AndroidManifest_" + time + ".xml";
        ZipInputStream zin = null;
        FileOutputStream fout = null;

        try {
            zin = new ZipInputStream(new FileInputStream(apkFile));
            ZipEntry entry = null;
            // Scans entries until the first one named AndroidManifest.xml in any case, copies its
            // bytes in 1 KB chunks to the raw file and stops. If no entry matches, no raw file is
            // written, decoding below fails and the result stays empty.
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().equalsIgnoreCase("AndroidManifest.xml")) {
                    // Mode 0 is MODE_PRIVATE: only this app can read the file, and an existing
                    // file of that name is overwritten.
                    fout = context.openFileOutput(rawName, 0);
                    byte[] buff = new byte[1024];
                    int len = 0;
                    while ((len = zin.read(buff)) != -1) {
                        fout.write(buff, 0, len);
                    }
                    fout.close();
                    break;
                }
            }
            zin.close();

            //기존의 rawName에 있던 manifest file을 AndroidManifest_xxxx.xml에 쓰기 위한 초기화
            String path = context.getFilesDir().getAbsolutePath() + "/" + rawName;

            // ManifestDecoder turns the binary manifest at path into text XML, written as UTF-8 to
            // the second scratch file, which the DOM parser then reads back.
            fout = context.openFileOutput(xmlName, 0);
            PrintStream out = new PrintStream(fout, false, "UTF-8");

            ManifestDecoder mf = new ManifestDecoder();
            mf.decode(path, out);
            fout.close();

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            path = context.getFilesDir().getAbsolutePath() + "/" + xmlName;

            Document document_Obj = documentBuilder.parse(new File(path));
            NodeList root_node = document_Obj.getElementsByTagName("manifest");

            // Both values come from the first manifest element. If either attribute is missing,
            // getNamedItem gives null and the exception handler leaves the result empty, since
            // nothing has been appended yet.
            String package_name = root_node.item(0).getAttributes().getNamedItem("package").getNodeValue();
            String version_name = root_node.item(0).getAttributes().getNamedItem("android:versionName").getNodeValue();

            sb.append("package: " + package_name + "\n");
            sb.append("version: " + version_name + "\n");
            sb.append("permission: \n");

            root_node = document_Obj.getElementsByTagName("uses-permission");
            int length = root_node.getLength();
            for (int i = 0; i < length; i++) {
                NamedNodeMap attrs = root_node.item(i).getAttributes();
                // The value of the first attribute of each uses-permission element is taken as the
                // permission name.
                String name = attrs.item(0).getNodeValue();
                if (name != null) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        // Known permissions are shown by their system label. For an unknown one
                        // getPermissionInfo throws, and the raw name is appended instead, so a
                        // custom permission appears as written.
                        PermissionInfo permInfo = pm.getPermissionInfo(name, 0);
                        String permName = (String) permInfo.loadLabel(pm);
                        sb.append(permName);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        sb.append(name);
                    }
                    // A newline separates entries, but none follows the last.
                    if (i < length - 1) {
                        sb.append("\n");
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // On the normal path the streams are already closed; closing again has no effect, and
            // close failures are ignored.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
            }

            //임시 파일 삭제
            try {
                context.deleteFile(rawName);
                context.deleteFile(xmlName);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return sb.toString();
    }
}
