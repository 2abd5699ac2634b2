/*
 * Returns text cut to maxLength characters plus "...", or "" when maxLength is negative.
 */
package app.bitmapcache

object TextTruncator {

    fun truncate(text: String, maxLength: Int): String {
        if (maxLength < 0) {
            return ""
        }
        if (text.length <= maxLength) {
            return text
        }
        return text.substring(0, maxLength) + "..."
    }
}
