/*
 * Builds a 7z archive through Un7Zip. create turns its arguments into 7-Zip style switches, joins
 * the names of existing files with '|', and calls the native add task, guarded by the running flag
 * shared with every ExtractorBase subclass. The archive goes to whatever path setArchivePath last
 * stored.
 */
package app.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;
import java.util.ArrayList;

public class SevenZipArchiver extends ExtractorBase {
    private String archivePath = "";
    private String baseDir = "";
    
    private String compressionLevel = "-mx="+3;
    private String archiveFormat = "-t7z"; // 7z archive

    public int create(int level, String password, long volumeSize, ArrayList<String> filenames) {
        if(running)
            return 2;

        compressionLevel = "-mx="+level;
        password = (password.length()>0) ? "-p" + password : password;
        String volumeSizeStr="";
        // Sizes under 1 MiB are given in KiB and others in MiB, both truncated: 524288 gives
        // "-v512k" and 1572864 gives "-v1m". Zero or less adds no volume switch.
        if(volumeSize>0) {
            if(volumeSize<1048576) // 1mb
                volumeSizeStr = "-v"+(volumeSize/1024)+"k";
            else
                volumeSizeStr = "-v"+(volumeSize/1048576)+"m";
        }
        // The unlocked check above only returns early; this locked re-check is what claims the
        // flag.
        synchronized (ExtractorBase.class) {
            if(running)
                return 2;
            running = true;
        }
        int result = 0;

        File f = new File(filenames.get(0));
        baseDir = f.getParentFile().getAbsolutePath();
        // 존재하는 파일 이름들을 '|' 로 연결
        String names = "";
        for(int k=0; k < filenames.size(); k++) {
            f = new File(filenames.get(k));
            if(f.exists()) {
                // The separator goes only between existing names. With [a, b, c] where c is
                // missing, names becomes "a|b".
                if(names.length()>0)
                    names+= "|";
                names+=f.getName();
            }
        }
        result = Un7Zip.archive7ZipPassword2("a", archiveFormat, compressionLevel, password, volumeSizeStr, archivePath,names,baseDir);

        running = false;
        return result;
    }

    public boolean setArchivePath(String path) {
        if(running)
            return false;

        archivePath = path;
        // Returns true only when no regular file exists at the path yet; the path is stored either
        // way.
        boolean ret = true;
        File file = new File(archivePath);
        if(file.exists() && file.isFile()) {
            ret = false;
        }
        return ret;
    }

}
