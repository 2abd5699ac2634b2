/*
 * Argument checks that throw IllegalArgumentException with a message; requireNonNull and
 * checkNotNull both reduce to checkArgument.
 */
package app.util2;

public abstract class Preconditions {
    public static void requireNonNull(Object value) {
        checkNotNull("Object must not be null", value);
    }

    public static void checkNotNull(String msg, Object value) {
        checkArgument(msg, value != null);
    }

    public static void checkArgument(String msg, boolean b) {
        if (!b) {
            throw new IllegalArgumentException(msg);
        }
    }
}
