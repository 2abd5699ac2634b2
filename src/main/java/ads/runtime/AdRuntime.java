package ads.runtime;

import com.google.android.gms.ads.internal.util.e;

/**
 * Access to the ad runtime's utilities.
 */
public final class AdRuntime {
  private static final e UTILITIES = new e();

  private AdRuntime() {
  }

  public static e getUtilities() {
    return UTILITIES;
  }
}
