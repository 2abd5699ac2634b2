package comicview;

import java.io.File;

import app.comic.zip.PageSource;

/**
 * The comic viewer as its pages and thumbnails see it: the book opened and the source of its
 * pages.
 */
public interface ComicViewerContainer {

    File getRootFile();

    PageSource getPageSource();
}
