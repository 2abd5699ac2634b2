// Stand-in for the obfuscated App Set ID service connection (play-services-appset; Central serves
// it only under other member names): no Play services run here, so it holds no service.
package com.google.android.gms.internal.appset;

import android.os.IInterface;

public class a_2 {
    public IInterface C() {
        return null;
    }
}
