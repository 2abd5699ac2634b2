/*
 * Shared constants: a table of lowercase file extensions stored as char arrays, a store enum that
 * prints as a lowercase label, and a translucent selection color.
 */
package app.bitmapcache;

import android.graphics.Color;

public abstract class Constants {

  /**
   * Entries are char arrays, so a lookup has to compare their contents; comparing references
   * against another array never matches.
   */
  public static char[][] extensions = { "3gp".toCharArray(), "apk".toCharArray(), "asf".toCharArray(), "avi".toCharArray(), "bmp".toCharArray(),
      "doc".toCharArray(), "docx".toCharArray(), "gif".toCharArray(), "htm".toCharArray(), "html".toCharArray(), "jar".toCharArray(),
      "jpg".toCharArray(), "jpeg".toCharArray(), "mp3".toCharArray(), "mp4".toCharArray(), "ogg".toCharArray(), "pdf".toCharArray(),
      "pdf".toCharArray(), "png".toCharArray(), "ppt".toCharArray(), "pptx".toCharArray(), "swf".toCharArray(), "txt".toCharArray(),
      "wav".toCharArray(), "wma".toCharArray(), "wmv".toCharArray(), "xls".toCharArray(), "zip".toCharArray()
  };

  public static enum Store {
    ONESTORE("onestore");

    private final String label;

    private Store(String s) {
      label = s;
    }

    /**
     * Returns the label, not the constant name, so ONESTORE prints as onestore.
     */
    @Override
    public String toString() {
      return label;
    }
  }

  // selection color
    public static final int selectionColor=Color.argb(60, 46, 134, 193);
}
