package callback;

import java.util.HashMap;

/**
 * Hands a dialog's or a task's result back to its caller through {@link #run(Object)}.
 * Extras carry what the job learned on the way (e.g. "OPEN_BUTTON", "STARTED_LOLLIPOP_GRANT_ACT").
 */
public abstract class ResultCallback<T> {

    private final HashMap<String, Object> extras = new HashMap<String, Object>();

    public abstract void run(T result);

    public void putExtra(String key, Object value) {
        synchronized (extras) {
            extras.put(key, value);
        }
    }

    public Object getExtra(String key) {
        synchronized (extras) {
            return extras.get(key);
        }
    }

    public void removeExtras() {
        synchronized (extras) {
            extras.clear();
        }
    }
}
