package app.util.core

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair2 exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @property first First value.
 * @property second Second value.
 * @constructor Creates a new instance of Pair2.
 */
public data class Pair2<out A, out B>(
    public val first: A,
    public val second: B
) : Serializable {

    /**
     * Returns a string representation of the [Pair2] including its [first] and [second] values.
     */
    public override fun toString(): String = "($first, $second)"
}
