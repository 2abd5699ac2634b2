package fingerprint;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and tells the callback how it went.
 */
public class FingerprintHelper {
	public interface AuthCallback {
		void onAuthenticationMessage(String message);

		void onAuthenticationSucceeded();

		void onAuthenticationFailed();
	}

	private final Context context;
	private final AuthCallback callback;
	private CancellationSignal cancellationSignal;

	public FingerprintHelper(Context context, AuthCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void authenticate(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {
		cancel();
		cancellationSignal = new CancellationSignal();
		manager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				callback.onAuthenticationMessage(errString == null ? "" : errString.toString());
			}

			@Override
			public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
				callback.onAuthenticationMessage(helpString == null ? "" : helpString.toString());
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
				callback.onAuthenticationSucceeded();
			}

			@Override
			public void onAuthenticationFailed() {
				callback.onAuthenticationFailed();
			}
		}, null);
	}

	/**
	 * Stops a running authentication, so the sensor stops listening for this screen.
	 */
	public void cancel() {
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
		}
	}
}
