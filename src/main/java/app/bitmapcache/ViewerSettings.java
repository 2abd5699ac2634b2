/*
 * Keeps viewer preferences in one instance created eagerly, plus static state shared across the
 * app. The constructor sets a few defaults and records whether the device is a Samsung running
 * Lollipop or later. initDateFormat turns the locale's short date pattern into a date-and-time
 * pattern and stores it in the static dateFormat, falling back to a fixed pattern. getStoragePath
 * prefers the single recorded USB drive and otherwise asks for the secondary volume.
 */
package app.bitmapcache;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mount.StorageFinder;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.viewer.text.LongText.ColorScheme;

public class ViewerSettings {

  /**
   * Instance field initializers run before this body, so any value set here replaces the
   * initializer of the same field.
   */
  private ViewerSettings() {
    // Lower-casing the manufacturer lets any capitalization of samsung match; devices below
    // Lollipop are never flagged.
    samsungDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.toLowerCase().contains("samsung");

    dragAndDropEnabled = true;
    showHiddenFiles = true;
    modifySystemFolderEnabled = false;
    viewMode = 1;
    doubleTapZoom = false;
    useCurrentFolderForPreview = false;
    preloadNext = true;
    mediaScanMode = 2;
  }

  /**
   * Static fields initialize in textual order. This constructor runs before the static fields
   * declared below get their values, so it must not read usbDrives, storageVolumes or
   * appExiting.
   */
  private static ViewerSettings instance = new ViewerSettings();

  public static ViewerSettings getInstance() {
    return instance;
  }

  public static String getStoragePath() {
    String path = null;
    // Only exactly one recorded drive is used; with zero or several drives it falls back to the
    // secondary volume path and returns whatever that lookup gives.
    if (usbDrives.size() == 1) {
      // usbDrives is a raw Vector, so the element must be cast back to File.
      path = ((File) usbDrives.get(0)).getAbsolutePath();
    }
    if (TextUtils.isEmpty(path)) {
      path = StorageFinder.getSecondaryVolumePath(ImageViewerApp.instance);
    }
    return path;
  }

  public static boolean supportsRuntimePermissions() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean hasStorage() {
    return true;
  }

  /**
   * This static field has no initializer, so the value written by the constructor during instance
   * creation is not overwritten later in static initialization.
   */
  public static boolean  samsungDevice;
  public static boolean enabled = true;

  public boolean showPassword;
  public static boolean autoRotate;
  public boolean rootBrowserNoticeSeen, transportNoticeSeen, underline, zipUserGuideShown, debuggableBuild;
  public int fileNameMaxLength, leftWingDisplayType;
  public int viewType, copyDisplayMode, imageQuality, startScreen;
  public String screenMode, archiveType, homeDir;
  public boolean showFlashPlayerNotice, mediaScanAfterExtract;
  public int screenRotation, compressLevel, fileNameDisplayType, selectBrowserViewType, copyType, padding, backgroundColor;
  public int syntaxHighlightTheme = ColorScheme.ColorSchemeId.Default.getValue();
  public int pageLimitDefault = -1;
  public boolean moveGuideShown = true;
  public int screenOrientation;
  public boolean boldShown, compatibilityMode;
  public boolean modifySystemFolderEnabled = false;
  public int viewMode;
  public boolean headerVisible, footerVisible;
  public int scrollGap;
  public boolean scrollVertical;
  public int rightWingDisplayType = 1;
  public int languageIndex = 0;

  public int appTheme = 0;
  public boolean altIconPack = false;
  public int accentColor = Color.parseColor("#009688");
  public int dcimFolderChoice = -1;
  public int downloadFolderChoice = -1;
  public boolean vibrateOnHiddenMenuClick = true;
  public boolean confirmExit = false;
  public boolean isKorean = false;
  public String versionName = "0.0";
  public boolean syntaxHighlight = false;
  public boolean showLineNumbers = true;
  public boolean showScrollNumber = true;
  /**
   * ARGB value: alpha 0x80 (128 of 255) over white, so the numbers show half-transparent.
   */
  public int scrollNumberColor = 0x80FFFFFF;
  public boolean searchCaseSensitive = true;
  public boolean moveToLastPosition = false;
  public boolean useActionBar = true;
  public boolean swipeMove;
  public boolean fastScrollbar = false;
  public String fontType = "NORMAL";
  public String textSize = "14";
  public int textColor = -1;
  public boolean showHidden = true;
  public int highlightColor = 0xFF98C415;
  public int textBackgroundColor = 0xFF000000;
  public boolean useHighlighterColor = false;
  public boolean useUnderline = false;
  public int underlineColor = 0xFFB0003A;

