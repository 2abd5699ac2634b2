package ads.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves preference edits of the ad loader.
 */
public final class MemoryUtil {

  private MemoryUtil() {
  }

  /** Writes the edits of the named preferences file. */
  public static void commit(Context context, SharedPreferences.Editor editor, String name) {
    editor.commit();
  }
}
