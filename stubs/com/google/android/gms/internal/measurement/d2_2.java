// Stand-in for the obfuscated Google Analytics for Firebase measurement client
// (play-services-measurement, not served by Maven Central): records nothing and reports nothing.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d2_2 {
    public static d2_2 t(Context context, String name, String version, String instanceId, Bundle fields) {
        return new d2_2();
    }

    // the wrapper the caller builds around this client; none is made here
    public <T> T q() {
        return null;
    }

    public void F(String sessionId) {
    }

    public void G(String name, String event, Bundle params) {
    }

    public void H(String sessionId) {
    }

    public long o() {
        return 0L;
    }

    public String v() {
        return null;
    }

    public String w() {
        return null;
    }

    public String x() {
        return null;
    }

    public String y() {
        return null;
    }

    public String z() {
        return null;
    }

    public List A(String origin, String event) {
        return new ArrayList();
    }

    public int n(String name) {
        return 0;
    }

    public Map B(String origin, String name, boolean extended) {
        return new HashMap();
    }

    public void I(String name, String origin, Bundle properties) {
    }

    public Bundle p(Bundle bundle, boolean read) {
        return null;
    }

    public void b(Object listener) {
    }

    public void c(Bundle consent) {
    }

    public void d(Bundle consent) {
    }

    public void e(Activity activity, String screenName, String screenClass) {
    }

    public void f(String name, String key, Object value, boolean fromApp) {
    }
}
