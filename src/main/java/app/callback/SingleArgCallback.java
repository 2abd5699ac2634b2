package app.callback;

/**
 * Single argument; raw uses get an Object and cast it themselves.
 */
public interface SingleArgCallback<T> {
    void accept(T value);
}
