// Stand-in for Google Mobile Ads' internal network error (play-services-ads, not served by Maven
// Central).
package com.google.android.gms.internal.ads;

public class zzalr extends Exception {
}
