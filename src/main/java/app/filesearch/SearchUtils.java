/*
 * Supplies file-extension lists for search filters and escapes text for SQL LIKE patterns. Each
 * list method builds a new ArrayList of lowercase, dot-prefixed strings on every call, so a caller
 * may change its copy freely. The escaped text is meant for a LIKE clause that declares '|' as its
 * ESCAPE character.
 */
package app.filesearch;

import java.util.ArrayList;

/**
 * Utility methods for searching
 */
public abstract class SearchUtils {

    /**
     * escapeSqlLike puts '|' before each of these characters; '%' and '_' are the LIKE wildcards.
     */
    private static final char[] WILDCARD_CHARS = {'%', '_', '?'};

    public static ArrayList getDocumentExtensions() {
        ArrayList extensions = new ArrayList();
        extensions.add(".doc");
        extensions.add(".docx");
        extensions.add(".xls");
        extensions.add(".xlsx");
        extensions.add(".ppt");
        extensions.add(".pptx");
        extensions.add(".pdf");
        extensions.add(".txt");
        extensions.add(".hwp");
        extensions.add(".xml");
        extensions.add(".zip");
        extensions.add(".apk");
        extensions.add(".asc");
        extensions.add(".rtf");
        extensions.add(".pps");
        extensions.add(".ppsx");
        extensions.add(".pot");
        extensions.add(".potx");
        extensions.add(".xlt");
        extensions.add(".xltx");
        extensions.add(".csv");
        extensions.add(".dot");
        extensions.add(".dotx");

        return extensions;
    }

    /**
     * Get all searchable extensions.
     *
     * @return ArrayList of all search extensions
     */
    public static ArrayList getAllSearchExtensions() {
        // The first 23 entries are the same as in getDocumentExtensions and keep its order. The 13
        // after them add source-code types and .torrent, for 36 in all.
        String[] extensionList = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf"
                , ".txt", ".hwp", ".xml", ".zip", ".apk"
                , ".asc" , ".rtf" , ".pps" , ".ppsx", ".pot", ".potx", ".xlt", ".xltx", ".csv", ".dot", ".dotx"
                , ".asp" , ".c", ".cpp", ".cs", ".css"
                , ".h", ".java", ".js", ".jsp", ".kt", ".php", ".swift", ".torrent"
        };

        ArrayList extensions = new ArrayList();
        for (int i = 0; i < extensionList.length; ++i) {
            extensions.add(extensionList[i]);
        }
        return extensions;
    }

    /**
     * Escape special characters for SQL LIKE queries with escape clause
     * @param input String to escape
     * @return Escaped string for use in SQL LIKE query with ESCAPE '|'
     */
    public static String escapeSqlLike(String input) {
        StringBuilder sb = new StringBuilder();
        // Quotes are doubled first so the result can sit inside a single-quoted SQL literal.
        // Quotes are not in the wildcard set, so the loop copies them unchanged. Example: a'b%_c
        // becomes a''b|%|_c. Input must not be null, because replace would throw
        // NullPointerException.
        input = input.replace("'", "''");
        char[] a = WILDCARD_CHARS;
        for (int i = 0; i < input.length(); ++i) {
            // Escape special LIKE characters using '|'
            for (int x = 0; x < a.length; ++x) {
                if (input.charAt(i) == a[x]) {
                    sb.append('|');
                    break;
                }
            }
            sb.append(input.charAt(i));
        }
        return sb.toString();
    }
}
