package util

object SdkNameUtil {
    /** The only element of [array], or null when it holds none or more than one. */
    @JvmStatic
    fun <T> singleOrNull(array: Array<out T>): T? = if (array.size == 1) array[0] else null
}
