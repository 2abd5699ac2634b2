/*
 * Builds a map from font family name to absolute file path by passing every entry of the listed
 * font directories through TrueTypeNameReader. Entries whose name cannot be read are skipped. When
 * two files share a family name, the one scanned later replaces the earlier one. Returns null, not
 * an empty map, when no font was found.
 */
package app.fonts;

import java.io.File;
import java.util.HashMap;

public abstract class SystemFontScanner {
    public static HashMap scanFontFiles() {
        String[] fontDirs = {"/system/fonts", "/system/font", "/data/fonts"};
        HashMap hashMap = new HashMap();
        File[] children;

        // One reader is shared by every file, and its calls run one after another.
        TrueTypeNameReader nameReader = new TrueTypeNameReader();

        for (int i = 0; i < fontDirs.length; i++) {
            File dir = new File(fontDirs[i]);
            if (!dir.exists()) {
                continue;
            }
            // listFiles returns null when a directory cannot be listed, and such a directory is
            // skipped.
            children = dir.listFiles();
            if (children != null && children.length > 0) {
                for (File fontFile : children) {
                    String familyName = nameReader.readFamilyName(fontFile.getAbsolutePath());
                    if (familyName != null) {
                        hashMap.put(familyName, fontFile.getAbsolutePath());
                    }
                }
            }
        }

        return hashMap.isEmpty() ? null : hashMap;
    }
}
