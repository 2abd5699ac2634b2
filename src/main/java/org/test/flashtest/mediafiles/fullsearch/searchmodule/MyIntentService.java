package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Runs each started intent through onHandleIntent on one background thread, one intent at a time,
 * in the order they arrived, and stops the service once the last started intent is handled.
 */
public abstract class MyIntentService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String name;
    private boolean redeliverIntent;

    public MyIntentService(String name) {
        super();
        this.name = name;
    }

    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("MyIntentService[" + name + "]");
        thread.start();

        // getLooper waits until the new thread has prepared its looper, so the handler is always
        // built on a live looper.
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    public void onStart(Intent intent, int startId) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        looper.quit();
        super.onDestroy();
    }

    protected abstract void onHandleIntent(Intent intent);


    public int onStartCommand(Intent intent, int flags, int startId) {
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);
        // redeliverIntent is private and never set, so this always returns START_NOT_STICKY.
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // A message without an intent is dropped rather than passed on.
            if (msg == null || msg.obj == null) {
                return;
            }
            onHandleIntent((Intent) msg.obj);
            // Stops only when no later start is still queued.
            stopSelf(msg.arg1);
        }

    }

}
