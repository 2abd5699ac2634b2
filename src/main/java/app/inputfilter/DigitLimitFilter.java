/*
 * Android input filter that accepts only the digits 0 to 9 and caps the field at a fixed number of
 * characters. filter works out how much room the edit still has, drops rejected characters from a
 * copy of the incoming text, and then trims that copy to the room. The onFilterStart,
 * onRejectedChar and onFilterEnd methods are empty; they are called around and during this work
 * and can be overridden.
 */
package app.inputfilter;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class DigitLimitFilter implements InputFilter {
	
	private boolean allowSpecial = false;
	
	private int maxLength;
	
	public DigitLimitFilter(int limit) {
		maxLength = limit;
	}
	
	public boolean isAllowedChar(char inputChar) {
		//0~9
		if('0' <= inputChar && inputChar <= '9') return true;
		
		//SPECIAL VALUES
		String SPECIAL_VALUES = "";
		if(SPECIAL_VALUES.indexOf(inputChar) != -1) return true;
		
		return false;
	}
	
	public void onRejectedChar(char c) {
		
	}
	
	public void onFilterStart() {
		
	}
	
	public void onFilterEnd() {
		
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		onFilterStart();
		
		// Room left once the replaced range is removed. For example, maxLength 4, dest "12" and an
		// insertion at the end give keep 2. Source "a345" then becomes "345" after the letter is
		// deleted, and "34" after trimming.
		int keep = maxLength - (dest.length() - (dend - dstart));
		if(keep <= 0) {
			return "";
		}
		
		for(int i = 0; i < dstart; i++) {
			char dChar = dest.charAt(i);
			if(!isAllowedChar(dChar)) {
				onRejectedChar(dChar);
			}
		}
		
		// position of the current char inside the filtered copy
		int index = 0;
		SpannableStringBuilder filteredStringBuilder = null;
		for(int i = start; i < end; i++) {
            char currentChar = source.charAt(i);
            if(isAllowedChar(currentChar)) {
            	index++;
            }
            else {
            	if(allowSpecial) 
            		index++;
            	else {
					if (filteredStringBuilder == null) {
						filteredStringBuilder = new SpannableStringBuilder(source, start, end);
						// The copy is made at the first rejected character; index then equals that
						// character's offset in the copy, so it is deleted in place.
						index = i - start;
					}
            		filteredStringBuilder.delete(index, index + 1);
            	}
            	onRejectedChar(currentChar);
            }
        }
		
		for(int i = dend; i < dest.length(); i++) {
			char dChar = dest.charAt(i);
			if(!isAllowedChar(dChar)) {
				onRejectedChar(dChar);
			}
		}

		onFilterEnd();
		
		if(filteredStringBuilder == null && end - start > keep) {
			filteredStringBuilder = new SpannableStringBuilder(source, start, end);
		}
		if(filteredStringBuilder != null && filteredStringBuilder.length() > keep) {
			filteredStringBuilder.delete(keep, filteredStringBuilder.length());
		}
		
		// null tells Android to keep the source text unchanged; this happens only when nothing was
		// rejected and the text fits.
		return filteredStringBuilder;
	}

}
