/*
 * Single-quotes a string for a shell, turning each ' into '\'' (so it's becomes 'it'\''s').
 */
package app.shell;

import java.util.regex.Matcher;

public abstract class ShellQuote extends WorkerThread {

	public static String quote(String str) {
		return "'" + str.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
	}
}
