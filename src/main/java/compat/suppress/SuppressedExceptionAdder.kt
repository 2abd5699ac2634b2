/*
 * Attaches a suppressed exception to a cause. It uses Throwable.addSuppressed when the runtime SDK
 * level is 19 or higher, or when the level is unknown, and otherwise hands off to the superclass.
 * The SDK level is read once, when SdkIntHolder is first accessed.
 */
package compat.suppress

open class SuppressedExceptionAdder : app.errors.suppressed.SuppressedExceptionAdder() {
    private fun isSdkAtLeast(sdkInt: Int): Boolean {
        val currentSdk = SdkIntHolder.sdkInt
        // A null level, such as when the reflection fails, is treated as new enough, so
        // addSuppressed is used.
        return currentSdk == null || currentSdk >= sdkInt
    }

    override fun addSuppressedException(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressedException(cause, exception)
        }
    }

    // Reads Build.VERSION.SDK_INT by reflection; null when it is unavailable or not positive.
    private object SdkIntHolder {
        val sdkInt: Int? = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            val sdkIntField = versionClass.getField("SDK_INT")
            val value = sdkIntField.get(null)
            value as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
