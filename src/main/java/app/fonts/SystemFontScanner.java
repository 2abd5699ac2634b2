package app.fonts;

import java.io.File;
import java.util.HashMap;

public abstract class SystemFontScanner {
    /**
     * Maps font family name to file path, or returns null when nothing was found. A family seen
     * again in a later file or folder replaces the earlier path.
     */
    public static HashMap scanFontFiles() {
        String[] dirs_string = {"/system/fonts", "/system/font", "/data/fonts"};
        HashMap hashMap = new HashMap();
        File[] children;

        TrueTypeNameReader nameReader = new TrueTypeNameReader();

        for (int i = 0; i < dirs_string.length; i++) {
            File dir = new File(dirs_string[i]);
            if (!dir.exists()) {
                continue;
            }
            // listFiles gives null for folders it cannot list, and those are skipped.
            children = dir.listFiles();
            if (children != null && children.length > 0) {
                for (File mFile : children) {
                    String familyName = nameReader.readFamilyName(mFile.getAbsolutePath());
                    if (familyName != null) {
                        hashMap.put(familyName, mFile.getAbsolutePath());
                    }
                }
            }
        }

        return hashMap.isEmpty() ? null : hashMap;
    }
}
