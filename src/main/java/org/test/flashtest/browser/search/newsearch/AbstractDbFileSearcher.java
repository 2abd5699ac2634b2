/*
 * Declares an abstract subclass of MediaStoreSearch that adds no members of its own.
 */
package org.test.flashtest.browser.search.newsearch;

public abstract class AbstractDbFileSearcher extends MediaStoreSearch {
}
