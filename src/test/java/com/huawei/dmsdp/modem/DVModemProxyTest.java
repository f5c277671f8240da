/*
 * Follows the DVModemProxy singleton as the module controller for service type 2097152 is
 * registered and unregistered. The first start uses the proxy's own module and returns -1 with a
 * failure callback. After unregistering, a start returns -1 with no callback at all. After a stub
 * controller is registered, a start runs it once and reports ready, and a second start reports
 * ready without reaching the controller again.
 */
package com.huawei.dmsdp.modem;

import static org.junit.Assert.assertEquals;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.capability.CapabilityCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DVModemProxyTest {
    private final List<String> results = new ArrayList<>();

    /**
     * Collects the serviceId of each controller start, so its size shows how many times the proxy
     * reached the controller.
     */
    private final List<String> started = new ArrayList<>();

    private final CapabilityCallback callback = new CapabilityCallback() {
        @Override
        public void onReady() {
            results.add("ready");
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    /**
     * Answers 0 to every operation and records only starts.
     */
    private final ModuleServiceController fullModem = new ModuleServiceController() {
        @Override
        public int startModuleService(ServiceInfo service, int businessId) {
            started.add(service.serviceId);
            return 0;
        }

        @Override
        public int stopModuleService(ServiceInfo service, int businessId) {
            return 0;
        }

        @Override
        public int requestModuleService(InnerDMSDPDevice device, int businessId) {
            return 0;
        }

        @Override
        public int pauseModuleService(ServiceInfo service, int businessId) {
            return 0;
        }

        @Override
        public int resumeModuleService(ServiceInfo service, int businessId) {
            return 0;
        }
    };

    @After
    public void tearDown() {
        // The proxy is a singleton, so unregistering here keeps the stub controller out of later
        // tests.
        DVModemProxy.getInstance().unRegisterDVServiceModule(2097152);
    }

    @Test
    public void theFullModemStartsThroughItsRegisteredController() {
        DVModemProxy proxy = DVModemProxy.getInstance();
        ServiceInfo modem = new ServiceInfo("phone1", "Phone", "modem1", 2097152);

        // the proxy registers the full modem module; with the feature switch off it refuses
        assertEquals(-1, proxy.start(modem, 0, 0, new HashMap<>(), callback));
        assertEquals(1, results.size());
        assertEquals("failure", results.get(0));
        // Removes the module the proxy registered itself, leaving no controller for the type.
        proxy.unRegisterDVServiceModule(2097152);
        results.clear();

        // With no controller the start fails with -1 and fires no callback, so results stays
        // empty.
        assertEquals(-1, proxy.start(modem, 0, 0, new HashMap<>(), callback));
        assertEquals(0, results.size());

        proxy.registerDVServiceModule(2097152, fullModem);
        assertEquals(0, proxy.start(modem, 0, 0, new HashMap<>(), callback));
        // a second start finds the modem running and answers at once
        assertEquals(0, proxy.start(modem, 0, 0, new HashMap<>(), callback));

        assertEquals(1, started.size());
        assertEquals(2, results.size());
        assertEquals("ready", results.get(0));
        assertEquals("ready", results.get(1));
        // Stops the modem, which both starts left running.
        proxy.stop(modem, 0, 0, callback);
    }
}
