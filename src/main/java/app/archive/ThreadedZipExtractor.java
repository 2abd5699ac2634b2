package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.AppLog;

/**
 * Extraction runs on the caller's thread while run() on a second thread polls progress until
 * running is cleared.
 */
public class ThreadedZipExtractor extends ExtractorBase  implements Runnable {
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
     * 별도로 Thread를 running 하면서 경과값을 가져오도록 한다.<br>
     * {@link #password} 에 password가 있는경우 password를 이용하여 해제한다.
     * @return 2이면 이미 사용중, 나머지는 7zip의 return code 반환 */
    public int extract() {
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }

        // Started after running is set, so the poll loop's condition holds on entry. The thread
        // exits within about 2s of the reset in finally.
        new Thread(this).start();

        try {
            if(password != null && password.length() > 0)
                return Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
            else
                return Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);
        }
        finally {
            // The finally clears the shared running flag even when the native call throws, which
            // also ends the poll loop.
            running = false;
        }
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
    
    @Override
    public void run() {
        int progvalue = -1;
        // running is static, so this loop keeps polling while any other extractor has set it.
        while(running) {
            try {
                int tmp = Un7Zip.getProgressValue();
                // Only changed values are forwarded. The -1 start means the first reading is
                // forwarded unless it is itself -1.
                if(progvalue!= tmp) {
                    progvalue = tmp;
                    Un7Zip.onProgressUpdate(progvalue);
                }
                Thread.sleep(2000L);
            } catch(Exception e) {
                // Exceptions, including InterruptedException from sleep, are logged and polling
                // continues.
                AppLog.logThrowable(e);
            } catch(Error e) {
                AppLog.logThrowable(e);
            }
        }
    }

}
