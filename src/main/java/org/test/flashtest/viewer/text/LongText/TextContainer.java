package org.test.flashtest.viewer.text.LongText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * One split file of the text viewer, read back in the layout TextFileWriter writes: entry count,
 * total length, the offsets, the lengths, then the UTF-16LE text of every line.
 */
public class TextContainer {

    /**
     * A row's text: a window on the characters of a loaded split file, reused by each list row.
     */
    public static class TextBuffer implements CharSequence {
        private char[] chars = new char[0];
        private int start;
        private int length;

        void set(char[] chars, int start, int length) {
            this.chars = chars;
            this.start = start;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(int index) {
            if (index < 0 || index >= length) {
                throw new IndexOutOfBoundsException(String.valueOf(index));
            }
            return chars[start + index];
        }

        @Override
        public CharSequence subSequence(int from, int to) {
            return new String(chars, start + from, to - from);
        }

        @Override
        public String toString() {
            return new String(chars, start, length);
        }
    }

    private final int[] offsets;
    private final int[] lengths;
    private final char[] text;

    private TextContainer(int[] offsets, int[] lengths, char[] text) {
        this.offsets = offsets;
        this.lengths = lengths;
        this.text = text;
    }

    static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public static TextContainer load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 16384));
        try {
            int count = readInt(in);
            int total = readInt(in);
            int[] offsets = new int[count];
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = readInt(in);
            }
            for (int i = 0; i < count; i++) {
                lengths[i] = readInt(in);
            }
            char[] text = new char[total];
            for (int i = 0; i < total; i++) {
                text[i] = Character.reverseBytes(in.readChar());
            }
            return new TextContainer(offsets, lengths, text);
        } finally {
            in.close();
        }
    }

    public int size() {
        return offsets.length;
    }

    public void getLine(int index, TextBuffer out) {
        out.set(text, offsets[index], lengths[index]);
    }
}
