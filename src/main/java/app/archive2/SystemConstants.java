/*
 * Default file encoding and path separator, read once from system properties.
 */
package app.archive2;

public interface SystemConstants {

	public static final String fileEncoding = System.getProperty("file.encoding");
	public static final String fileSeparator = System.getProperty("file.separator");
}
