package app.text2

fun String.replaceIndent(newIndent: String): String {
	val lines = lines()

	// Blank lines do not count toward the common indent; with no non-blank line it is 0.
	val minIndent = lines
		.filter { line: String -> !line.isBlank() }
		.map { line: String -> line.indexOfFirstNonWhitespace() }
		.minOrNull() ?: 0

	val lineSize = lines.size
	// Capacity estimate: original length plus one new indent per line.
	val indent = length + newIndent.length * lineSize
	val indentFunction = getIndentFunction(newIndent)
	val lastIndex = lines.lastIndex
	return lines.mapIndexedNotNull { index: Int, value: String ->
		if (index != 0 && index != lastIndex || !value.isBlank()) {
			indentFunction(value.drop(minIndent))
		} else {
			null
		}
	}.joinTo(StringBuilder(indent), separator = "\n").toString()
}

fun String.trimIndent(): String = replaceIndent("")

// An empty indent leaves lines unchanged; otherwise it is prepended to each line.
private fun getIndentFunction(indent: String): (String) -> String = if (indent.isEmpty()) {
	{ line: String -> line }
} else {
	{ line: String -> indent + line }
}

// Index of the first non-whitespace character, or the length if the line is all whitespace.
private fun String.indexOfFirstNonWhitespace(): Int {
	val indices = indices
	for (index in indices) {
		if (!get(index).isWhitespace()) {
			return index
		}
	}

	return length
}
