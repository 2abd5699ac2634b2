package browser;

import android.net.Uri;

/**
 * Turns what was typed in the address bar into a URL a WebView loads.
 */
public class ListDialogHelper {

    /**
     * A URL with a scheme stays as it is, an absolute path becomes a file: URL and anything else
     * is taken as a web address.
     */
    public static String toLoadableUrl(String typed) {
        String text = typed.trim();
        if (text.startsWith("/")) {
            return Uri.fromFile(new java.io.File(text)).toString();
        }
        if (text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")
                && !text.matches("^[^:/]+:[0-9]{1,5}([/?#].*)?$")) {
            return text;
        }
        return "http://" + text;
    }
}
