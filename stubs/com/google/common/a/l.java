// Stands in for Guava's Strings under its obfuscated name com.google.common.a.l; hands on to
// com.google.common.base.Strings (a = isNullOrEmpty).
package com.google.common.a;

import com.google.common.base.Strings;

public final class l {
    private l() {
    }

    public static boolean a(String string) {
        return Strings.isNullOrEmpty(string);
    }
}
