/*
 * Opens files in the separate editor app, or in any app that handles ACTION_EDIT. The
 * editor-specific methods first check that the editor package is installed or has a launch intent,
 * and do nothing when it has neither. They then start its Main activity directly with
 * extra_no_advertise set to true. File paths are turned into share URIs through FileUris before
 * sending, and errors while starting are logged rather than thrown.
 */
package org.test.flashtest.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

abstract public class EditorLauncher {

  public static boolean isEditorInstalled(Context context) {
    return FileIntentUtils.isAppInstalled(context, "joa.zipper.editor")
      || FileIntentUtils.hasLaunchIntent(context, "joa.zipper.editor");
  }

  static public void openEditor(Context context) {
    if (!isEditorInstalled(context)) {
      return;
    }
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
    intent.putExtra("extra_no_advertise", true);
    // This call sits outside any try block, so an exception from startActivity reaches the caller.
    context.startActivity(intent);
  }

  static public void openFileInEditor(Context context, File f) {
    if (!isEditorInstalled(context)) {
      return;
    }
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
      intent.putExtra("extra_no_advertise", true);
      Uri uri = FileUris.getShareUri(f, intent);
      intent.setData(Uri.parse(uri.toString()));
      context.startActivity(intent);
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  static public void openFilePathInEditor(Context context, String filepath) {
    // Null or empty paths are ignored without starting anything.
    if (!StringUtils.isNotEmpty(filepath)) {
      return;
    }
    try {
      openFileInEditor(context, new File(filepath));
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  static public void editFile(Context context, File f) {
    try {
      Intent intent = new Intent(Intent.ACTION_EDIT);
      Uri uri = FileUris.getShareUri(f, intent);
      // The type is fixed to text/plain whatever the file's extension, so only apps that accept
      // plain text are offered.
      intent.setDataAndType(uri, "text/plain");
      context.startActivity(intent);
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  static public void editFilePath(Context context, String path) {
    try {
      if (StringUtils.isNotEmpty(path)) {
        File f = new File(path);
        editFile(context, f);
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

}
