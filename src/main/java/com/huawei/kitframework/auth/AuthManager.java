/*
 * Keeps one process-wide auth connection in static state. init stores the listener and starts
 * AuthClient.init with a shared callback. On connect, that callback saves the client, and it
 * relays each connection event to the listener. authenticate then sends requests through the saved
 * client, so it returns -1 until onConnected has run.
 */
package com.huawei.kitframework.auth;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.huawei.kitframework.auth.client.AuthClient;
import com.huawei.kitframework.auth.client.AuthConnectionListener;

public final class AuthManager {
  private static AuthClient client;
  private static AuthListener listener;
  private static AuthConnectionListener initCallback = new AuthConnectionListener() {
    @Override
    public final void onConnected(AuthClient authClient) {
      Log.i("KIT_FWK_AuthManager", "init auth completed");
      // Saved before the listener is notified, so the listener may call authenticate from
      // onInitAuthCompleted.
      client = authClient;
      listener.onInitAuthCompleted();
    }

    @Override
    public final void onBindFailed() {
      Log.e("KIT_FWK_AuthManager", "init auth failed");
      listener.onInitAuthFailed();
    }

    @Override
    public final void onDisconnected(ComponentName componentName) {
      Log.e("KIT_FWK_AuthManager", "AuthService Died");
      listener.onBinderDied(componentName);
    }
  };

  public static void init(Context context, AuthListener authListener) {
    if (authListener == null) {
      Log.e("KIT_FWK_AuthManager", "init param error!");
      return;
    }
    listener = authListener;
    AuthClient.init(context, initCallback);
  }

  public static int authenticate(String pkgName, KitType kitType, IAuthResultCallback callback) {
    // Read once into a local so the null check and the call use the same reference.
    AuthClient authClient = client;
    if (authClient != null && kitType != null) {
      // This passes the enum's kitIdentifier string, not its constant name, as the kit id.
      return authClient.requestAuth(kitType.kitIdentifier, pkgName, callback);
    }
    Log.e("KIT_FWK_AuthManager", "authClient is null!");
    return -1;
  }
}
