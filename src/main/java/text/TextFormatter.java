package text;

/**
 * Text shown for a file in the job lists: the name after the last "/" of a path.
 */
public final class TextFormatter {

	private TextFormatter() {
	}

	public static String format(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		if (slash >= 0 && slash < path.length() - 1) {
			return path.substring(slash + 1);
		}
		return path;
	}
}
