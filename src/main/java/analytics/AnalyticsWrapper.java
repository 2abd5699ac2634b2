package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.d2_2;

import java.util.List;
import java.util.Map;

import measurement.MeasurementListener;

public class AnalyticsWrapper {
    private final d2_2 delegate;

    public AnalyticsWrapper(d2_2 delegate) {
        this.delegate = delegate;
    }

    public static AnalyticsWrapper create(Context context, String name, String version, String instanceId, Bundle fields) {
        return d2_2.t(context, name, version, instanceId, fields).q();
    }

    public void beginSession(String sessionId) {
        delegate.F(sessionId);
    }

    public void logEvent(String name, String event, Bundle params) {
        delegate.G(name, event, params);
    }

    public void endSession(String sessionId) {
        delegate.H(sessionId);
    }

    public long getSessionTimestamp() {
        return delegate.o();
    }

    public String getAppId() {
        return delegate.v();
    }

    public String getAppName() {
        return delegate.w();
    }

    public List getConditionalUserProperties(String origin, String event) {
        return delegate.A(origin, event);
    }

    public String getAppInstanceId() {
        return delegate.x();
    }

    public String getOrigin() {
        return delegate.y();
    }

    public String getCurrentScreenName() {
        return delegate.z();
    }

    public int getUserPropertyCount(String name) {
        return delegate.n(name);
    }

    public Map getUserProperties(String origin, String name, boolean extended) {
        return delegate.B(origin, name, extended);
    }

    public void setConditionalProperty(String name, String origin, Bundle properties) {
        delegate.I(name, origin, properties);
    }

    public void setDefaultEventParameters(Bundle defaults) {
        delegate.p(defaults, false);
    }

    public Bundle getDefaultEventParameters(Bundle defaults) {
        return delegate.p(defaults, true);
    }

    public void registerEventListener(EventListener listener) {
        delegate.b(listener);
    }

    public void setConsent(Bundle consent) {
        delegate.c(consent);
    }

    public void setDefaultConsent(Bundle consent) {
        delegate.d(consent);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        delegate.e(activity, screenName, screenClass);
    }

    public void setUserProperty(String name, String key, Object value) {
        delegate.f(name, key, value, true);
    }

    public interface EventListener extends MeasurementListener {
    }
}
