package app.encode;

/**
 * Names the field a ValueWriter writes a value under.
 */
public final class FieldKey {
    public final String name;

    public FieldKey(String name) {
        this.name = name;
    }
}
