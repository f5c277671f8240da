package com.huawei.dmsdpsdk.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The input SDK binds the input service's component and turns its calls into the service's binder
 * transactions for business 3; once released it no longer reaches the service.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAdapterTest {
    private static final String ADAPTER = "com.huawei.dmsdpsdk.IDMSDPAdapter";

    /** What reached the input service: transaction code, business id and the call's key value. */
    private final List<String> calls = new ArrayList<>();

    private final Binder service = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(ADAPTER);
            int businessId = data.readInt();
            if (code == 13) {
                // updateDeviceService(businessId, service, action, map)
                DMSDPDeviceService service = data.readInt() != 0
                        ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                calls.add("update " + businessId + " " + service.getDeviceId() + " " + data.readInt());
            } else if (code == 16) {
                // sendData(businessId, device, dataType, data)
                DMSDPDevice device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                calls.add("send " + businessId + " " + device.getDeviceId() + " " + data.readInt() + " "
                        + data.createByteArray().length);
            } else {
                calls.add(code + " " + businessId);
            }
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
    };

    private InputAdapter adapter;

    @After
    public void tearDown() {
        InputAdapter.releaseInstanceInput();
    }

    @Test
    public void callsReachInputServiceUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.dmsdp", "com.huawei.feature.input.DMSDPInputService"), service);
        InputAdapter.createInstanceInput(app, new InputAdapter.InputAdapterCallback() {
            @Override
            public void onAdapterGet(InputAdapter inputAdapter) {
                adapter = inputAdapter;
            }

            @Override
            public void onBinderDied() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(adapter);

        DMSDPDevice device = new DMSDPDevice("pc-1", 1);
        assertEquals(0, adapter.startInputService(device));
        assertEquals(0, adapter.pauseInputService(device));
        assertEquals(0, adapter.sendInputControl(device, 23, new byte[] {1, 2, 3}));
        assertEquals(List.of("7 3", "update 3 pc-1 202", "send 3 pc-1 23 3"), calls);

        InputAdapter.releaseInstanceInput();
        assertEquals(-2, adapter.resumeInputService(device));
        assertEquals(3, calls.size());
    }
}
