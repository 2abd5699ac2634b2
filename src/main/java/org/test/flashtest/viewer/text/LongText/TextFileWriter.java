/*
 * Collects strings in memory and writes them out as one binary file. addText adds three things for
 * each string: its starting character offset, its character length and its UTF-16LE bytes, each to
 * its own buffer. writeToFile writes the entry count and total character count, then the three
 * buffers in order. reset empties every buffer and counter so one writer can build several files.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Fisierul scris va avea structura: Header(2int), OffsetArray(int[]), LengthArray(int[]), DataBlock
public class TextFileWriter {
    /**
     * Number of strings added since construction or the last reset; written first in the header.
     */
    int entryCount = 0;

    /**
     * Running sum of String.length() values, so it counts UTF-16 chars, not bytes; it is both the
     * header's second int and the next entry's offset.
     */
    int totalTextLength = 0;

    ByteArrayOutputStream textStream;

    ByteArrayOutputStream offsetStream;

    ByteArrayOutputStream lengthStream;

    TextFileWriter() {
        textStream = new ByteArrayOutputStream(16384);
        offsetStream = new ByteArrayOutputStream(16384);
        lengthStream = new ByteArrayOutputStream(16384);
    }

    /**
     * Little-endian: the low byte goes first, so 258 is written as 02 01 00 00.
     */
    static final void writeInt(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
        os.write((value >> 16) & 0xff);
        os.write((value >> 24) & 0xff);
    }

    void addText(String text) throws IOException {
        int length = text.length();
        // Adding "ab" and then "xyz" records offsets 0 and 2 and lengths 2 and 3. A reader finds
        // the bytes of entry i at char offset times 2, because UTF-16LE writes two bytes per char
        // and no byte-order mark.
        writeInt(offsetStream, totalTextLength);
        writeInt(lengthStream, length);
        textStream.write(text.getBytes("UTF-16LE"));
        totalTextLength += length;
        entryCount++;
    }

    void reset() {
        entryCount = totalTextLength = 0;
        textStream.reset();
        offsetStream.reset();
        lengthStream.reset();
    }

    void writeToFile(File outputFile) throws IOException {
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            writeInt(out, entryCount);
            writeInt(out, totalTextLength);
            out.write(offsetStream.toByteArray());
            out.write(lengthStream.toByteArray());
            out.write(textStream.toByteArray());
            out.flush();
        } finally {
            // Closing in finally releases the file handle even when a write throws.
            out.close();
        }
    }
}
