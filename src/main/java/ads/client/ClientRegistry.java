package ads.client;

/**
 * The ad client's shared registry; the ad loader only makes sure it exists.
 */
public final class ClientRegistry {
  private static final ClientRegistry INSTANCE = new ClientRegistry();

  private ClientRegistry() {
  }

  public static ClientRegistry getInstance() {
    return INSTANCE;
  }
}
