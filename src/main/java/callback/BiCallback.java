package callback;

/**
 * Hands a two-part result back to its caller, e.g. (confirmed, useTrash) or (done, message).
 */
public abstract class BiCallback<A, B> {

    public abstract void onResult(A first, B second);
}
