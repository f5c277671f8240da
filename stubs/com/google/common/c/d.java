// Stands in for Guava's EventBus under its obfuscated name com.google.common.c.d; hands on to
// com.google.common.eventbus.EventBus (a = register).
package com.google.common.c;

import com.google.common.eventbus.EventBus;

public class d extends EventBus {
    public void a(Object object) {
        register(object);
    }
}
