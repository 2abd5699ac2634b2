/*
 * Wraps a File so the caller can fix its reported name and directory flag instead of reading them
 * from disk, while the path stays the wrapped file's absolute path.
 */
package recyclebin;

import java.io.File;

public class NamedFile extends File {
    private File file;
    private final String name;
    private final Boolean directory;

    public NamedFile(File file, String name, Boolean isDirectory) {
        super(file.getAbsolutePath());
        this.file = file;
        this.name = name;
        // A null flag falls back to a single disk check made here; isFile is always its negation.
        this.directory = isDirectory == null ? super.isDirectory() : isDirectory;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        if (name != null) {
            return name;
        }
        return super.getName();
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
}
