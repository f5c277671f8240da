package com.huawei.hmskit.kitsupport.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.huawei.hms.kit.aidl.IKitAIDLCallback;
import com.huawei.hms.kit.aidl.IKitAIDLInvoke;
import com.huawei.hms.kit.aidl.KitDataBuffer;
import com.huawei.hmskit.HmsTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KitApiClientImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries read connected, suspended <cause> or failed <errorCode>, so a whole sequence can be
     * compared as one string.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Connects a new client and returns the first event it reports
     */
    private String firstEvent() {
        events.clear();
        connect();
        return events.get(0);
    }

    private KitApiClientImpl connect() {
        KitApiClientImpl client = newClient();
        client.connect(context);
        // Without this idle the bind answer and the connect reply stay queued, and no event has
        // been recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private KitApiClientImpl newClient() {
        KitApiClientImpl client = new KitApiClientImpl(context);
        client.connectionCallback = new FunctionPanel.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectionSuspended(int cause) {
                events.add("suspended " + cause);
            }
        };
        client.errorCallback = error -> events.add("failed " + error.errorCode);
        return client;
    }

    @Test
    public void sessionConnectsRequestsWithItsIdAndDisconnects() {
        HmsTestHost.install(20800000, true);
        KitApiClientImpl client = connect();
        assertEquals("[connected]", events.toString());
        assertTrue(client.isConnected());
        assertNotNull(client.sessionId);

        int[] status = {-1};
        client.requestById(10123, (code, msg, response) -> status[0] = code);
        // This is checked with no idle in between, so the answer arrives before requestById
        // returns.
        assertEquals(0, status[0]);

        client.disconnect();
        assertFalse(client.isConnected());
        assertFalse(client.isConnecting());
        // The client is its own ServiceConnection, so finding it here shows that disconnect
        // unbound it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(client));
    }

    @Test
    public void aDisconnectWhileBindingEndsWhenTheBindIsAnswered() {
        HmsTestHost.install(20800000, true);
        KitApiClientImpl client = newClient();
        client.connect(context);
        client.disconnect();
        // Only the bind's answer runs: Robolectric follows an unbind with onServiceDisconnected,
        // which a device does not.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(client.isConnected());
        assertFalse(client.isConnecting());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(client));
    }

    @Test
    public void hostStateAndServerStatusGiveTheErrorCodes() {
        List<String> first = new ArrayList<>();
        // Nothing has been installed in this test before this call, and the expected list answers
        // it with failed 1.
        first.add(firstEvent());
        HmsTestHost.install(20700299, true);
        first.add(firstEvent());
        HmsTestHost.install(20800000, false);
        first.add(firstEvent());
        HmsTestHost.install(20800000, true);
        // The host version and flag now pass, so the connect reply decides the outcome: 1001
        // becomes a suspension with cause 3, while 907 is passed on as the error code.
        HmsTestHost.bindTo(connectReplying(1001));
        first.add(firstEvent());
        HmsTestHost.bindTo(connectReplying(907));
        first.add(firstEvent());
        // The bind itself now fails, which is reported as failed 12.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.huawei.hms.kit.kitservice");
        first.add(firstEvent());
        assertEquals("[failed 1, failed 2, failed 3, suspended 3, failed 907, failed 12]", first.toString());
    }

    /**
     * Answers every call, whatever its buffer, with a kit_connect header that carries statusCode
     * as both the status and the error code.
     */
    private static IKitAIDLInvoke.Stub connectReplying(final int statusCode) {
        return new IKitAIDLInvoke.Stub() {
            @Override
            public void kitAsyncCall(KitDataBuffer buffer, IKitAIDLCallback callback) throws android.os.RemoteException {
                callback.call(new KitDataBuffer("{\"header\":{\"api_name\":\"kit_connect\",\"status_code\":"
                        + statusCode + ",\"error_code\":" + statusCode + "}}"));
            }
        };
    }
}
