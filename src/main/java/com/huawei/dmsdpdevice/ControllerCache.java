/*
 * Maps a numeric service type to the controller of the matching device module. It resolves the
 * controller on the first request and keeps it in a concurrent map, so later requests for the same
 * type return straight from the map instead of going through the switch again.
 */
package com.huawei.dmsdpdevice;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.feature.modem.VirtualModemDVServiceModule;
import com.huawei.dmsdpdevice.audio.AudioModuleService;
import com.huawei.dmsdpdevice.camera.CameraModuleManager;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpdevice.display.refresh.RefreshManager;
import com.huawei.dmsdpdevice.input.VInputManager;

import java.util.concurrent.ConcurrentHashMap;

public final class ControllerCache {
    /**
     * Keyed by service type. It starts with capacity 1 and only ever holds resolved, non-null
     * controllers, because ConcurrentHashMap rejects null values and the put below is guarded.
     */
    public ConcurrentHashMap<Integer, ModuleServiceController> controllers = new ConcurrentHashMap<>(1);

    // Looks up the module controller for a service type and caches it on first use.
    public final ModuleServiceController getController(int serviceType) {
        // A hit returns without touching the module classes. Unknown types are never stored, so
        // every call with one runs the switch again and returns null.
        if (this.controllers.containsKey(serviceType)) {
            return this.controllers.get(serviceType);
        }
        ModuleServiceController moduleServiceController = null;
        // The known types are the single-bit values 1, 2, 8, 16384, 65536 and 2097152. Any other type
        // yields null.
        switch (serviceType) {
            case 1:
                moduleServiceController = CameraModuleManager.SingletonHolder.getInstance();
                break;
            case 2:
                moduleServiceController = AudioModuleService.InstanceHolder.getInstance();
                break;
            case 8:
                moduleServiceController = DisplayManager.getInstance();
                break;
            case 16384:
                moduleServiceController = VInputManager.VInputManagerHolder.getInstance();
                break;
            case 65536:
                moduleServiceController = RefreshManager.getInstance();
                break;
            case 2097152:
                // computeIfAbsent stores the new module in the map atomically, so concurrent first
                // calls for this type share one instance; the put below then writes that same
                // value back.
                moduleServiceController = this.controllers.computeIfAbsent(serviceType, k -> new VirtualModemDVServiceModule());
                break;
        }
        if (moduleServiceController != null) {
            this.controllers.put(serviceType, moduleServiceController);
        }
        return moduleServiceController;
    }
}
