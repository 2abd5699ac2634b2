// Stand-in for the obfuscated App Set ID service interface (play-services-appset; Central serves
// it only under other member names).
package com.google.android.gms.internal.appset;

import android.os.IInterface;

import com.google.android.gms.appset.zza;

public interface zzg extends IInterface {
    void O0(zza request, zze callback);
}
