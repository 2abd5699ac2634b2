package app.callback;

/**
 * Single untyped argument; implementations must cast it themselves.
 */
public interface SingleArgCallback {
    void accept(Object obj);
}
