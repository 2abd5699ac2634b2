package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.AppLog;

/** 7zip 압축을 해제하기 위한 클래스 */
public class SevenZipExtractor extends ExtractorBase {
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
        // running is static in ExtractorBase, so any extractor sharing that base that is mid-task
        // makes this return 2.
        synchronized (ExtractorBase.class) {
            if(running) return 2;
            running = true;
        }
        int result = 0;
        // extractFlags is a static in ExtractorBase, so setting it affects every extractor that
        // reads it.
        if(password != null && password.length() > 0)
            result = Un7Zip.extract7ZipPasswordTask("x", "-p" + password, "-o" + outputDir, archivePath, extractFlags);
        else
            result = Un7Zip.extract7ZipTask("x", "-o" + outputDir, archivePath, extractFlags);

        running = false;
        return result;
    }

    /** 선택된 항목 압축 해제 시작.<br>
     * {@link #password} 에 password가 있는경우 password를 이용하여 해제한다.<br>
     * idxMode 가 {@link #selectionMode} 이면 charsetName 을 사용하는 zip 방식으로 해제한다.
     * @param selArr
     *            선택된 항목 목록
     * @param idxMode
     *            해제 방식
     * @param charsetName
     *            파일이름 처리시 사용할 문자셋
     * @return 2이면 이미 사용중 또는 StackOverflowError 발생, 나머지는 7zip의 return code 반환 */
    public int extractSelected(long[] selArr, int idxMode, String charsetName) {
        // A null password becomes "" so the length checks below cannot throw.
        if(password == null)
            password = "";

        // 문자셋 확인용 변환 (결과는 사용하지 않음)
        try {
            // An unknown charsetName is only logged here. The same name is still handed to
            // selArrZipExtractTask later.
            if(password.length() > 0)
                ("-p" + password).getBytes(charsetName);
            else
                "".getBytes();
        }
        catch(Exception e) {
            AppLog.logThrowable(e);
            if(password.length() > 0)
                ("-p" + password).getBytes();
            else
                "".getBytes();
        }

        // Starts at 2, so a caught StackOverflowError returns the same value as "already running".
        int result = 2;
        // The busy check comes after the charset probe, so the probe runs even when this call
        // returns 2.
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        try {
            // selectionMode is a shared static (default 1). selArr must be non-null, because its
            // length is read in both branches.
            if(idxMode == selectionMode) {
                // Without a password, "" fills the password argument so the other arguments keep
                // their positions.
                if(password != null && password.length() > 0)
                    result = Un7Zip.selArrZipExtractTask("x", "-p" + password, "-o" + outputDir, archivePath, charsetName, selArr, selArr.length);
                else
                    result = Un7Zip.selArrZipExtractTask("x", "", "-o" + outputDir, archivePath, charsetName, selArr, selArr.length);
            } else {
                if(password != null && password.length() > 0)
                    result = Un7Zip.selArrExtractTask("x", "-p" + password, "-o" + outputDir, archivePath, idxMode, selArr, selArr.length);
                else
                    result = Un7Zip.selArrExtractTask("x", "", "-o" + outputDir, archivePath, idxMode, selArr, selArr.length);
            }
        }
        catch(StackOverflowError e) {
            // Only StackOverflowError is caught. Other throwables propagate past the reset of
            // running below.
            AppLog.logThrowable(e);
        }

        running = false;
        return result;
    }

    /** 7z 파일목록을 구한다
     * @param pageNum
     *            목록 작업에 넘길 값
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int listEntries(int pageNum) {
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        // "" fills the password argument.
        int result = Un7Zip.list7ZipTask("l", "", archivePath, pageNum);
        running = false;
        return result;
    }

    /** 7z 파일목록을 구한다
     * @param pageNum
     *            목록 작업에 넘길 값
     * @param pw
     *            7z list 처리시 사용할 password
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int listEntriesWithPassword(int pageNum, String pw) {
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        // A null or empty pw is passed through unchanged in the else branch, so null can reach
        // list7ZipTask.
        if(pw != null && pw.length() > 0)
            result = Un7Zip.list7ZipTask("l", "-p" + pw, archivePath, pageNum);
        else
            result = Un7Zip.list7ZipTask("l", pw, archivePath, pageNum);
        running = false;
        return result;
    }

    /** zip 파일목록을 구한다
     * @param charsetName
     *            파일이름 처리시 사용할 문자셋 (UTF-8, EUC-KR,CP949 등등..)
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int listZipEntries(String charsetName) {
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;
        result = Un7Zip.listZipTask("l", "", archivePath, charsetName);
        running = false;
        return result;
    }

    /**
     * Refused while any extractor is running. A missing path or a directory returns false and
     * keeps the previous archivePath.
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
