/*
 * Counts the lines and non-whitespace characters of a text file, stops early when a shared flag is
 * set, and writes both totals into an array the caller supplies.
 */
package org.test.flashtest.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class LineCounter {

    /**
     * result needs at least two slots: index 0 gets the line count and index 1 the character
     * count. After a read error or a stop request, the partial counts gathered so far are written.
     */
    public void countLinesAndChars(File file, AtomicBoolean stopFlag, int[] result) {
        int lineCount = 0;
        int charCount = 0;

        FileReader fileReader = null;
        LineNumberReader lineNumberReader = null;

        try {
            fileReader = new FileReader(file);
            lineNumberReader = new LineNumberReader(fileReader);

            String line;
            // The stop flag is checked after each line is read, so a set flag ends the loop before
            // that line is counted.
            while ((line = lineNumberReader.readLine()) != null && !stopFlag.get()) {
                lineCount++;

                // Counts non-whitespace characters only
                StringTokenizer tokenizer = new StringTokenizer(line);
                while (tokenizer.hasMoreElements()) {
                    charCount += tokenizer.nextToken().length();
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (lineNumberReader != null) {
                try {
                    lineNumberReader.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        result[0] = lineCount;
        result[1] = charCount;
    }
}
