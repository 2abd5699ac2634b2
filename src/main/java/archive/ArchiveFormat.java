package archive;

/**
 * Archive format codes handed to the 7-Zip engine's list and selective-extract calls. DEFAULT is
 * the zip mode (ExtractorBase.selectionMode), which decodes entry names with a charset.
 */
public final class ArchiveFormat {
    public static final int SEVEN_ZIP = 0;
    public static final int DEFAULT = 1;
    public static final int RAR = 2;

    private ArchiveFormat() {
    }
}
