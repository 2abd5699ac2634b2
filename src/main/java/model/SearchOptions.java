package model;

/**
 * The settings one SD-card cleaner search runs with, read from the cleaner's preferences.
 */
public class SearchOptions {
	/** Most results to list. */
	public int count;
	/** Smallest file size that counts, in bytes. */
	public long minSize;
	/** Share of the progress range the search reports, in percent. */
	public float ratio;
	public boolean protectHidden;
	public boolean protectNoMedia;
	/** Duplicate search: leave out zero-byte files, whose contents are all alike. */
	public boolean checkContent;
}
