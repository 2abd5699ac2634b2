package app.util.core

import java.io.Serializable

/** Marks a lazy value that is not computed yet. */
internal object UNINITIALIZED_VALUE

/** A lazy whose value is already there: the serialized form of [SynchronizedLazy]. */
internal class SerializedLazy<out T>(override val value: T) : Lazy<T>, Serializable {
    override fun isInitialized(): Boolean = true

    override fun toString(): String = value.toString()
}
