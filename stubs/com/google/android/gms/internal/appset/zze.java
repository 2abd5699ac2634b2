// Stand-in for the obfuscated App Set ID result callback (play-services-appset; Central serves it
// only under other member names): receives the status and the id.
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

public class zze {
    public zze() {
    }

    public void I3(Status status, zzc info) {
    }
}
