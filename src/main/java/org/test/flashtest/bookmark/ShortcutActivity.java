/*
 * Builds launcher shortcuts for a file or folder in the browser and handles their launch.
 * createShortcutIntent picks an icon from the entry and file type and a target intent, either a
 * viewer intent or one that reopens this activity with the browser root, start path and optional
 * file name. It returns the extras of a legacy install-shortcut intent. On Android O and later,
 * when pinning is supported, it also fills a ShortcutData whose label, bitmap, intent and path
 * match the parameters of addPinShortcut, which pins through ShortcutManager by reflection. When a
 * shortcut is opened, onCreate passes those extras on to ScrollMain.
 */
package org.test.flashtest.bookmark;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.filebrowser.copymove.CachedImage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.MediaThumbnails;

public class ShortcutActivity extends MyActivity {
  private static final String TAG = ShortcutActivity.class.getSimpleName();
  
  /** Launcher icon size in pixels */
  private static int iconSize = 200;
    
  /**
   * Looks up ShortcutManager by reflection, so it also runs where the class does not exist. Any
   * exception, such as ClassNotFoundException on older platforms, is logged and gives false.
   */
  public static boolean isPinShortcutSupported(Context context) {
    boolean result = false;
    try {
      Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
      Object shortcutManager = context.getApplicationContext().getSystemService(shortcutManagerClass);

      Method isAddShortcutsSupportedMethod = shortcutManagerClass.getMethod("isRequestPinShortcutSupported");
      result = (boolean) isAddShortcutsSupportedMethod.invoke(shortcutManager);
    } catch (Exception e) {
      AppLog.logErrorWithThrowable(TAG, "Error checking if RequestPinShortcut is supported:", e);
    }

    return result;
  }

