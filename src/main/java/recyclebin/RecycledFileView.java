/*
 * Wraps a stored bin file so it shows a decoded display name and a given modification time, while
 * keeping the stored path for disk access. Listing a directory wraps each child the same way and
 * passes the parent's time down. Each child is decoded from either a timestamped name or a
 * dot-prefixed one, so the whole tree reads with decoded names.
 */
package recyclebin;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import codec.NameCodec;
import org.test.flashtest.util.AppLog;

public class RecycledFileView extends File {
    private File original;
    private final String displayName;
    private final long modifiedTime;

    public RecycledFileView(File file, String displayName, long time) {
        super(file.getAbsolutePath());
        this.original = file;
        this.displayName = displayName;
        this.modifiedTime = time;
    }

    public File getOriginal() {
        return original;
    }

    public String getOriginalName() {
        if (original != null)
            return original.getName();

        return "";
    }

    @Override
    public String getName() {
        if (displayName != null) {
            return displayName;
        }
        return super.getName();
    }

    /**
     * -1 means no time was given, so the stored file's own time is used.
     */
    @Override
    public long lastModified() {
        if (modifiedTime == -1)
            return original.lastModified();
        return modifiedTime;
    }

    @Override
    public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        // Lists the stored path with no filter, because the filter must be applied to the wrapped
        // children rather than the raw entries.
        File[] files = super.listFiles();
        if (files == null) {
            return null;
        }

        int cnt = files.length;
        for (int i = 0; i < files.length; i++) {
            try {
                File f = null;
                Pattern p = Pattern.compile("\\.([0-9]+)-(.+)");
                Matcher m = p.matcher(files[i].getName());
                // A timestamped name ".<digits>-<encoded>" decodes the part after the dash. Any
                // other name has its first character dropped, so ".abc" decodes "abc".
                if (m.find()) {
                    f = new RecycledFileView(files[i], NameCodec.getInstance().decode(m.group(2)), modifiedTime);
                } else {
                    f = new RecycledFileView(files[i], NameCodec.getInstance().decode(files[i].getName().substring(1)), modifiedTime);
                }

                files[i] = f;

                if (null != filter) {
                    if (false == filter.accept(f)) {
                        files[i] = null;
                        cnt--;
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);

                files[i] = null;
                cnt--;
            }

        }

        // Dropped children are left as nulls and then packed into a shorter array, so the returned
        // array holds no nulls.
        if (cnt == files.length) {
            return files;
        } else {
            File[] filterFiles = new File[cnt];
            int j = 0;
            for (int i = 0; i < files.length; i++)
                if (files[i] != null) {
                    filterFiles[j] = files[i];
                    j++;
                }
            return filterFiles;
        }
    }

}
