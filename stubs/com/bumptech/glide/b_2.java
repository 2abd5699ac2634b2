// Stand-in for a helper that the shrinker generated into Glide's package (it is in no published
// Glide build). Callers pass it a value they don't use, mostly just before a `throw null`; it does
// nothing with it.
package com.bumptech.glide;

public final class b_2 {
    public static void a(Object value) {
    }
}
