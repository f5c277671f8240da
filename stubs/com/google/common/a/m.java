// Stands in for Guava's Preconditions under its obfuscated name com.google.common.a.m; hands on
// to com.google.common.base.Preconditions (a = checkNotNull).
package com.google.common.a;

import com.google.common.base.Preconditions;

public final class m {
    private m() {
    }

    public static <T> T a(T reference) {
        return Preconditions.checkNotNull(reference);
    }
}