  /**
   * 지정된 Local폴더(파일)에 대한 바로가기 생성 
   * 
   * @param context  the caller context 
   * @param cfile    the target file
   * @param scrollRootPath the browser root path passed to the shortcut
   * @param pinData receives the pin shortcut data on Android O and later
   * @return the install-shortcut intent
   */
  @SuppressWarnings("deprecation")
  public static Intent createShortcutIntent(Context context, CachedImage cfile, String scrollRootPath, ShortcutData[] pinData) {
    // Only the image and plain text branches set a viewer intent here. A null value later makes
    // the shortcut target this activity instead.
    Intent shortcutIntent = null;
    Bitmap shortcutBitmap = null;
    int iconResource = 0;
    
    String startPath;
    // entryType 2 opens the path itself with the folder icon. Otherwise the parent directory opens,
    // and the file name is added below when entryType is 1.
    if (cfile.entryType == 2) {
      startPath = cfile.absolutePath;
    } else {
      startPath = cfile.file.getParentFile().getAbsolutePath();
    }
    
    final ActivityManager am = (ActivityManager) ImageViewerApp.getInstance().getSystemService(ACTIVITY_SERVICE);
    // Every decode and scale below uses this size, so thumbnails match the current launcher.
    iconSize = am.getLauncherLargeIconSize();

    if (cfile.entryType == 2) {
      shortcutBitmap = null;
      iconResource = R.drawable.shortcut_open_folder;
    } else {
      // Keeps bits 4 to 7 of fileType as the file group. fileType values 96 (0x60), 101 (0x65), 102 and 103
      // all fall into 0x60. Widths 33 (0x21), 35, 145 (0x91) and 146 land in groups with no case
      // of their own, so the default branch checks the full fileType.
      int type = cfile.fileType & 0x00f0;

      switch (type) {
        case 0x50:
        case 0x80:
          shortcutBitmap = null;
          iconResource = R.drawable.file_archive_icon_96;
          break;
          
        case 0x10: { // image
          // Decodes the image at iconSize and also opens it directly in the image viewer,
          // bypassing the browser.
          shortcutBitmap = BitmapUtils.decodeUpright(ImageViewerApp.getInstance(), cfile.absolutePath, iconSize);
          shortcutIntent = FileIntentUtils.createImageViewerIntent(context, cfile.file);
          iconResource = R.drawable.file_img_icon_96;
          break;
        }
          
        case 0x30: { // audio
          shortcutBitmap = MediaThumbnails.getThumbnailSized(cfile.absolutePath, iconSize, iconSize);
          iconResource = R.drawable.file_audio_icon_96;
          break;
        }
          
        case 0x40: { // movie
          // This thumbnail is not sized to iconSize; the size check after the switch may drop it
          // and fall back to the resource icon.
          shortcutBitmap = MediaThumbnails.getThumbnail(cfile.absolutePath);
          iconResource = R.drawable.file_movie_icon_96;
          break;
        }
          
        case 0x60: {// doc
          switch (cfile.fileType) {
            case 96: { // Text file
              shortcutBitmap = null;
              shortcutIntent = FileIntentUtils.createTextViewIntent(context, cfile.file);
              iconResource = R.drawable.file_doc_icon_96;
              break;
            }
              
            case 101: { // Word
              shortcutBitmap = null;
              iconResource = R.drawable.shortcut_word;
              break;
            }
              
            case 103: { // Excel
              shortcutBitmap = null;
              iconResource = R.drawable.shortcut_xls;
              break;
            }
              
            case 102: { // PowerPoint
              shortcutBitmap = null;
              iconResource = R.drawable.shortcut_ppt;
              break;
            }
              
            default: {
              shortcutBitmap = null;
              iconResource = R.drawable.file_doc_icon_96;
              break;
            }
          }
          break;
        }
          
        default: {
          switch (cfile.fileType) {
            case 33: { // pdf
              shortcutBitmap = null;
              iconResource = R.drawable.file_pdf_icon_96;
              break;
            }
              
            case 32: { // flash
              shortcutBitmap = null;
              iconResource = R.drawable.file_swf_icon_96;
              break;
            }
              
            case 35: { // apk
              iconResource = R.drawable.file_apk_icon_96;
              shortcutBitmap = null;
              
              // Sets the generic APK resource icon first, so it stays as the fallback if the
              // archive cannot be read or the icon cannot be built.
              try {
                PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(cfile.absolutePath, 0);
                if (pi != null && pi.applicationInfo != null) {
                  // Points the application info at the archive file itself, so the package manager
                  // looks up the icon from the APK on disk rather than an installed copy.
                  if (pi.applicationInfo.publicSourceDir == null) {
                    pi.applicationInfo.publicSourceDir = cfile.absolutePath;
                  }
                  
                  Bitmap apkBmp;
                  Drawable id = context.getPackageManager().getApplicationIcon(pi.applicationInfo);
                  if (id instanceof BitmapDrawable) {
                    apkBmp = ((BitmapDrawable) id).getBitmap();
                  } else {
                    // Drawables that are not bitmaps are rendered onto an ARGB_8888 canvas at
                    // their intrinsic size.
                    apkBmp = Bitmap.createBitmap(id.getIntrinsicWidth(), id.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(apkBmp);
                    id.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    id.draw(canvas);
                  }
                  
                  // keep the unscaled icon if scaling fails
                  shortcutBitmap = apkBmp;
                  if (apkBmp != null && !apkBmp.isRecycled()) {
                    Bitmap tmp = BitmapUtils.scaleBitmap(apkBmp, iconSize);
                    // scaleBitmap may hand back the same object. The source is recycled only when
                    // a separate scaled copy was made, so the bitmap kept is never a recycled one.
                    if (tmp != apkBmp) {
                      apkBmp.recycle();
                    }
                    shortcutBitmap = tmp;
                  }
                }
              } catch (Exception e) {
                // A failure is only logged, and the APK resource icon remains in effect.
                AppLog.logThrowable(e);
              }
              break;
            }
              
            case 145: { // .torrent file
              shortcutBitmap = null;
              iconResource = R.drawable.file_torrent_icon_96;
              break;
            }
              
            case 146: { // .cc file
              shortcutBitmap = null;
              iconResource = R.drawable.file_cc_icon_96;
              break;
            }
              
            default: {
              if (FileIntentUtils.isCodeFile(cfile.extension)) {
                shortcutBitmap = null;
                iconResource = R.drawable.shortcut_code;
              } else {
                shortcutBitmap = null;
                iconResource = R.drawable.shortcut_file;
              }
              break;
            }
          }
          break;
        }
      }

      // Bitmaps larger than 1024*1024 (1,048,576) as measured by getBitmapSize are dropped, which
      // keeps large bitmaps out of the intent extras; the resource icon is used instead.
      if (BitmapUtils.getBitmapSize(shortcutBitmap) > 1024*1024) {
        shortcutBitmap = null;
      }
    }

    if (shortcutIntent == null) {
      shortcutIntent = new Intent();
      shortcutIntent.setAction(Intent.ACTION_VIEW);
      shortcutIntent.setClassName(context, ShortcutActivity.class.getName());
      // The launcher starts the shortcut outside any app task, so NEW_TASK is needed. The other
      // two flags keep this relay activity out of the back stack and the recents list.
      shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      shortcutIntent.putExtra("browserroot", scrollRootPath);
      shortcutIntent.putExtra("startpath", startPath);
      // The key is spelled "lauchfile" and must match what onCreate reads. Only entryType 1 names
      // a file to open inside the parent folder.
      if (cfile.entryType == 1) {
        shortcutIntent.putExtra("lauchfile", cfile.name);
      }
    }
    
    // assign parameters of the bookmark shortcut
    final Intent addShortcut = new Intent();
    addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    // Takes the text after the last '/', so "/sdcard/a.txt" gives "a.txt". A path with no '/'
    // gives -1 + 1 = 0 and keeps the whole string.
    String title = cfile.absolutePath.substring(cfile.absolutePath.lastIndexOf("/")+1);
    addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
    boolean setIcon = false;
    if (shortcutBitmap != null && !shortcutBitmap.isRecycled()) {
      setIcon = true;
      addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutBitmap);
    } else {
      // Folders (entryType 2) always end up here because their bitmap is null.
      addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResource));
    }
    
    // for Oreo
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPinShortcutSupported(context)) {
      Bitmap _bitmap = shortcutBitmap;
      // addPinShortcut builds its icon with Icon.createWithBitmap, so a resource-only icon has to
      // be decoded into a bitmap here.
      if (_bitmap == null) {
        if (iconResource > 0) {
          _bitmap = BitmapFactory.decodeResource(context.getResources(), iconResource);
        }
      }
      
      // setIcon is false when there was no usable bitmap, so the decoded resource takes its place
      // for the pin data.
      if (!setIcon) {
        shortcutBitmap = _bitmap;
      }
      
      // pinData must have at least one slot whenever this branch runs. Otherwise it is left
      // untouched, so callers on older platforms get nothing in it.
      pinData[0] = new ShortcutData(title, iconResource, shortcutBitmap, shortcutIntent, FileUris.getShareUri(cfile.file, addShortcut).getPath());
    }

    // Only the shortcut extras are set on the returned intent; no action is added here.
    return addShortcut;
  }
  
  /**
   * 지정된 폴더 리스트의 바로가기(북마크) 추가
   * 
   * @param context
   * @param title
   * @param bmp
   * @param filePath 대상 파일(폴더)
   * @param shortcutIntent 바로가기 인텐트
   */
  @SuppressWarnings("deprecation")
  public static void addPinShortcut(Context context, String title, Bitmap bmp, final String filePath, Intent shortcutIntent) {    
    // Uses the application context, so the built ShortcutInfo does not hold on to the calling
    // activity.
    Context appContext = context.getApplicationContext();
    
    try {
      Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
      Object shortcutManager = appContext.getApplicationContext().getSystemService(shortcutManagerClass);

      Class<?> builderClass = Class.forName("android.content.pm.ShortcutInfo$Builder");
      Constructor<?> builderClassConstructor = builderClass.getDeclaredConstructor(Context.class, String.class);
      // filePath becomes the shortcut id, so pinning the same path again reuses that id.
      Object builder = builderClassConstructor.newInstance(appContext, filePath);
      builderClass.getMethod("setShortLabel", CharSequence.class).invoke(builder, title);
      builderClass.getMethod("setLongLabel", CharSequence.class).invoke(builder, title);
      // A null bmp makes Icon.createWithBitmap throw; like every other failure in this block, it
      // is caught, logged, and nothing is pinned.
      builderClass.getMethod("setIcon", Icon.class).invoke(builder, Icon.createWithBitmap(bmp));
      builderClass.getMethod("setIntent", Intent.class).invoke(builder, shortcutIntent);

      Method builderBuildMethod = builderClass.getMethod("build");
      Object pinShortcutInfo = builderBuildMethod.invoke(builder);

      Class<?> shortcutInfoClass = Class.forName("android.content.pm.ShortcutInfo");
      Method requestPinShortcutMethod = shortcutManager.getClass().getMethod("requestPinShortcut", shortcutInfoClass, IntentSender.class);
      // The null IntentSender means no callback is requested after the user confirms the pin.
      requestPinShortcutMethod.invoke(shortcutManager, pinShortcutInfo, null);
    } catch (Exception e) {
      AppLog.logErrorWithThrowable(TAG, "Error adding shortcut with ShortcutManager:", e);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    String startPath = getIntent().getStringExtra("startpath");
    String browserRoot = getIntent().getStringExtra("browserroot");
    String lauchFile = getIntent().getStringExtra("lauchfile");
    // Both the start path and the browser root are required to open ScrollMain. The file name is
    // passed on only when it is present. Without the required values the activity just finishes.
    if (!TextUtils.isEmpty(startPath) && !TextUtils.isEmpty(browserRoot)) {
      Intent newTask = new Intent();
      newTask.setClass(getApplicationContext(), ScrollMain.class);
      newTask.putExtra("startpath", startPath);
      newTask.putExtra("browserroot", browserRoot);
      if (StringUtils.isNotEmpty(lauchFile)) {
        newTask.putExtra("lauchfile", lauchFile);
      }
      
      startActivity(newTask);
    } else {
      finish();
    }
  }
  
  
  @SuppressWarnings("unused")
  public static class ShortcutData {
    public String label;
    public int iconResId;
    public Bitmap icon;
    public Intent intent;
    public String filePath;
    
    public ShortcutData(String label, int iconResId, Bitmap icon, Intent intent, String filePath) {
      super();
      this.label = label;
      this.iconResId = iconResId;
      this.icon = icon;
      this.intent = intent;
      this.filePath = filePath;
    }
  }

}
