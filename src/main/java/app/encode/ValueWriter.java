/*
 * Declares a writer that puts typed values under a FieldKey; each method returns a ValueWriter, so
 * calls can be chained, and may throw IOException.
 */
package app.encode;

import java.io.IOException;

public interface ValueWriter {
    public ValueWriter writeObject(FieldKey field, Object value) throws IOException;

    public ValueWriter writeBoolean(FieldKey field, boolean value) throws IOException;

    public ValueWriter writeDouble(FieldKey field, double value) throws IOException;

    public ValueWriter writeLong(FieldKey field, long value) throws IOException;

    public ValueWriter writeInt(FieldKey field, int value) throws IOException;
}
