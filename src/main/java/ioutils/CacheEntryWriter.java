package ioutils;

/**
 * Writes cache entries; WriteCallback follows a write as it goes.
 */
public final class CacheEntryWriter {

    private CacheEntryWriter() {
    }

    public interface WriteCallback {
    }
}
