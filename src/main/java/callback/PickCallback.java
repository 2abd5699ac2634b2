package callback;

/**
 * Hands a three-part pick back to its caller, e.g. the icon bitmap, its colours and its label.
 */
public abstract class PickCallback<A, B, C> {

    public abstract void run(A first, B second, C third);
}
