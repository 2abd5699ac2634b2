package app.errors.suppressed

/** Holds the [SuppressedExceptionAdder] for this platform. */
internal object SuppressedErrors {
    @JvmField
    val instance: SuppressedExceptionAdder = compat.suppress.SuppressedExceptionAdder()
}
