package app.appset;

import app.callback.DualArgCallback;

import com.google.android.gms.appset.zza;
import com.google.android.gms.internal.appset.g_2;
import com.google.android.gms.internal.appset.zzg;

import tasks.TaskCompleter;

/**
 * Runs the app set ID lookup: client is cast to a_2 and completer must be the TaskCompleter that
 * the callback completes.
 */
public final class AppSetIdRequest implements DualArgCallback {

    public final g_2 service;

    public AppSetIdRequest(g_2 service) {
        this.service = service;
    }

    @Override
    public final void accept(Object client, Object completer) {
        ((zzg) ((com.google.android.gms.internal.appset.a_2) client).C()).O0(new zza(null, null), new AppSetIdResultCallback(this.service, (TaskCompleter) completer));
    }
}
