package status;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the Wi-Fi transfer server's screen what the service is doing: each state (0 changed, 2
 * started, 4 stopped) goes as a message to the registered handlers.
 */
public final class ServiceStateLog {
    private static final List<Handler> handlers = new ArrayList<>();

    private ServiceStateLog() {
    }

    public static synchronized void register(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregister(Handler handler) {
        handlers.remove(handler);
    }

    public static synchronized void setState(int state) {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(state);
        }
    }
}
