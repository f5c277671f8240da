// Stands in for Guava's ThreadFactoryBuilder under its obfuscated name
// com.google.common.g.a.p; hands on to com.google.common.util.concurrent.ThreadFactoryBuilder
// (a(String) = setNameFormat, field a = the uncaught-exception handler, a() = build).
package com.google.common.g.a;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class p {
    public Thread.UncaughtExceptionHandler a;

    private final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();

    public p a(String nameFormat) {
        builder.setNameFormat(nameFormat);
        return this;
    }

    public ThreadFactory a() {
        if (a != null) {
            builder.setUncaughtExceptionHandler(a);
        }
        return builder.build();
    }
}
