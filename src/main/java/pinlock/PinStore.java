package pinlock;

import android.content.Context;

import org.test.flashtest.ImageViewerApp;

import app.settings.AppPrefs;

/**
 * The hidden zone's PIN, kept in the app's preferences. One store: the start page, the file
 * browser and the tab host ask it whether a PIN is set, and the lock screens check and save the
 * PIN through it.
 */
public class PinStore {
	private static final String KEY_PIN = "hidden_zone_pin_code";
	private static final PinStore INSTANCE = new PinStore();

	public static PinStore getInstance() {
		return INSTANCE;
	}

	private Context context() {
		return ImageViewerApp.instance;
	}

	public boolean hasPinCode() {
		String pin = AppPrefs.getStringPrefOr(context(), KEY_PIN, "");
		return pin != null && pin.length() > 0;
	}

	/** False while no PIN is set. */
	public boolean verifyPin(String pin) {
		return hasPinCode() && AppPrefs.getStringPrefOr(context(), KEY_PIN, "").equals(pin);
	}

	public void savePin(String pin) {
		AppPrefs.putStringPref(context(), KEY_PIN, pin);
	}
}
