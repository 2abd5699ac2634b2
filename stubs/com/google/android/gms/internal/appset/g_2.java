// Stand-in for an obfuscated App Set ID client class (play-services-appset; Central serves it
// only under other member names).
package com.google.android.gms.internal.appset;

public class g_2 {
}
