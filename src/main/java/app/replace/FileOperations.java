package app.replace;

/**
 * Every operation takes two string arguments; three of them also take a long.
 */
public interface FileOperations {

	void copy(String s, String t);

	void move(String s, String t);

	void setModified(String s, String t, long r);

	void delete(String s, String t);

	void link(String s, String t);

	void setLength(String s, String t, long r);

	void setSize(String s, String t, long r);

}
