package app.archive;

public abstract class ExtractorBase {
    /** 압축 작업 실행중 여부 (모든 인스턴스가 공유) */
    protected static boolean running;
    /**
     * All three values are static, so every extractor instance sees a change at once.
     */
    public static int selectionMode = 1;
    public static int extractFlags;
    public static int busyCode = 2;
}
