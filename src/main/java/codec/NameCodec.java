package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a file's name into the name its entry carries in the hidden zone, and back: the UTF-8
 * bytes in URL-safe Base64 without padding, so the stored name holds no path separators and
 * doesn't show the original one.
 */
public class NameCodec {
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private static final NameCodec INSTANCE = new NameCodec();

	public static NameCodec getInstance() {
		return INSTANCE;
	}

	public String encode(String name) {
		return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), FLAGS);
	}

	/**
	 * @throws IllegalArgumentException when the text isn't such a name
	 */
	public String decode(String encoded) {
		return new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
	}
}
