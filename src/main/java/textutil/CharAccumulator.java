package textutil;

/**
 * Growable character buffer that caches its String form until the next append or reset.
 */
public class CharAccumulator {
	//-----------------------------------------------------------------
	// State Variables
	//-----------------------------------------------------------------
	protected 	char[] 	chars; 	// array of characters in the current cached string
	protected 	int		length; // number of characters in the current cached string
	protected 	String 	cached; // String representation of the string held by this instance
	//-----------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------
	public CharAccumulator() {
		this(16);
	}
	//-----------------------------------------------------------------
	// append
	//-----------------------------------------------------------------
	// Adds the given character to the end of this instance and clears
	// the currently-cached String value associated with the resulting
	// character sequence (so a new one will be constructed if requested)
	// @param ch the character to be added to the end of this instance
	//-----------------------------------------------------------------
	public void append(char ch) {
		// Capacity grows before the write, so index length is always in bounds.
		ensureCapacity(length + 1);
		chars[length++] = ch;
		cached = null;
	}
	//-----------------------------------------------------------------
	// reset
	//-----------------------------------------------------------------
	// Clears the length and cached values
	//-----------------------------------------------------------------
	public void reset() {
		cached = null;
		// The array and its capacity are kept; stale characters past length are never read.
		length = 0;
	}
	//-----------------------------------------------------------------
	// ensureCapacity
	//-----------------------------------------------------------------
	// increases the capacity of the internal char array as needed
	protected void ensureCapacity(int minCapacity) {
		if (chars.length < minCapacity) {
			// Doubling keeps appends amortized constant; for example, 16 becomes 32 on the 17th
			// append. With capacity 0, doubling gives 0, so minCapacity decides.
			char[] newChars = new char[Math.max(minCapacity, chars.length * 2)];

			// Only the used prefix is copied.
			System.arraycopy(chars, 0, newChars, 0, length);

			chars = newChars;
		}
	}
	//-----------------------------------------------------------------
	// size
	//-----------------------------------------------------------------
	// Returns the length of this character sequence
	// @return the number of characters in this sequence
	//-----------------------------------------------------------------
	public int size() { return length; }
	//-----------------------------------------------------------------
	// toString
	//-----------------------------------------------------------------
/**
 * Returns the String representation of the character sequence
 * stored in this instance.
 *
 * @return the string representation for the character sequence
 * stored in this instance, or null if it is empty.
 */
	@Override
	public String toString() {
		// An empty sequence gives null, not an empty String.
		if (length <= 0)
			return null;
		else if (cached != null)
			return cached;
		else
			return cached = new String(chars, 0, length);
	}
	//-----------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------
	public CharAccumulator(int initialCapacity) {
		// A negative capacity throws NegativeArraySizeException here.
		chars = new char[initialCapacity];
	}
}
