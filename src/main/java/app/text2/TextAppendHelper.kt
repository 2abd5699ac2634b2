/*
 * Appends one element: the transform's result if a transform is given, else text or a char
 * directly, and anything else through toString().
 */
package app.text2

import java.io.IOException

@Throws(IOException::class)
internal fun Appendable.appendElement(element: Any?, transform: ((Any?) -> CharSequence?)?) {
	if (transform != null) {
		append(transform(element))
	} else if (element == null || element is CharSequence) {
		append(element as CharSequence?)
	} else if (element is Char) {
		append(element)
	} else {
		append(element.toString())
	}
}
