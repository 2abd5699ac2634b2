/*
 * Mutable wrapper for one int, kept in a public field.
 */
package app.paint2;

public class ValueHolder {
    public int value;
    public ValueHolder(int value) {
        this.value = value;
    }
}
