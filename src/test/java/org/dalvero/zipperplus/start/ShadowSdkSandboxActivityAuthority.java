package org.dalvero.zipperplus.start;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap of Robolectric on SDK 35: an activity started inside an ActivityGroup (LocalActivityManager,
 * as the browser's tab host does) asks whether it is an SDK-sandbox activity through the ActivityThread's
 * system context and package manager, which Robolectric has not. The app has no SDK sandbox: no intent is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
