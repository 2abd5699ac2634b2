package textutil;

/**
 * The array may be longer than the text; only the first textLength characters are valid, and older
 * characters may remain beyond them.
 */
public abstract class TextScanner {
	//-----------------------------------------------------------------
	// State Variables
	//-----------------------------------------------------------------
	protected 	char[] 	text 		= new char[0];
	protected 	int 	position; // current read position in the text (0-based)
	protected 	int		textLength;
	//-----------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------
	protected TextScanner() {}
	//-----------------------------------------------------------------
	// setText
	//-----------------------------------------------------------------
/**
 * Sets the text to be parsed by this instance.
 * @param text
 * the String of characters to be parsed.
 */
	public void setText(String text) {
		// A null text is ignored: the old text, position and state stay, and neither hook runs.
		if (text != null) {
			ensureTextCapacity(text.length());

			// textLength is assigned inside the argument list, so it is set before the copy runs.
			text.getChars(0, textLength = text.length(), this.text, 0);

			// Reset runs before update so subclasses see the new text with fresh state; setText
			// itself never moves position.
			onTextReset();
			onTextUpdated();
		}
	}
	//-----------------------------------------------------------------
	// ensureTextCapacity
	//-----------------------------------------------------------------
	// A helper method for ensuring that the character array used to
	// hold the text has enough storage capacity.
	// @param neededCapacity the necessary capacity for the current text
	//-----------------------------------------------------------------
	protected void ensureTextCapacity(int neededCapacity) {
		// A new array is allocated without copying, which works because setText overwrites it at
		// once. For example, capacity 8 with 10 needed gives 16.
		if (text.length < neededCapacity)
			text = new char[Math.max(neededCapacity, text.length * 2)];
	}
	//-----------------------------------------------------------------
	// AbstractMethod onTextUpdated
	//-----------------------------------------------------------------
/**
 * This method is called each time the text has been updated (due to
 * {@link #setText setText(String)}) to provide subclasses with an
 * opportunity to act on the new value in subclass-specific ways.
 * <p>A subclass might use this method to initialize itself, read
 * the first few characters, etc.
 */
	protected abstract void onTextUpdated();
	//-----------------------------------------------------------------
	// AbstractMethod onTextReset
	//-----------------------------------------------------------------
/**
 * This method is called each time the text has been updated (due to
 * {@link #setText setText(String)}) to provide subclasses with an
 * opportunity to reset the state of any of their state variables that
 * need to be updated for the new text to be parsed.
 * <p>A subclass might use this method to reset the position, line,
 * or column values, for example.
 */
	protected abstract void onTextReset();
	//-----------------------------------------------------------------
	// matchToken
	//-----------------------------------------------------------------
/**
 * Reads the next characters and returns <b>true</b> if they match the
 * given token, otherwise <b>false</b>. ASCII letters are compared
 * case-insensitively.
 * @param token
 * the characters to be read and compared to the input text
 * @return
 * <b>true</b> if the next characters match the token,
 * <b>false</b> if any single character doesn't match the token.
 */
	protected boolean matchToken(String token) {
		int tokenLength = token.length();

		// When there is too little text or a character mismatches, position stays put; an empty
		// token matches and leaves position unchanged.
		if (position + tokenLength > textLength)
			return false; // the expression can't fit in the remaining text!

		for (int i = 0; i < tokenLength; ++i) {
			char s = token.charAt(i);
			char t = text[position + i];

			// Case folding covers only ASCII A to Z; other letters must match exactly.
			if (normalizeChar(s) != normalizeChar(t))
				return false;
		}
		// all characters matched: advance past the token
		position += tokenLength;
		return true;
	}
	//-----------------------------------------------------------------
	// isDigit
	//-----------------------------------------------------------------
/* returns true if the given character is an ASCII decimal digit ('0'..'9') */
	protected boolean isDigit(char ch) { return '0' <= ch && ch <= '9'; }
	//-----------------------------------------------------------------
	// isWhitespace
	//-----------------------------------------------------------------
	// returns true if the given char is a space, tab, carrage return,
	// or line feed, otherwise returns false
	// @param ch the character to be tested
	// @return <b>true</b> if the character is a valid whitespace char
	//-----------------------------------------------------------------
	protected boolean isWhitespace(char ch) {
		// Form feed and other Unicode spaces count as non-whitespace.
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}
	//-----------------------------------------------------------------
	// normalizeChar
	//-----------------------------------------------------------------
	// Converts uppercase ASCII letters to lowercase so that both
	// versions of the same letter compare as equal.
	// @param ch the character to be normalized
	// @return the normalized character
	//-----------------------------------------------------------------
	protected char normalizeChar(char ch) {
		// Adding 32 maps 'A' (65) to 'a' (97); the two ASCII cases sit 32 apart.
		if (/* is uppercase ASCII? */ 'A' <= ch && ch <= 'Z')
			return (char) (/* convert to lowercase ASCII */ ch + 32);
		else
			return ch;
	}
}
