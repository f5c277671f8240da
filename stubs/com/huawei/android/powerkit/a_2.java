// Stand-in for the obfuscated PowerKit SDK's service (com.huawei.android.powerkit.a): connects at
// once and keeps the applied resource holds in memory.
package com.huawei.android.powerkit;

import android.content.Context;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {
    private final Map<String, String> holds = new ConcurrentHashMap<>();

    // connect
    public static a_2 a(Context context, b listener) {
        a_2 service = new a_2();
        if (listener != null) {
            listener.b();
        }
        return service;
    }

    // apply a hold
    public boolean a(String module, String reason) throws RemoteException {
        holds.put(module, reason);
        return true;
    }

    // release a hold
    public boolean a(String module) throws RemoteException {
        return holds.remove(module) != null;
    }
}
