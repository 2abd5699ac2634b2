package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

/**
 * Same flow as ZipExtractor but without try/finally, and the charset defaults to EUC-KR.
 */
public class LegacyZipExtractor extends ExtractorBase  {
    private String archivePath;

    /** 압축 해제할 경로 */
    public String outputDir = "";
    public int reserved = 0;
    /** 취소되었는지 여부 */
    private boolean stopped = false;
    /** 해제시 사용할 password */
    public String password = "";
    /** 해제시 사용할 char set */
    public String charset = "EUC-KR";

    /** 압축 해제 시작.<br>
     * {@link #password} 에 password가 있는경우 password를 이용하여 해제한다.
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int extract() {
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        // password null or "" takes the no-password call. charset is passed unchanged.
        if(password != null && password.length() > 0)
            result = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
        else
            result = Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);

        running = false;
        return result;
    }

    // 중지 여부 설정
    public void setStopped(boolean cancel) {
        // Only stores the flag.
        stopped = cancel;
    }

    /**
     * Refused while any extractor runs. A missing path or a directory keeps the previous
     * archivePath.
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
}
