// Stand-in for PhotoEditor's emoji list (ja.burhanrashid52.photoeditor, whose served 3.x artifact
// no longer has the static getEmojis): builds the emoji strings of Unicode's Emoticons block.
package ja.burhanrashid52.photoeditor;

import android.content.Context;

import java.util.ArrayList;

public class PhotoEditor {

    /**
     * One string per code point of U+1F600..U+1F64F, in code point order.
     */
    public static ArrayList<String> getEmojis(Context context) {
        ArrayList<String> emojis = new ArrayList<String>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        return emojis;
    }
}
