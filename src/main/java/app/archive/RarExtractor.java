package app.archive;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

import java.io.File;

/**
 * Does not extend ExtractorBase. Its own static running means a RAR task neither blocks nor is
 * blocked by 7z/zip extractors.
 */
public class RarExtractor {
    private String archivePath;

    /** 압축 해제할 경로 */
    public String outputDir = "";
    /** 해제 할때 rar mode */
    public int extractMode = 0;
    /** 해제 동작 실행중 여부 */
    protected static boolean running;
    /** 취소되었는지 여부 */
    private boolean cancelled = false;
    /** 해제시 사용할 password */
    public String password = "";

    /** 압축 해제 시작.<br>
     * @return 2= 이미 실행중, 22는 20으로, 24는 21로, 10과 12는 0으로 바꾸어 반환한다. */
    public int extract() {
        synchronized (RarExtractor.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        // password is passed as-is, including "" or null.
        result = UnRar.extractRarTask(outputDir, archivePath, password, extractMode);
        // Remaps 22→20, 24→21, 10 and 12→0; other codes pass through. extractSelected and list use
        // the same mapping and must stay in sync.
        if(result == UnRar.ERAR_MISSING_PASSWORD)
            result = Un7Zip.RESULT_KNOPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_PASSWORD)
            result = Un7Zip.RESULT_KINVALIDPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_DATA || result == UnRar.ERAR_END_ARCHIVE)
            result = Un7Zip.RESULT_KSUCCESS;

        running = false;
        return result;
    }

    /** 선택된 항목 압축 해제 시작.<br>
     * @param selArr
     *            선택된 항목 목록
     * @return 2= 이미 실행중, 22는 20으로, 24는 21로, 10과 12는 0으로 바꾸어 반환한다. */
    public int extractSelected(long[] selArr) {
        synchronized (RarExtractor.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        // selArr must be non-null. Its length is passed next to it.
        result = UnRar.selArrExtractTask(outputDir, archivePath, password, selArr, selArr.length);
        if(result == UnRar.ERAR_MISSING_PASSWORD)
            result = Un7Zip.RESULT_KNOPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_PASSWORD)
            result = Un7Zip.RESULT_KINVALIDPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_DATA || result == UnRar.ERAR_END_ARCHIVE)
            result = Un7Zip.RESULT_KSUCCESS;
        running = false;
        return result;
    }

    /** rar 파일목록을 구한다<br>
     * @return 2= 이미 실행중, 22는 20으로, 24는 21로, 10과 12는 0으로 바꾸어 반환한다. */
    public int list() {
        synchronized (RarExtractor.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = UnRar.listRarTask(archivePath, password);
        if(result == UnRar.ERAR_MISSING_PASSWORD)
            result = Un7Zip.RESULT_KNOPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_PASSWORD)
            result = Un7Zip.RESULT_KINVALIDPASSWORD_ERROR;
        else if(result == UnRar.ERAR_BAD_DATA || result == UnRar.ERAR_END_ARCHIVE)
            result = Un7Zip.RESULT_KSUCCESS;
        running = false;
        return result;
    }

    /**
     * Refused while a RAR task runs. A missing path or a directory keeps the previous path.
     */
    public boolean setArchive(File file) {
        if(running)
            return false;

        boolean ret = false;
        if(file.exists() && file.isFile()) {
            archivePath = file.getAbsolutePath();
            ret = true;
        }
        return ret;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

}
