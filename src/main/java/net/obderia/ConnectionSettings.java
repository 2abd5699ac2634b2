/*
 * Holds the settings a network connection is opened with: charset, ports, timeouts, buffer and
 * chunk sizes, proxy details, user agent, flags, and the cookie store, headers and parameters sent
 * with requests. Defaults come from the instance initializer. Only a few fields have setters, and
 * the rest keep those defaults. Every accessor except the chunkSize pair locks on the instance,
 * and clone() gives a copy whose plain values can be changed separately.
 */
package net.obderia;

import app.replace.CookieJar;
import app.replace.Defaults;
import app.replace.HeaderList;
import app.replace.HostResolver;
import app.replace.ParamList;
import app.replace.ProtocolKind;

import java.util.Locale;

/**
 * コネクション接続設定
 */
public class ConnectionSettings implements Cloneable {

    public synchronized boolean isKeepAlive() {
        return this.keepAlive;
    }

    public synchronized void setResolver(final HostResolver resolver) {
        this.resolver = resolver;
    }

    public synchronized void setCharset(final String charset) {
        this.charset = charset;
    }

    public synchronized void setProxyHost(final String s) {
        this.proxyHost = s;
    }

    public synchronized void setProxyUser(final String s) {
        this.proxyUser = s;
    }

    public synchronized void setBufferSize(final int i) {
        this.bufferSize = i;
    }

    /**
     * Not synchronized, unlike the other accessors. chunkSize is protected, so subclasses may also
     * set it directly.
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public synchronized void setMaxPort(final int t) {
        this.maxPort = t;
    }

    public synchronized void setUserAgent(final String ua) {
        this.userAgent = ua;
    }

    public synchronized int getRemotePort() {
        return this.remotePort;
    }

    public synchronized String getPassword() {
        return this.password;
    }

    public synchronized int getLocalPort() {
        return this.localPort;
    }

    /**
     * Object.clone is shallow: the copy shares the same CookieJar, HeaderList, ParamList and
     * Locale array, so changing cookies, headers or params through one instance shows in the
     * other. The class implements Cloneable, so the null branch is not reached here.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (final CloneNotSupportedException e) {
            return null;
        }
    }

    public synchronized HostResolver getResolver() {
        return this.resolver;
    }

    public synchronized ProtocolKind getKind() {
        return this.kind;
    }

    public synchronized String getCharset() {
        return this.charset;
    }

    public synchronized boolean isVerbose() {
        return this.verbose;
    }

    /**
     * Returns the stored object itself, so changes made through it change these settings.
     */
    public synchronized CookieJar getCookieStore() {
        return this.cookieStore;
    }

    public synchronized ParamList getParams() {
        return this.params;
    }

    /**
     * The array itself is returned. It starts as Defaults.DEFAULT_LOCALES, so writing into it
     * changes that shared array for every instance that still holds it.
     */
    public synchronized Locale[] getLocales() {
        return this.locales;
    }

    public synchronized String getProxyHost() {
        return this.proxyHost;
    }

    public synchronized String getProxyUser() {
        return this.proxyUser;
    }

    public synchronized int getBufferSize() {
        return this.bufferSize;
    }

    public synchronized int getRetryCount() {
        return this.retryCount;
    }

    public synchronized int getDataTimeout() {
        return this.dataTimeout;
    }

    public synchronized int getConnectTimeout() {
        return this.connectTimeout;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    public synchronized HeaderList getHeaders() {
        return this.headers;
    }

    public synchronized int getMaxPort() {
        return this.maxPort;
    }

    public synchronized String getUserAgent() {
        return this.userAgent;
    }

    public synchronized boolean isFollowRedirects() {
        return this.followRedirects;
    }

    public synchronized boolean isCompressed() {
        return this.compressed;
    }

    public synchronized boolean isVerifyHost() {
        return this.verifyHost;
    }

    private String charset;
    private String password;
    private int remotePort;
    private int localPort;
    private int maxPort;
    private int retryCount;
    private int dataTimeout;
    private int connectTimeout;
    private int bufferSize;
    protected int chunkSize;
    private Locale[] locales;
    private boolean keepAlive;
    private boolean compressed;
    private boolean verifyHost;
    private boolean verbose;
    private boolean followRedirects;
    private boolean caching;
    private String userAgent;
    private String proxyHost;
    private String proxyUser;
    private HostResolver resolver;
    private ProtocolKind kind;

    private CookieJar cookieStore;

    // リクエストヘッダ
    private HeaderList headers;
    // リクエストパラメータ
    private ParamList params;

    {
        // Runs before every constructor, including the implicit one, so each instance starts from
        // these values. Each instance gets its own CookieJar, HeaderList and ParamList, but a
        // clone shares them.
        this.charset = "US-ASCII";
        this.bufferSize = 21;
        this.connectTimeout = 10000;
        this.maxPort = 65535;
        this.retryCount = 3;
        this.dataTimeout = 5000;
        this.chunkSize = 16384;
        this.kind = ProtocolKind.DEFAULT;
        this.resolver = HostResolver.DEFAULT;
        this.locales = Defaults.DEFAULT_LOCALES;
        this.localPort = -1;
        this.remotePort = -1;
        this.keepAlive = false;
        this.compressed = true;
        this.verifyHost = true;
        this.password = null;
        this.verbose = false;
        this.caching = true;
        this.followRedirects = true;
        this.cookieStore = new CookieJar();
        this.headers = new HeaderList();
        this.params = new ParamList();
    }
}
