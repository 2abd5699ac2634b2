package app.errors.suppressed

import java.lang.reflect.Method
import strategy.DefaultStrategy
import strategy.Strategy
import util.SdkNameUtil

open class SuppressedExceptionAdder {

    /**
     * Attaches [exception] as a suppressed exception of [cause] through reflection. Does nothing if
     * `Throwable.addSuppressed` could not be found.
     */
    open fun addSuppressedException(cause: Throwable, exception: Throwable) {
        // The lookup runs only once, when ThrowableMethods is first accessed.
        val method = ThrowableMethods.addSuppressedMethod
        method?.invoke(cause, exception)
    }

    /** Creates a new [Strategy] instance.  */
    open fun createStrategy(): Strategy {
        return DefaultStrategy()
    }

    /** Holds the reflectively looked-up suppression methods of the Throwable class.  */
    private object ThrowableMethods {
        var addSuppressedMethod: Method? = null
        var getSuppressedMethod: Method? = null

        /**
         * Both fields stay null if Throwable exposes no matching public method.
         */
        init {
            val allMethods = Throwable::class.java.methods
            for (method in allMethods) {
                if (method.name == "addSuppressed") {
                    val args = method.parameterTypes
                    if (SdkNameUtil.singleOrNull(args) == Throwable::class.java) {
                        addSuppressedMethod = method
                        break
                    }
                }
            }
            // The first method with this name is taken without checking its parameters.
            for (method in allMethods) {
                if (method.name == "getSuppressed") {
                    getSuppressedMethod = method
                    break
                }
            }
        }
    }
}
