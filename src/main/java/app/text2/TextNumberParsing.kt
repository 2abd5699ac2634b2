/*
 * Parses a signed Long in a radix, returning null for empty, sign-only, malformed or out-of-range
 * input instead of throwing.
 */
package app.text2

fun String.toLongOrNull(): Long? {
	return toLongOrNullRadix(radix = 10)
}

fun String.toLongOrNullRadix(radix: Int): Long? {
	checkRadix(radix = radix)

	val length = length
	if (length == 0) {
		return null
	}

	val start: Int
	val isNegative: Boolean
	val limit: Long
	val firstChar: Char = get(index = 0)
	if (firstChar.compareTo('0') < 0) {
		if (length == 1) {
			return null
		}

		start = 1
		// Only '-' may reach Long.MIN_VALUE.
		if (firstChar.code == '-'.code) {
			isNegative = true
			limit = Long.MIN_VALUE
		} else if (firstChar.code == '+'.code) {
			isNegative = false
			limit = -Long.MAX_VALUE
		} else {
			return null
		}
	} else {
		start = 0
		isNegative = false
		limit = -Long.MAX_VALUE
	}

	// The bound for the largest radix
	val limitForMaxRadix = (-Long.MAX_VALUE) / Character.MAX_RADIX
	var limitBeforeMul = limitForMaxRadix
	// The value is built negated because the negative range reaches one further, so
	// "-9223372036854775808" fits only in a negative accumulator.
	var result = 0L
	for (i: Int in start..<length) {
		val it: Char = get(i)
		val digit = digitOf(char = it, radix = radix)
		if (digit < 0) {
			return null
		}

		if (result < limitBeforeMul) {
			// The loose bound for the largest radix is swapped once for the exact limit / radix
			// before a result is rejected.
			if (limitBeforeMul == limitForMaxRadix) {
				limitBeforeMul = limit / radix
				if (result < limitBeforeMul) {
					return null
				}
			} else {
				return null
			}
		}

		result *= radix
		// Adding the digit must not pass limit; checking before the subtraction keeps it from
		// wrapping.
		if (result < (limit + digit)) {
			return null
		}

		result -= digit.toLong()
	}

	return if (isNegative) {
		result
	} else {
		-result
	}
}
