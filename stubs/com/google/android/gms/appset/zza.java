// Stand-in for an obfuscated App Set ID class (play-services-appset; Central serves it only under
// other member names): the request parameters.
package com.google.android.gms.appset;

public class zza {
    public zza(String packageName, String appId) {
    }
}
