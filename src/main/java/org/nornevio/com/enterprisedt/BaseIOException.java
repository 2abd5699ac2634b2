package org.nornevio.com.enterprisedt;

import java.io.IOException;

/**
 * IOException that keeps its own cause for exception chaining.
 *
 */
public class BaseIOException extends IOException {
    /** save inner cause */
    private Throwable cause;

    /**
     * get inner cause
     * @return Throwable
     */
    public Throwable getInnerCause() {
        // Returns the same stored cause as getCause.
        return cause;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getCause()
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#initCause(java.lang.Throwable)
     */
    @Override
    public Throwable initCause(Throwable cause) {
        // Unlike Throwable.initCause, this may be called more than once and replaces the cause
        // each time. It returns this exception.
        this.cause = cause;
        return this;
    }
}
