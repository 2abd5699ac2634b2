/*
 * Reads the full font name from a TrueType or OpenType file by walking its table directory to the
 * name table and then through that table's name records. Each call opens the file into the file
 * field and closes it in finally, so one instance serves one call at a time. The primitive readers
 * take big-endian values from the current file position, while readUnsignedShortAt reads from the
 * in-memory name table. Any IOException, such as a missing path or a short table read, makes
 * readFamilyName return null.
 */
package app.fonts;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.test.flashtest.util.AppLog;

/*package*/class TrueTypeNameReader {
    /**
     * These are the platform IDs accepted for name records; each one selects the charset used to
     * decode its string.
     */
    public final short platformUnicode = 0;
    public final short platformMacintosh = 1;
    public final short platformIso = 2;
    public final short platformWindows = 3;

    private RandomAccessFile file = null;

    private int readUnsignedShortAt(byte[] bytes, int pos) {
        // Big-endian: the byte at pos supplies the high 8 bits.
        return (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff;
    }

    private void readFully(byte[] bytes) throws IOException {
        int count = bytes.length;
        // A single read that returns fewer bytes than requested counts as failure, which
        // readFamilyName turns into null.
        if (file.read(bytes) != count) {
            throw new IOException();
        }
    }

    private int readByte() throws IOException {
        // At end of file read() returns -1, which the mask turns into 255, so these readers do not
        // throw on a truncated header.
        return file.read() & 0xff;
    }

    private int readInt() throws IOException {
        return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    private int readUnsignedShort() throws IOException {
        return (readByte() << 8) | readByte();
    }


    public String readFamilyName(String path) {
        String result = null;
        try {
            file = new RandomAccessFile(path, "r");

            int version = readInt();

            // Only "true" and 0x00010000 sfnt versions are accepted
            if (version != 0x74727565 && version != 0x00010000) {
                return null;
            }

            /* numTables, followed by searchRange/entrySelector/rangeShift which are skipped */
            int tableCount = readUnsignedShort();
            readUnsignedShort();
            readUnsignedShort();
            readUnsignedShort();

            String fontName = "";

            for (int i = 0; i < tableCount; i++) {
                // Each directory entry is 16 bytes long, holding the tag, checksum, offset and
                // length. All four are read even for skipped tables so that the position stays
                // aligned on the next entry.
                int tag = readInt();
                readInt(); /* checksum */
                int offset = readInt();
                int length = readInt();

                // only the "name" table is read
                if (tag != 0x6e616d65) {
                    continue;
                }

                // The name table is loaded whole so that records and strings can be read by index.
                byte[] tableData = new byte[length];
                file.seek(offset);
                readFully(tableData);

                // The name table header holds the record count at byte 2 and the start of string
                // storage at byte 4. Records begin at byte 6 and are 12 bytes each.
                int records = readUnsignedShortAt(tableData, 2);
                int strings = readUnsignedShortAt(tableData, 4);

                for (int n = 0; n < records; n++) {
                    // Example: record n = 1 has recBase 12, so its platform ID is at byte 18, its
                    // encoding at 20, its name ID at 24, its length at 26 and its offset at 28.
                    int recBase = n * 12;
                    int platformId = readUnsignedShortAt(tableData,  recBase + 6);
                    int encodingID = readUnsignedShortAt(tableData,  recBase + 8);
                    int nameID = readUnsignedShortAt(tableData, recBase + 12);
                    // Records with any other name ID are skipped.
                    if (nameID != 4) {
                        continue;
                    }

                    if (!(platformId == platformUnicode ||
                            platformId == platformMacintosh ||
                            platformId == platformIso ||
                            platformId == platformWindows)) {
                        continue;
                    }

                    int nameLength = readUnsignedShortAt(tableData, recBase + 14);
                    int nameOffset = readUnsignedShortAt(tableData, recBase + 16);
                    // Example: strings 100 and nameOffset 20 give strPos 120, and the string must end
                    // within the table.
                    int strPos = strings + nameOffset;
                    if (strPos < 0 || strPos + nameLength > tableData.length) {
                        /**
                         * String exceeds bounds of table: give up on this one
                         */
                        continue;
                    }
                    // Java's UTF-16 charset decodes as big-endian when no byte-order mark is
                    // present.
                    if (platformId == platformUnicode) {
                        fontName = new String(tableData, strPos, nameLength, "UTF-16");
                    } else if (platformId == platformMacintosh) {
                        if (encodingID == 3) {
                            fontName = new String(tableData, strPos, nameLength, "EUC-KR");
                        } else {
                            // This decodes with the platform default charset.
                            fontName = new String(tableData, strPos, nameLength);
                        }
                    } else if (platformId == platformIso) {
                        fontName = new String(tableData, strPos, nameLength, "US-ASCII");
                    } else if (platformId == platformWindows) {
                        fontName = new String(tableData, strPos, nameLength, "UTF-16");
                    }
                    // fontName is overwritten by each matching record, so the last matching record
                    // in the table wins.
                    AppLog.logDebug("FontListManager", fontName);
                }
                // The loop stops at the first table that yields a non-empty name; otherwise it
                // moves on to the next directory entry.
                if (!TextUtils.isEmpty(fontName)) {
                    result = fontName;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file yields null, and the finally block still closes the
            // file.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return result;
    }
}
