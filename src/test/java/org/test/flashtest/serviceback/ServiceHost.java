package org.test.flashtest.serviceback;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.util.EventBusHelper;

/**
 * What Android does for the background unzip service and Robolectric leaves to the test: the
 * service created once, handed to every bind of its action, and reported as running. The manager
 * is set up as the start page does when it starts (startBackgroundService), afresh for each test
 * as for a new process.
 */
public final class ServiceHost {
    private ServiceHost() {
    }

    public static UnZipService1 start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent action = new Intent("org.test.flashtest.serviceback.UnZipService1").setPackage(app.getPackageName());
        UnZipService1 service = Robolectric.buildService(UnZipService1.class, action).create().get();
        ComponentName name = new ComponentName(app, UnZipService1.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, name, service.onBind(action));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Robolectric drops the main looper's messages between tests; EventBus's main-thread poster
        // (static, as the process's is) would then stay marked busy and deliver no completion event.
        Object poster = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(EventBusHelper.class, "eventBus"), "mainThreadPoster");
        ReflectionHelpers.setField(poster, "handlerActive", false);
        ReflectionHelpers.setStaticField(UnZipServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UnZipServiceManager.class, "service", null);
        UnZipServiceManager.init(app);
        return service;
    }
}
