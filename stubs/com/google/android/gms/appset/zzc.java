// Stand-in for an obfuscated App Set ID class (play-services-appset; Central serves it only under
// other member names): the id and its scope.
package com.google.android.gms.appset;

public class zzc {
    private final String id;
    private final int scope;

    public zzc(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    public String v() {
        return id;
    }

    public int o() {
        return scope;
    }
}
