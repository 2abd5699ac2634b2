package zone;

/**
 * Where a file operation sends its files.
 */
public final class StorageMode {

    private StorageMode() {
    }

    public enum ModeKind {
        /** the recycle bin (.RecycleBin under the storage root) */
        RECYCLE_BIN,
        /** the PIN-protected hidden zone (.HiddenCabinet under the storage root) */
        HIDDEN_ZONE
    }
}
