// Stand-in for Google Mobile Ads' internal default HTTP stack (play-services-ads, not served by
// Maven Central).
package com.google.android.gms.internal.ads;

public class na_2 extends aa_2 {
}
