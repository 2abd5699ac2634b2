/*
 * Android input filter that lets only hexadecimal digits, in either case, into a field, with no
 * length limit. filter removes each rejected character from a copy of the incoming text and
 * reports it through onRejectedChar. It also reports rejected characters already in the field
 * before and after the edited range, without changing them.
 */
package app.inputfilter;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class HexInputFilter implements InputFilter {
	
	private boolean allowSpecial = false;
	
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
		
		for(int i = 0; i < dstart; i++) {
			char dChar = dest.charAt(i);
			if(!isAllowedChar(dChar)) {
				onRejectedChar(dChar);
			}
		}

		// position of the current char inside the filtered copy
		int keep = 0;
		SpannableStringBuilder filteredStringBuilder = null;
		for(int i = start; i < end; i++) {
            char currentChar = source.charAt(i);
            if(isAllowedChar(currentChar)) {
            	keep++;
            }
            else {
            	if(allowSpecial) 
            		keep++;
            	else {
            		if(filteredStringBuilder == null) {
            			filteredStringBuilder = new SpannableStringBuilder(source, start, end);
            			// The copy is made only at the first rejected character, and keep then
            			// equals its offset in the copy. Trace for "1g2h": g is deleted at 1, keep
            			// becomes 2 at '2', h is deleted at 2, giving "12".
            			keep = i - start;
            		}
            		filteredStringBuilder.delete(keep, keep + 1);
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
		
		// Returns null, which means accept the source unchanged, when every incoming character
		// passed.
		return filteredStringBuilder;
	}

}
