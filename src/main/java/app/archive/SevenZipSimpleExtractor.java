package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

/** 7zip 압축을 해제하기 위한 클래스 */
public class SevenZipSimpleExtractor extends ExtractorBase {
    private String archivePath;

    /** 압축 해제할 경로 */
    public String outputDir = "";
    public int reserved = 0;
    /** 취소되었는지 여부 */
    private boolean cancelled = false;
    /** 해제시 사용할 password */
    public String password = "";

    /** 압축 해제 시작.<br>
     * {@link #password} 에 password가 있는경우 password를 이용하여 해제한다.
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int extract() {
        // Shares the static running flag with every ExtractorBase subclass.
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        // The last argument is busyCode (static, default 2), where SevenZipExtractor passes
        // extractFlags. Changing busyCode changes this call.
        if(password != null && password.length() > 0)
            result = Un7Zip.extract7ZipPasswordTask("x", "-p" + password, "-o" + outputDir, archivePath, busyCode);
        else
            result = Un7Zip.extract7ZipTask("x", "-o" + outputDir, archivePath, busyCode);

        running = false;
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
