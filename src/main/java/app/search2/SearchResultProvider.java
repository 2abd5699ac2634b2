/*
 * Gives callers one accessor for a search task's collected results as a raw ArrayList.
 */
package app.search2;

import java.util.ArrayList;

public interface SearchResultProvider {
	public ArrayList getResults();
}
