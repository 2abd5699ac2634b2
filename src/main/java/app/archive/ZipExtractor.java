package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class ZipExtractor extends ExtractorBase {
    private String archivePath;

    /** 압축 해제할 경로 */
    public String outputDir = "";
    public int reserved = 0;
    /** 취소되었는지 여부 */
    private boolean stopped = false;
    /** 해제시 사용할 password */
    public String password = "";
    /** 해제시 사용할 char set */
    public String charset = "UTF-8";

    /** 압축 해제 시작.<br>
     * {@link #password} 에 password가 있는경우 password를 이용하여 해제한다.
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int extract() {
        if(running)
            return 2;
        running = true;
        // If the native call throws, the finally still clears running and the exception
        // propagates, so -1 is not returned in that case.
        int result = -1;
        try {
            // charset (default UTF-8) is handed to Un7Zip with the archive. LegacyZipExtractor
            // defaults it to EUC-KR instead.
            if(password != null && password.length() > 0)
                result = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
            else
                result = Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);
        }
        finally {
            running = false;
        }
        return result;
    }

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
