package app.text2

/**
 * The part after the last [delimiter], or [missingDelimiterValue] when the string holds none.
 */
fun String.substringAfterLast(delimiter: Char, missingDelimiterValue: String = this): String {
	val index = lastIndexOf(delimiter)
	return if (index == -1) missingDelimiterValue else substring(index + 1, length)
}
