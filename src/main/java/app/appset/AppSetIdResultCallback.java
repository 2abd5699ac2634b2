/*
 * Takes the app set ID service's result and completes the held TaskCompleter through
 * CallbackUtils, with the returned info wrapped as an AppSetIdInfo.
 */
package app.appset;

import apicall.CallbackUtils;

import appsetid.AppSetIdInfo;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.appset.g_2;
import com.google.android.gms.internal.appset.zze;

import tasks.TaskCompleter;

final class AppSetIdResultCallback extends zze {

    final TaskCompleter callback;

    AppSetIdResultCallback(g_2 service, TaskCompleter callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void I3(Status status, zzc info) {
        // A null info passes a null result along with the status.
        CallbackUtils.completeTask(status, info != null ? new AppSetIdInfo(info.v(), info.o()) : null, this.callback);
    }
}
