package converter;

/**
 * Receives the text a subtitle read produced, on the main thread.
 */
public interface SubtitleCallback {
	void onResult(Object result);
}
