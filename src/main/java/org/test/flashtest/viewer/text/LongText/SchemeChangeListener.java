package org.test.flashtest.viewer.text.LongText;

/**
 * An interface for scheme update listener.
 */
public interface SchemeChangeListener {
	
	/**
	 * callback when scheme is changed.
	 * 
	 * @param buffer the updated text buffer
	 * @param schemeId the updated scheme id
	 */
	void onSchemeChanged(TextContainer.TextBuffer buffer, int schemeId);

}
