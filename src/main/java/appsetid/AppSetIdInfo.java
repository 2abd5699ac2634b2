package appsetid;

/**
 * The app set ID and its scope, as the app set service returns them.
 */
public class AppSetIdInfo {
    private final String id;
    private final int scope;

    public AppSetIdInfo(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }
}
