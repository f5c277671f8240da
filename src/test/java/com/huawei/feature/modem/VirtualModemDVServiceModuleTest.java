package com.huawei.feature.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpdevice.ControllerCache;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device-side virtual modem behind the module controller of service type 2097152; the virmodem
 * library answers the start and the stop.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the modem switch is read once, when the module's classes load, and other
// tests load them with the switch off. It instruments only the module lookup: the natives of an
// instrumented class do nothing, and the modem's are to be virmodem's
@Config(instrumentedPackages = "com.huawei.dmsdpdevice.ControllerCache")
public class VirtualModemDVServiceModuleTest {
    private final List<String> changes = new CopyOnWriteArrayList<>();

    private ModuleServiceController module;

    @Before
    public void setUp() {
        ShadowSystemProperties.override("hw_sc.virtual_modem_switch", "true");
        module = new ControllerCache().getController(2097152);
        ReceiverManager.getInstance().registerDMSDPListener(12, new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
                changes.add(state + ":" + service.getProperties(1044));
            }
        });
        InnerDMSDPDevice local = new InnerDMSDPDevice("phone-local", 1);
        local.deviceName = "phone";
        assertEquals(0, module.requestModuleService(local, 1));
    }

    private static byte[] fromModem(String deviceId, int modemIdSet, int second, int third) {
        byte[] data = new byte[132];
        byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(id, 0, data, 0, id.length);
        data[128] = (byte) modemIdSet;
        data[129] = (byte) second;
        data[130] = (byte) third;
        return data;
    }

    private static ServiceInfo modemService(String deviceId) {
        ServiceInfo service = new ServiceInfo(deviceId, "pc", "modem-" + deviceId, 2097152);
        service.putProperty(1041, 1);
        return service;
    }

    private static int localState(String deviceId, int modemIdSet) throws Exception {
        Method method = VirtualModemFullAgent.class.getDeclaredMethod("getLocalVirtualModemState",
                String.class, int.class);
        method.setAccessible(true);
        return (int) method.invoke(VirtualModemFullAgent.getInstance(), deviceId, modemIdSet);
    }

    /** Waits until the listener has heard of that many changes, for 5 s at most. */
    private void awaitChanges(int count) throws InterruptedException {
        for (int i = 0; i < 100 && changes.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, changes.size());
    }

    @Test
    public void modemStartsAndStopsAndReportsItsState() throws Exception {
        ServiceInfo service = modemService("pc-modem");
        assertEquals(0, module.startModuleService(service, 1));
        assertEquals(1, localState("pc-modem", 1));
        awaitChanges(1);
        VirtualModemJni jni = VirtualModemJni.getInstance();
        // state 1 of type 3, then state 2 (not in service) of type 3, as the modem indicates them
        jni.nativeNotifyDVModemServiceState(fromModem("pc-modem", 1, 1, 3), 1);
        jni.nativeNotifyDVModemServiceState(fromModem("pc-modem", 1, 2, 3), 1);

        assertEquals(0, module.stopModuleService(service, 1));
        assertEquals(5, localState("pc-modem", 1));
        awaitChanges(4);
        assertFalse(ProfileManager.ProfileManagerHolder.getInstance().getServiceList().contains(service));

        assertEquals(List.of("204:null", "201:3", "206:3", "205:3"), changes);
    }

    @Test
    public void failedStartIsReportedAndDropsTheService() throws Exception {
        ServiceInfo service = modemService("pc-fail");
        assertEquals(0, module.startModuleService(service, 1));
        awaitChanges(1);
        // a response for another modem id set than its data is dropped; a failed one is reported
        VirtualModemJni.getInstance().nativeStartVirModemServiceRsp(fromModem("pc-fail", 1, 0, 0), 2);
        VirtualModemJni.getInstance().nativeStartVirModemServiceRsp(fromModem("pc-fail", 1, 0, 0), 1);
        assertEquals(List.of("204:null", "227:null"), changes);
        assertFalse(ProfileManager.ProfileManagerHolder.getInstance().getServiceList().contains(service));
        // an invalid modem id set is refused before the native start
        ServiceInfo invalid = modemService("pc-invalid");
        invalid.putProperty(1041, 18);
        assertEquals(-1, module.startModuleService(invalid, 1));
    }
}
