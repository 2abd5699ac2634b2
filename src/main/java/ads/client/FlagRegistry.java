package ads.client;

import com.google.android.gms.internal.ads.dp;

/**
 * The ad loader's feature flags. Nothing overrides them here, so each reads its default.
 */
public final class FlagRegistry {
  private static final FlagRegistry INSTANCE = new FlagRegistry();

  private FlagRegistry() {
  }

  public static FlagRegistry getInstance() {
    return INSTANCE;
  }

  public <T> T getValue(dp<T> flag) {
    return flag.a;
  }
}
