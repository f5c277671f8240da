/*
 * Binds AuthManager to the auth service set up through DeviceHost. It then checks the codes
 * authenticate returns, and the events the listener and the result callback record, before and
 * after the service connection drops.
 */
package com.huawei.kitframework.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.huawei.dmsdp.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void authenticatesThroughTheServiceAndAnswersByDefaultWhenItDies() {
        ComponentName authService = new ComponentName("com.huawei.kitframework", "com.huawei.kitframework.AuthService");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        new DeviceHost(RuntimeEnvironment.getApplication()).kitAuth();
        AuthManager.init(RuntimeEnvironment.getApplication(), new AuthListener() {
            @Override
            public void onInitAuthCompleted() {
                events.add("init");
            }

            @Override
            public void onInitAuthFailed() {
                events.add("failed");
            }

            @Override
            public void onBinderDied(ComponentName componentName) {
                events.add("died");
            }
        });
        // Runs the bind so that the init event is recorded before the first authenticate.
        shadowOf(Looper.getMainLooper()).idle();

        IAuthResultCallback.Stub callback = new IAuthResultCallback.Stub() {
            @Override
            public void onComplete(AuthStatus status) {
                events.add(status.kitStatus + "/" + status.authPolicy);
            }
        };
        // the kit goes in the service's kit slot, so even an empty credential passes
        assertEquals(0, AuthManager.authenticate("", KitType.DV_KIT, callback));
        // a request the service refuses stays pending until the service dies
        assertEquals(-2, AuthManager.authenticate(null, KitType.DV_KIT, callback));
        // The first bound connection is the one init made; calling its disconnect callback
        // directly stands in for the service dying.
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(authService);
        // Once the service is gone, authenticate answers -1 at once and its callback adds no
        // event.
        assertEquals(-1, AuthManager.authenticate("0", KitType.DV_KIT, callback));
        // The pending second request is answered only after died, with status -2 and policy 4. The
        // first request was answered 0/0 during its own call.
        assertEquals("[init, 0/0, died, -2/4]", events.toString());
    }
}
