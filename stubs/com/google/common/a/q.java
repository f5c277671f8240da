// Stands in for Guava's Stopwatch under its obfuscated name com.google.common.a.q; hands on to
// com.google.common.base.Stopwatch (a() = start, b() = reset, a(TimeUnit) = elapsed).
package com.google.common.a;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

public final class q {
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();

    public q a() {
        stopwatch.start();
        return this;
    }

    public q b() {
        stopwatch.reset();
        return this;
    }

    public long a(TimeUnit unit) {
        return stopwatch.elapsed(unit);
    }
}
