/*
 * Callback that receives two untyped Object values and returns nothing.
 */
package app.callback;

public interface DualArgCallback {
    void accept(Object first, Object second);
}
