/*
 * Checks how the DeviceIdConverter singleton maps ids between the inner form and the form the SDK
 * shows, through its innerToOuterIds and hashToRealIds maps. DeviceConverter uses those maps when
 * it turns devices into SDK devices and back. tearDown clears both maps because the singleton
 * outlives each test.
 */
package com.huawei.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdConverterTest {
    private final DeviceIdConverter converter = DeviceIdConverter.InstanceHolder.getInstance();

    @After
    public void tearDown() {
        converter.innerToOuterIds.clear();
        converter.hashToRealIds.clear();
    }

    @Test
    public void pairedDeviceIsShownUnderItsOuterIdAndMappedBack() {
        InnerDMSDPDevice inner = new InnerDMSDPDevice("udid-1", 2);
        // The properties are set so the device converts like a paired device.
        inner.putProperty(5050, Boolean.TRUE);
        inner.putProperty(1060, 1000);
        inner.putProperty(1070, 2000);
        // Registering the id makes an outer id for it that differs from "udid-1".
        converter.addOuterDeviceId("udid-1", false);
        String outer = converter.getOuterDeviceId("udid-1");
        assertNotEquals("udid-1", outer);

        DMSDPDevice sdkDevice = DeviceConverter.toSdkDevice(inner);
        assertEquals(outer, sdkDevice.getDeviceId());
        assertEquals("udid-1", DeviceConverter.toDomainDevice(sdkDevice).deviceId);
        assertEquals("udid-1", converter.getInnerDevice(sdkDevice).getDeviceId());
    }

    @Test
    public void hashedIdMapsToTheRealIdOnlyWhenFlagged() {
        // The map is keyed by the real id and holds the hash as value, so finding the real id goes
        // from value back to key.
        converter.hashToRealIds.put("real-1", "hash-1");
        InnerDMSDPDevice inner = new InnerDMSDPDevice("hash-1", 2);
        // Only with property 5041 set to true is the hash replaced by "real-1". The same hash
        // without the property passes through unchanged.
        inner.putProperty(5041, Boolean.TRUE);
        assertEquals("real-1", DeviceConverter.toSdkDevice(inner).getDeviceId());
        assertEquals("hash-1", DeviceConverter.toSdkDevice(new InnerDMSDPDevice("hash-1", 2)).getDeviceId());
    }

    @Test
    public void unknownOrEmptyIdsPassThrough() {
        // Ids that were never registered come back unchanged in both directions, and the empty
        // string stays empty.
        assertEquals("nobody", converter.getOuterDeviceId("nobody"));
        assertEquals("nobody", converter.getInnerDeviceId("nobody"));
        assertEquals("", converter.getOuterDeviceId(""));
        // An SDK device with no registered mapping gives null instead of a device.
        assertNull(converter.getOuterDevice(new DMSDPDevice("nobody", 2)));
        // A null hash gives null.
        assertNull(converter.getRealIdByHash(null));
    }
}
