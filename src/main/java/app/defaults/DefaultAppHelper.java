/*
 * Builds sample intents for named default-app categories such as messaging, media, documents and
 * docks, and asks the PackageManager which activities handle them. queryActivities and
 * resolveActivity go through buildIntent. For file-based categories, buildIntent calls
 * resolveFileUri, which makes a share Uri for a placeholder file name and can write its extension
 * into a caller's StringBuilder. getAppIcon and getResolveIcon return icons as BitmapDrawable
 * where they can, and getAppLabel returns the label for a match. An unknown category name gives a
 * null intent, which each caller must handle.
 */
package app.defaults;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

/**
 * Default app helper class
 */
public class DefaultAppHelper {
    /**
     * Used only for the debug message buildIntent logs when no category matched.
     */
    private static final String logTag = "a";

    /**
     * PackageManager lookups always use this stored context, even in methods that also take a
     * Context parameter.
     */
    private Context context;
    private String appName;

    public DefaultAppHelper(Context context) {
        this.context = context;
        // Read once here and put into the messaging, email and calendar texts, so all intents from
        // one instance share the same name.
        appName = context.getString(R.string.app_name);
    }

    /**
     * retrieve {@link Uri} for given path string
     * 
     * @param context
     * @param upath
     * @param ft
     *            extension string
     * @param appIntent
     * @return
     */
    private Uri resolveFileUri(Context context, String upath, StringBuilder ft, Intent appIntent) {
        // A leading slash is dropped so the path can be a child of external storage, e.g.
        // "/fake.pdf" becomes "fake.pdf" under the storage directory, or "/fake.pdf" again in the
        // fallback.
        String path = upath;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        Uri data = null;
        try {
            // External storage is tried only when it is mounted; any exception here is logged and
            // the root fallback below is used instead.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File extStorage = new File(Environment.getExternalStorageDirectory(), path);
                data = FileUris.getShareUri(extStorage, appIntent);
            }
        } catch (Exception e1) {
            AppLog.logThrowable(e1);
        }
        // Reached when storage is not mounted, when getShareUri gave null, or when it threw; the
        // same name is then resolved from the filesystem root.
        if (data == null) {
            File videoTest = new File("/" + path);
            data = FileUris.getShareUri(videoTest, appIntent);
        }
        // When ft is given, it is cleared and then filled with the extension FileUtils2 takes from
        // the path, so the caller learns which placeholder was used; a null ft skips this.
        if (ft != null) {
            if (ft.length() > 0) {
                ft.delete(0, ft.length());
            }
            String exten = FileUtils2.getExtensionFromPath(path);
            ft.append(exten);
        }
        return data;
    }

    /**
     * app icon 얻어오기
     * 
     * @param pkgName
     * @return
     */
    public Drawable getAppIcon(String pkgName) {
        // If the package is not found, the lookup throws, the outer catch logs it, and null is
        // returned.
        Drawable icon = null;
        try {
            PackageManager pm = context.getPackageManager();

            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            if (info != null) {
                try {
                    icon = pm.getApplicationIcon(info);
                    // A BitmapDrawable is returned unchanged; any other drawable is drawn into a
                    // new ARGB_8888 bitmap of its intrinsic size.
                    if (icon instanceof BitmapDrawable) {
                        return (BitmapDrawable) icon;
                    } else {
                        // Drawable --> BitmapDrawable
                        int w = icon.getIntrinsicWidth();
                        int h = icon.getIntrinsicHeight();
                        // If the drawable has no intrinsic size (width or height -1), this throws,
                        // and the outer catch logs it; because icon was already set, the
                        // unconverted icon is returned. An OutOfMemoryError is handled the same
                        // way.
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // The bounds cover the whole canvas so the drawable fills the bitmap it is
                        // drawn into.
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                        return new BitmapDrawable(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return icon;
    }

    /**
     * Resolve activity icon from ResolveInfo
     * 
     * @param ri
     * @return
     */
    public Drawable getResolveIcon(ResolveInfo ri) {
        PackageManager pm = context.getPackageManager();
        // Loads the owning application's icon, not the matched activity's own icon.
        Drawable dw = ri.activityInfo.applicationInfo.loadIcon(pm);
        if (dw instanceof BitmapDrawable) {
            return (BitmapDrawable) dw;
        } else {
            // Unlike getAppIcon, a failed conversion here returns null instead of the original
            // drawable, and an OutOfMemoryError is not caught.
            try {
                int w = dw.getIntrinsicWidth();
                int h = dw.getIntrinsicHeight();
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                dw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                dw.draw(canvas);
                return new BitmapDrawable(bitmap);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }
    }

    /**
     * Get activity label
     * 
     * @param ri
     * @return
     */
    public String getAppLabel(ResolveInfo ri) {
        PackageManager pm = context.getPackageManager();
        // The label also comes from the application, so two activities of one app get the same
        // text.
        return ri.activityInfo.applicationInfo.loadLabel(pm).toString();
    }

    /**
     * Query activities
     * 
     * @param context
     * @param message
     * @param actionContent
     * @return
     */
    public List queryActivities(Context context, String message, String actionContent) {
        PackageManager packageManager = this.context.getPackageManager();
        // An unknown category gives a null intent, and then an empty list is returned without
        // querying.
        Intent intent = createIntent(context, message, actionContent);
        if (intent != null) {
            // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, i.e.
            // those an implicit start could pick.
            return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        return new ArrayList();
    }

    /**
     * Resolve activity
     * 
     * @param context
     * @param message
     * @param actionContent
     * @return
     */
    public ResolveInfo resolveActivity(Context context, String message, String actionContent) {
        // Passing null for extName means no extension is reported back.
        return resolveActivityWithPath(context, message, actionContent, null);
    }

    /**
     * Resolve activity
     * 
     * @param context
     * @param message
     * @param actionContent
     * @param extName
     *            extension string
     * @return
     */
    public ResolveInfo resolveActivityWithPath(Context context, String message, String actionContent, StringBuilder extName) {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            Intent intent = buildIntent(context, message, actionContent, extName);
            // Any exception while building or resolving is logged, and null is returned.
            return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    public Intent createAppSettingsIntent(String pkgName) {
        Intent intent = new Intent();
        // The "package:" Uri built below picks which app's details page the settings screen opens.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", pkgName, null);
        intent.setData(uri);
        return intent;
    }

    public Intent createIntent(Context context, String msg, String extFilter) {
        // Same intent as buildIntent, without reporting the placeholder extension.
        return buildIntent(context, msg, extFilter, null);
    }

    /**
     * Builds a sample intent for the given default-app category, or null if the category is unknown
     */
    public Intent buildIntent(Context context, String msg, String extFilter, StringBuilder extName) {
        // Category names are fixed English labels compared without regard to case; the first
        // branch that matches builds the intent, and no match leaves it null.
        Intent intent = null;
        if ("Messaging".equalsIgnoreCase(msg)) {
            // "sms:" with no recipient opens a compose screen, and sms_body fills in the message
            // text.
            Uri smsUri = Uri.parse("sms:");
            intent = new Intent(Intent.ACTION_VIEW, smsUri);
            intent.putExtra("sms_body", "Your default for Messaging has now been set to this appication.\n" + "Press back to return back to " + appName + ".\n\n----------------------------------------\n\n"
                    + " This message was generated by " + appName + " created by Zipper App.");
        } else if ("Email".equalsIgnoreCase(msg)) {
            Uri smsUri = Uri.parse("mailto:");
            intent = new Intent(Intent.ACTION_VIEW, smsUri);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "someone@mail.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Test Email");
            intent.putExtra(Intent.EXTRA_TEXT, "Your default for Email has now been set to this appication.\n" + "Press back to return back to " + appName + ".\n\n----------------------------------------\n\n"
                    + " This email was generated by " + appName + " created by Zipper App.");
        } else if ("Audio".equalsIgnoreCase(msg)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String audioPath = "fake.mp3";
            // extFilter is tested by substring in this fixed order, so the first hit wins:
            // "m4a,mp4" picks fake.mp4 because mp4 is tested before m4a. An empty filter keeps
            // fake.mp3.
            if (StringUtils.isNotEmpty(extFilter)) {
                if (extFilter.contains("mp4")) {
                    audioPath = "fake.mp4";
                } else if (extFilter.contains("wav")) {
                    audioPath = "fake.wav";
                } else if (extFilter.contains("wma")) {
                    audioPath = "fake.wma";
                } else if (extFilter.contains("flac")) {
                    audioPath = "fake.flac";
                } else if (extFilter.contains("ape")) {
                    audioPath = "fake.ape";
                } else if (extFilter.contains("m4a")) {
                    audioPath = "fake.m4a";
                } else if (extFilter.contains("ogg")) {
                    audioPath = "fake.ogg";
                }
            }
            Uri data = resolveFileUri(context, audioPath, extName, intent);
            // Data and type are set in one call because setData and setType each clear the other.
            intent.setDataAndType(data, "audio/*");
        } else if ("Video".equalsIgnoreCase(msg)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String videoPath = "fake.mp4";
            if (StringUtils.isNotEmpty(extFilter)) {
                // mp4 is tested first, so any filter that contains it gets the mp4 placeholder,
                // the same as the default.
                if (extFilter.contains("mp4")) {
                    videoPath = "fake.mp4";
                } else if (extFilter.contains("wmv")) {
                    videoPath = "fake.wmv";
                } else if (extFilter.contains("avi")) {
                    videoPath = "fake.avi";
                } else if (extFilter.contains("asf")) {
                    videoPath = "fake.asf";
                } else if (extFilter.contains("mkv")) {
                    videoPath = "fake.mkv";
                } else if (extFilter.contains("mov")) {
                    videoPath = "fake.mov";
                } else if (extFilter.contains("mpg")) {
                    videoPath = "fake.mpg";
                } else if (extFilter.contains("flv")) {
                    videoPath = "fake.flv";
                } else if (extFilter.contains("3gp")) {
                    videoPath = "fake.3gp";
                } else if (extFilter.contains("k3g")) {
                    videoPath = "fake.k3g";
                }
            }
            Uri data = resolveFileUri(context, videoPath, extName, intent);
            intent.setDataAndType(data, "video/*");
        } else if ("Browser".equalsIgnoreCase(msg)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // A plain http Uri with no file, so browsers match by scheme.
            Uri appUri = Uri.parse("http://www.site.example");
            intent.setData(appUri);
        } else if ("Images".equalsIgnoreCase(msg)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Images ignore extFilter and always use the same jpg placeholder.
            String imagePath = "icon.jpg";
            Uri data = resolveFileUri(context, imagePath, extName, intent);
            intent.setDataAndType(data, "image/*");
        } else if ("Home Launcher".equalsIgnoreCase(msg)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if ("Phone Dialer".equalsIgnoreCase(msg)) {
            // The call-button action carries no data, so dialers match by action alone.
            intent = new Intent(Intent.ACTION_CALL_BUTTON);
        } else if ("Video Streaming".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            // fromParts gives the opaque Uri "http:fake.mp4"; streaming players match by the http
            // scheme plus media type, and extName is left untouched.
            Uri data = Uri.fromParts("http", "fake.mp4", null);
            intent.setDataAndType(data, "video/*");
        } else if ("Audio Streaming".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.fromParts("http", "fake.mp3", null);
            intent.setDataAndType(data, "audio/*");
        } else if ("PDF".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            // The leading slash is removed inside resolveFileUri, so this resolves like the audio
            // and video paths.
            Uri data = resolveFileUri(context, "/fake.pdf", extName, intent);
            intent.setDataAndType(data, "application/pdf");
        } else if ("Camera".equalsIgnoreCase(msg)) {
            // No output extra is added, so any camera that handles image capture matches.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if ("Desk Dock".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_MAIN);
            // ACTION_MAIN with a dock category selects apps meant for dock mode; Car Dock below
            // works the same way.
            intent.addCategory(Intent.CATEGORY_DESK_DOCK);
        } else if ("Car Dock".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        } else if ("Ebooks (epub)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.epub", extName, intent);
            intent.setDataAndType(data, "application/epub+zip");
        } else if ("Ebooks (mobi)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.mobi", extName, intent);
            intent.setDataAndType(data, "application/x-mobipocket-ebook");
        } else if ("Calendar".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_EDIT);
            // An edit with the single-event type targets calendar apps; title and description are
            // filled in, and begin and end times are empty strings.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("title", "Rate " + appName);
            intent.putExtra("description", "Like " + appName + "? Rate and review it on the market!!");
            intent.putExtra("beginTime", "");
            intent.putExtra("endTime", "");
        } else if ("Geo Locations".equalsIgnoreCase(msg)) {
            // geo:0,0 is a valid location Uri that any map app can accept.
            Uri smsUri = Uri.parse("geo:0,0");
            intent = new Intent(Intent.ACTION_VIEW, smsUri);
        } else if ("Text Files (.txt)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.txt", extName, intent);
            intent.setDataAndType(data, "text/plain");
        } else if ("Text Files[edit] (.txt)".equalsIgnoreCase(msg)) {
            // Same placeholder as the view case, but the edit action means only editors match.
            intent = new Intent(Intent.ACTION_EDIT);
            Uri data = resolveFileUri(context, "/fake.txt", extName, intent);
            intent.setDataAndType(data, "text/plain");
        } else if ("Office (.doc)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.doc", extName, intent);
            intent.setDataAndType(data, "application/msword");
        } else if ("Office (.docx)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.docx", extName, intent);
            intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        } else if ("Office (.ppt)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.ppt", extName, intent);
            intent.setDataAndType(data, "application/vnd.ms-powerpoint");
        } else if ("Office (.pptx)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.pptx", extName, intent);
            intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        } else if ("Office (.xls)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.xls", extName, intent);
            intent.setDataAndType(data, "application/vnd.ms-excel");
        } else if ("Office (.xlsx)".equalsIgnoreCase(msg)) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri data = resolveFileUri(context, "/fake.xlsx", extName, intent);
            intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        // The null is only logged and still returned, so every caller must check it, as
        // queryActivities does.
        if (intent == null) {
            AppLog.logDebug(logTag, "intent is null");
        }
        return intent;
    }

}
