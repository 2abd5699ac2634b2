// Stand-in for Google Mobile Ads' internal network response (play-services-ads, not served by
// Maven Central).
package com.google.android.gms.internal.ads;

public class o9_2 {
}
