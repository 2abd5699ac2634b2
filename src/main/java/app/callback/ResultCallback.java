/*
 * Callback that receives one untyped result as an Object and returns nothing.
 */
package app.callback;

public interface ResultCallback {
    void accept(Object result);
}