  public static String lastTitle;

  public static SimpleDateFormat dateFormat;

  public void initDateFormat(Context context) {
    String loc = context.getResources().getConfiguration().locale.getLanguage();

    // Only the language code is compared, so Korean in any region sets isKorean.
    if (loc != null && loc.equals(java.util.Locale.KOREAN.getLanguage())) {
      isKorean = true;
    }
    else {
      isKorean = false;
    }

    String pattern = "";
    try {
      StringBuilder newPattern = new StringBuilder();
      // If the returned format is not a SimpleDateFormat, the cast throws, the catch logs it, and
      // the fixed fallback pattern is used.
      SimpleDateFormat sdf = ((SimpleDateFormat) DateFormat.getDateFormat(context));
      String localeFormattedPattern = sdf.toLocalizedPattern();
      boolean foundYear = false, foundMonth = false, foundDay = false, foundHour = false, foundMinute = false;
      char prevChar = 0;
      // mCount and dCount count every M or d letter in the whole pattern, not just the current
      // run.
      int mCount = 0;
      int dCount = 0;
      for (int i = 0; i < localeFormattedPattern.length(); i++) {
        char currentChar = localeFormattedPattern.charAt(i);
        if (currentChar == 'y') {
          foundYear = true;
        }
        else if (currentChar == 'M') {
          mCount++;
          foundMonth = true;
        }
        else if (currentChar == 'd') {
          dCount++;
          foundDay = true;
        }
        else if (currentChar == 'H') {
          foundHour = true;
        }
        else if (currentChar == 'm') {
          foundMinute = true;
        }

        // widen single-letter month/day fields to two letters
        if (prevChar == 'M' && currentChar != 'M' && mCount < 2) {
          newPattern.append('M');
        }
        else if (prevChar == 'd' && currentChar != 'd' && dCount < 2) {
          newPattern.append('d');
        }

        newPattern.append(currentChar);

        prevChar = currentChar;
      }
      // A field at the very end has no following character to trigger the widening, so it is done
      // here: yy/M/d becomes yy/MM/dd.
      if (prevChar == 'M' && mCount < 2) {
        newPattern.append('M');
      }
      else if (prevChar == 'd' && dCount < 2) {
        newPattern.append('d');
      }

      // The locale pattern is kept only when it has year, month and day but no hour or minute;
      // otherwise pattern stays empty and the fallback applies.
      if (foundYear && foundMonth && foundDay && !foundHour && !foundMinute) {
        String joinString = newPattern.toString();
        // A trailing dot is removed before the time is appended, so dd.MM.yyyy. becomes dd.MM.yyyy
        // HH:mm.
        if (joinString.endsWith(".")) {
          joinString = joinString.substring(0, joinString.length() - 1);
        }
        pattern = joinString;
        pattern = pattern.trim() + " HH:mm";
      }
    }
    catch (Exception e) {
      AppLog.logThrowable(e);
    }
    // Reached with an empty pattern when the cast or parsing threw, or when the pattern was
    // rejected above.
    if (TextUtils.isEmpty(pattern)) {
      if (isKorean) {
        pattern = "yyyy/MM/dd HH:mm";
      }
      else {
        pattern = "dd/MM/yy HH:mm";
      }
    }
    // The result goes into a static field, so every instance and caller shares the last pattern
    // built.
    dateFormat = new SimpleDateFormat(pattern);
  }

  public int mediaScanMode = 2; // Default media scan mode
  public boolean useCurrentFolderForPreview = false;
  public boolean preloadNext = true;
  public String encoding = "UTF-8"; // Default encoding
  public boolean downloadActivityEnabled = false;
  public static long diskSize = 0;
  public static long lastSaveTime = 0;
  public static AtomicBoolean appExiting = new AtomicBoolean(false);
  public static Vector storageVolumes = new Vector();
  public static Vector usbDrives = new Vector();
  public boolean dragAndDropEnabled;
  public boolean showHiddenFiles;
  public boolean doubleTapZoom = false;

  public boolean openWithText=true;
  public boolean openWithImage=true;
  public boolean openWithZip=true;
}
