/*
 * Describes one directory entry by name, attribute bit flags and size, and answers whether it is a
 * folder or a file by masking those flags.
 */
package app.ftp.command;

public class FtpEntry {

    private String name = "";
    private int attributes = 0;
    private long size = 0;

    public FtpEntry(String name, int attributes, long size) {
        this.name = name;
        this.attributes = attributes;
        this.size = size;
    }

    /**
     * Leaves size at its default of 0.
     */
    public FtpEntry(String name, int attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    /**
     * Bit 4 marks a folder and bit 2 a file. For example, attributes 6 is both.
     */
    public boolean isFolder() {
        return (attributes & 4) != 0;
    }

    /**
     * Tests the value-2 flag separately from the value-4 folder flag, so both methods can return
     * true for the same entry.
     */
    public boolean isFile() {
        return (attributes & 2) != 0;
    }

    public long getSize() {
        return size;
    }

}
