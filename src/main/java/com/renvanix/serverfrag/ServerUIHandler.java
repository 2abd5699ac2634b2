/*
 * Runs UI work for ServerActivity3 in response to message codes, and does nothing once the
 * activity is finishing. Code 0 refreshes the UI, code 2 registers the activity as the
 * ServerService listener, and code 4 removes that listener.
 */
package com.renvanix.serverfrag;

import android.os.Handler;
import android.os.Message;

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;

import org.test.flashtest.util.AppLog;

public class ServerUIHandler extends Handler {
    ServerActivity3 activity;

    public ServerUIHandler(ServerActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.isFinishing()) {
            return;
        }
        // Any exception from the activity or the service is logged and not passed on to the
        // caller.
        try {
            switch (msg.what) {
                case 0:
                    // Drops any other queued refresh requests, so several posts of code 0 lead to
                    // a single updateUi call.
                    removeMessages(0);
                    activity.updateUi();
                    break;
                case 2:
                    // The service singleton may not exist yet, so the listener is set and the
                    // spinner hidden only when an instance is present.
                    if (ServerService.getInstance() != null) {
                        ServerService.getInstance().setListener(activity);
                        activity.setProgressBarIndeterminateVisibility(false);
                    }
                    break;
                case 4: {
                    if (ServerService.getInstance() != null) {
                        ServerService.getInstance().setListener(null);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
