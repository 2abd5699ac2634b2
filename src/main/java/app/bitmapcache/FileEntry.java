/*
 * Plain record of a file's display name, path, MIME type and the kind of storage it sits on; the
 * constructor takes storage first.
 */
package app.bitmapcache;

public class FileEntry {

  public String name;
  public String path;
  public String mimeType;
  public StorageType storage;

  public FileEntry(StorageType storage,String name, String path, String mime) {
    this.name = name;
    this.path = path;
    this.storage=storage;
    this.mimeType=mime;
  }

  public enum StorageType {INNER_STORAGE, EXTERNAL_STORAGE,OTG_STORAGE,OTG_STORAGE_POPUP};
}
