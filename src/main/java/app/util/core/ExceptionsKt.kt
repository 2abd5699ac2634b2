/*
 * Registers exception as suppressed by e through SuppressedErrors, unless both are the same
 * object.
 */
package app.util.core

import app.errors.suppressed.SuppressedErrors

internal fun addSuppressedException(e: Throwable, exception: Throwable) {
    if (e !== exception) {
        SuppressedErrors.instance.addSuppressedException(e,exception)
    }
}
