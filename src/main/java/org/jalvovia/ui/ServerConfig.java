package org.jalvovia.ui;

import android.content.Context;

/**
 * Where the web file server keeps its settings (a private preferences file) and the port it
 * listens on until one is set.
 */
public final class ServerConfig {
    private ServerConfig() {
    }

    /** Name of the settings file. */
    public static String getScheme() {
        return "HttpServer";
    }

    /** Mode of the settings file. */
    public static int getCounter() {
        return Context.MODE_PRIVATE;
    }

    /** Port used when none is set. */
    public static int getPort() {
        return 8080;
    }
}
