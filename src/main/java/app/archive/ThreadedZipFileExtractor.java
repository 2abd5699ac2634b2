/*
 * Extracts a zip archive through Un7Zip on the calling thread while a second thread, running this
 * object's run method, polls progress every two seconds and forwards changes. extract claims the
 * running flag shared by all ExtractorBase subclasses, then starts the poller, and its finally
 * block clears the flag, which ends the poller's loop. Extraction reads archivePath from
 * setArchivePath; archiveFile is only stored and returned.
 */
package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.AppLog;

public class ThreadedZipFileExtractor extends ExtractorBase  implements Runnable{
    private String archivePath;
    private File archiveFile;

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

        // The poller starts after the flag is set; started earlier, its loop could see false and
        // exit at once.
        new Thread(this).start();

        try {
            if(password != null && password.length() > 0)
                return Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
            else
                return Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);
        }
        finally {
            running = false;
        }
    }

    public boolean setArchivePath(String path) {
        if(running)
            return false;

        // The path is stored even when the file is missing and false is returned.
        archivePath = path;
        boolean ret = false;
        File file = new File(archivePath);
        if(file.exists() && file.isFile()) {
            ret = true;
        }
        return ret;
    }

    public File getArchiveFile() {
        return archiveFile;
    }

    public void setArchiveFile(File file) {
        archiveFile = file;
    }

    @Override
    public void run() {
        // Starting at -1 makes the first reading, such as 0, differ and be forwarded.
        int progvalue = -1;
        while(running) {
            try {
                int tmp = Un7Zip.getProgressValue();
                if(progvalue!= tmp) {
                    progvalue = tmp;
                    Un7Zip.onProgressUpdate(progvalue);
                }
                Thread.sleep(2000L);
            } catch(Exception e) {
                AppLog.logThrowable(e);
            } catch(Error e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
