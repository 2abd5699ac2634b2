package app.util.core

import java.io.Serializable

/**
 * Holds either a successful value or a [Failure] wrapping the exception of a failed operation.
 */
public inline class Result internal constructor(
    internal val value: Any?
) : Serializable {
    // discovery

    /**
     * Returns `true` if this instance represents successful outcome.
     * In this case [isFailure] returns `false`.
     */
    public val isSuccess: Boolean get() = value !is Failure

    /**
     * Returns `true` if this instance represents failed outcome.
     * In this case [isSuccess] returns `false`.
     */
    public val isFailure: Boolean get() = value is Failure

    // value & exception retrieval

    /**
     * Returns the encapsulated exception if this instance represents [failure][isFailure] or `null`
     * if it is [success][isSuccess].
     */
    public fun exceptionOrNull(): Throwable? = when (value) {
        is Failure -> value.exception
        else -> null
    }

    /**
     * The empty companion lets extensions be declared on Result.Companion and called as
     * Result.name().
     */
    companion object {}

    /**
     * Holds failure.
     */
    class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        /**
         * A Failure's equality and hash come from its exception, so two Results holding the same
         * exception compare equal.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        /**
         * Prints as Failure(...) so a failed Result is told apart from a success value.
         */
        override fun toString(): String = "Failure($exception)"
    }
}
