/*
 * Drives the service through its binder proxy so that each request and reply crosses a Parcel, and
 * checks the requests' own checks on read. The first test registers a handler, then discovers,
 * calls, connects and disconnects. Every callback appends to one shared events list, and its final
 * order is asserted once at the end. The second test round-trips requests through parcelled, where
 * a request that fails its checks is read back as null.
 */
package com.huawei.hilink.framework.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HilinkServiceTest {
    // The proxy parcels every request, as a client in another process does.
    private final IHilinkService service = new IHilinkService.Stub.Proxy(
        Robolectric.buildService(HilinkService.class).create().get().onBind(new Intent()));

    /**
     * Shared by all the callbacks of a test; JUnit builds a fresh instance for each test, so the
     * list starts empty every time.
     */
    private final List<Object> events = new ArrayList<>();

    @Test
    public void discoversCallsAndConnects() throws Exception {
        // The handler is registered first so that the later call for package homeCenter has a
        // receiver; it records the request payload, the second expected entry.
        service.registerHandler("homeCenter", "dmsdp", new IRequestHandler.Stub() {
            @Override
            public void handleRequest(CallRequest request) {
                events.add(request.payload);
            }
        });
        DiscoverRequest.Builder discover = new DiscoverRequest.Builder();
        discover.serviceType = "homeCenter";
        discover.timeoutMs = 5000;
        // Discover must return 0, and the expected list starts with homeCenter, the name of the
        // found record.
        assertEquals(0, service.discover(new DiscoverRequest(discover, (byte) 0), new IServiceFoundCallback.Stub() {
            @Override
            public void onServiceFound(ServiceRecord record) {
                events.add(record.name);
            }

            @Override
            public void onError(int code) {
                events.add(code);
            }
        }));

        CallRequest.Builder call = new CallRequest.Builder();
        call.packageName = "homeCenter";
        call.requestType = 2;
        call.payload = "{\"cmd\":1}";
        call.extra = "trans1";
        call.timeout = 3000;
        // A timeout of 3000 passes the request check, unlike the 70000 that the second test shows
        // being rejected.
        assertEquals(0, service.sendCall(new CallRequest(call, (byte) 0), new IResponseCallback.Stub() {
            @Override
            public void onResponse(int code, String description) {
                events.add(description);
            }

            @Override
            public void onResponseCode(int code) {
                events.add(code);
            }
        }));

        service.addConnectionStateCallback(new IConnectionStateCallback.Stub() {
            @Override
            public void onConnectionStateChanged(int state) {
                events.add("state" + state);
            }

            @Override
            public void onConnectionStateError(int errorCode) {
            }
        });
        ConnectRequest.Builder connect = new ConnectRequest.Builder();
        connect.connectType = 1;
        connect.deviceId = "d1";
        connect.port = 8080;
        connect.timeout = 3000;
        connect.host = "homeCenter";
        // The connect result is expected before the state callback: connected0 precedes state1,
        // and disconnecting d1 afterwards adds state0.
        assertEquals(0, service.connect(new ConnectRequest(connect, (byte) 0), new IConnectResultCallback.Stub() {
            @Override
            public void onConnectResult(int ret) {
                events.add("connected" + ret);
            }

            @Override
            public void onConnectResultWithCode(int ret, int actErr) {
            }
        }));
        service.disconnect("d1");
        // Only the order across all callbacks is checked, after every call; no onResponse
        // description is expected in the list.
        assertEquals(Arrays.asList("homeCenter", "{\"cmd\":1}", 0, "connected0", "state1", "state0"), events);
    }

    @Test
    public void requestsFailingTheirChecksArriveAsNull() {
        ConnectRequest.Builder connect = new ConnectRequest.Builder();
        connect.connectType = 1;
        connect.deviceId = "d1";
        connect.timeout = 3000;
        connect.host = "unknownHost";
        // This request sets no port and names a host that the check rejects, so the creator
        // returns null instead of a request.
        assertNull(parcelled(new ConnectRequest(connect, (byte) 0), ConnectRequest.CREATOR));

        CallRequest.Builder call = new CallRequest.Builder();
        call.packageName = "homeCenter";
        call.requestType = 2;
        call.extra = "trans1";
        // Without a payload the call request is rejected on read.
        assertNull(parcelled(new CallRequest(call, (byte) 0), CallRequest.CREATOR));
        call.payload = "{}";
        call.timeout = 70000;
        // Adding a payload is not enough: a timeout of 70000 is rejected too, while the 3000 of
        // the first test passes.
        assertNull(parcelled(new CallRequest(call, (byte) 0), CallRequest.CREATOR));
    }

    /**
     * Imitates the trip between processes: it writes, rewinds to position 0 so that the creator
     * reads from the start, then reads back; recycle sits in finally so the parcel is returned
     * even when reading throws.
     */
    private static <T> T parcelled(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
