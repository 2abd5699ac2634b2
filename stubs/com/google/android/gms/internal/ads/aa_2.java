// Stand-in for Google Mobile Ads' internal HTTP stack type (play-services-ads, not served by Maven
// Central).
package com.google.android.gms.internal.ads;

public abstract class aa_2 {
}
