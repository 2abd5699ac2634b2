package media;

/**
 * One picture row of the media library: its album (bucket) name, file path, row id and the time it
 * was taken in milliseconds.
 */
public class ImageEntry {
    public String bucketName;
    public String path;
    public int id;
    public long dateTaken;

    public ImageEntry(String bucketName, String path, int id, long dateTaken) {
        this.bucketName = bucketName;
        this.path = path;
        this.id = id;
        this.dateTaken = dateTaken;
    }
}
