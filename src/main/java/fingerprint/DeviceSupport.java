package fingerprint;

import android.content.Context;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can unlock with a fingerprint: a sensor and at least one enrolled finger.
 */
public class DeviceSupport {
	public static boolean isSupported(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
		return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
	}
}
