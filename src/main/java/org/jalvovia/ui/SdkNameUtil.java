package org.jalvovia.ui;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens that show the web file server's state that it changed (started, stopped):
 * reset() sends an empty message to each registered handler.
 */
public final class SdkNameUtil {
    private static final List<Handler> clients = new ArrayList<>();

    private SdkNameUtil() {
    }

    public static synchronized void register(Handler handler) {
        if (!clients.contains(handler)) {
            clients.add(handler);
        }
    }

    public static synchronized void unregister(Handler handler) {
        clients.remove(handler);
    }

    public static synchronized void reset() {
        for (Handler handler : clients) {
            handler.sendEmptyMessage(0);
        }
    }
}
