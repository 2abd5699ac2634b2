/*
 * Android input filter that applies the same hexadecimal check as HexInputFilter and also enforces
 * a maximum field length. Incoming characters other than 0-9, a-f and A-F are deleted from a copy
 * of the source, and the copy is then cut to the room left in the field. If no room is left, the
 * whole edit is replaced by an empty string.
 */
package app.inputfilter;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class HexLimitFilter implements InputFilter {
	
	private boolean allowSpecial = false;
	
	private int maxLength;
	
	public HexLimitFilter(int limit) {
		maxLength = limit;
	}
	
	public boolean isAllowedChar(char inputChar) {
		//0~9
		if('0' <= inputChar && inputChar <= '9') return true;
		//a~f
		if('a' <= inputChar && inputChar <= 'f') return true;
		//A~F
		if('A' <= inputChar && inputChar <= 'F') return true;
		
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
		
		// The dend - dstart characters being replaced are excluded from the current length. With
		// maxLength 2, dest "ab" and "c" typed over "b", keep is 2 - (2 - 1) = 1.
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
						// index equals the rejected character's offset in the new copy, and later
						// deletions use the copy's shrinking positions.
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

		// A source made only of valid characters is copied here only when it is longer than the
		// room; for example, "abc" with keep 1 becomes "a".
		if(filteredStringBuilder == null && end - start > keep) {
			filteredStringBuilder = new SpannableStringBuilder(source, start, end);
		}
		if(filteredStringBuilder != null && filteredStringBuilder.length() > keep) {
			filteredStringBuilder.delete(keep, filteredStringBuilder.length());
		}

		onFilterEnd();
		
		return filteredStringBuilder;
	}

}
