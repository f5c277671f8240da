/*
 * Checks that a list of DvLiteDevice passed to onDevicesFound arrives intact after crossing a
 * Binder transaction. The test wraps the receiving stub in a plain Binder, so asInterface finds no
 * local interface and returns a proxy that parcels each call. The receiving stub collects what
 * arrives in found.
 */
package com.huawei.phdkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryListenerTest {
    private final List<DvLiteDevice> found = new ArrayList<>();

    /**
     * Only appends the list it receives, so found holds exactly what came through the transaction.
     */
    private final DiscoveryListener.Stub receiver = new DiscoveryListener.Stub() {
        @Override
        public void onDevicesFound(List<DvLiteDevice> list) {
            found.addAll(list);
        }
    };

    private static DvLiteDevice device(String id, byte[] abilities) {
        DvLiteDevice device = new DvLiteDevice();
        device.deviceId = id;
        device.deviceType = 9;
        device.data = abilities;
        device.deviceName = "watch " + id;
        return device;
    }

    @Test
    public void foundWatchesCrossTheKitBinderWithTheirFields() throws RemoteException {
        // The kit calls the listener from its own process, so the call crosses a parcel.
        DiscoveryListener kitSide = DiscoveryListener.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Handing the transaction straight to the stub stands in for the kit's process
                // delivering it.
                return receiver.onTransact(code, data, reply, flags);
            }
        });
        List<DvLiteDevice> list = new ArrayList<>();
        list.add(device("a1", new byte[] {0, 0, 0x30, 0}));
        // An empty ability array is sent on purpose; it arrives as null, as asserted below.
        list.add(device("b2", new byte[0]));
        kitSide.onDevicesFound(list);

        // Both devices arrive in the order sent, so indices 0 and 1 match "a1" and "b2".
        assertEquals(2, found.size());
        assertEquals("a1", found.get(0).deviceId);
        assertEquals(9, found.get(0).deviceType);
        assertArrayEquals(new byte[] {0, 0, 0x30, 0}, found.get(0).data);
        assertEquals("watch a1", found.get(0).deviceName);
        assertNull(found.get(1).data);
        assertEquals("watch b2", found.get(1).deviceName);
    }
}
