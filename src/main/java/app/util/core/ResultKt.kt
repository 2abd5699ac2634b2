package app.util.core

/**
 * Creates a [Result.Failure] holding [exception].
 */
@PublishedApi
internal fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

/**
 * Throws the wrapped exception if [value] is a [Result.Failure].
 */
@PublishedApi
internal fun throwOnFailure(value: Any?) {
    // A success value passes through untouched; only a Failure is unwrapped and thrown.
    if (value is Result.Failure) throw value.exception
}
