/*
 * lazy builds a SynchronizedLazy that locks on itself.
 */
package app.util.core

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazy(initializer)
