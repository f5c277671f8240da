/*
 * Builds the camera inventory from the device's cameras and then narrows it with a custom
 * definition. The test first empties the collector's static list by reflection, installs the
 * device's back and front cameras, and resets the checked flag so CameraHandler looks at them
 * again. With an empty definition both cameras are listed, front first. A definition that names
 * only camera 0 leaves just that camera, carrying the location and description it sets.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Collector;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.camera.CameraExtInfo;
import com.huawei.dmsdpsdk.camera.CameraExtInfoKey;
import com.huawei.dmsdpsdk.camera.CameraLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraInventoryTest {
    @Test
    public void inventoryListsTheCamerasOfTheDeviceAndTheCustomDefinitionKeepsOnlyItsOwn() throws Exception {
        // the collector keeps what it collected for the process' life: start from a new process
        Field collected = AndroidCamera2Collector.class.getDeclaredField("mAndroidCameraInfoList");
        collected.setAccessible(true);
        ((List<?>) collected.get(null)).clear();
        // the device's back camera "0" and front camera "1"
        new DeviceHost((Application) CameraTestSupport.context()).cameras();
        CameraHandler.init(CameraTestSupport.context());
        // Without this reset, hasCamera could return a result checked before the cameras were
        // installed.
        CameraHandler.resetCameraChecked();

        // An empty definition keeps every device camera.
        CameraHandler.init(new CameraCustomDefine());

        assertTrue(CameraHandler.hasCamera());
        List<CameraInfoItem> cameras = CameraHandler.queryCameraAbility();
        assertEquals(2, cameras.size());
        // front first, then back, each id with the service prefix
        assertEquals("Camera_1", cameras.get(0).getId());
        assertEquals("Camera_0", cameras.get(1).getId());

        // property 2019: only the back camera is defined, as the in-car camera
        CameraExtInfo inCar = new CameraExtInfo();
        inCar.setLocation(CameraLocation.CAR_INSIDE);
        inCar.setDesc("cabin");
        CameraCustomDefine define = new CameraCustomDefine();
        // Key 0 is the device's camera "0", the back camera.
        define.getAndroidCamInfos().put(0, inCar);
        CameraHandler.init(define);
        // Both the init and the update get the new definition before the inventory is queried
        // again.
        CameraHandler.updateCameraCustomInfo(define);

        cameras = CameraHandler.queryCameraAbility();
        assertEquals(1, cameras.size());
        assertEquals("Camera_0", cameras.get(0).getId());
        // The location and the description are read back from the extend infos under their key
        // names.
        assertEquals(CameraLocation.CAR_INSIDE.getLocation(),
            cameras.get(0).getExtendInfos().get(CameraExtInfoKey.CAMERA_LOCATION.getKey()));
        assertEquals("cabin", cameras.get(0).getExtendInfos().get(CameraExtInfoKey.CAMERA_DESC.getKey()));
    }
}
