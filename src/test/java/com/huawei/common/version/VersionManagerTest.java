/*
 * Checks VersionManager's version negotiation. negotiateVersion reads the remote device's property
 * 2016, a JSON object from service number to version. It stores the lower of the two sides'
 * versions for each service in versionMap under the remote id, and writes the result onto the
 * local device. storeVersion stores a device's own property 2016 under its id, so a peer given the
 * local device's property arrives at the same map. Without property 2016, both calls store
 * VersionManager.defaultVersions(). The manager is a singleton and versionMap is not cleared, so
 * each test uses its own device ids.
 */
package com.huawei.common.version;

import static org.junit.Assert.assertEquals;

import com.huawei.common.domain.InnerDMSDPDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private final VersionManager manager = VersionManager.InstanceHolder.getInstance();

    @Test
    public void eachServiceTakesTheLowerVersionAndTheLocalDeviceCarriesIt() {
        InnerDMSDPDevice local = new InnerDMSDPDevice("local", 1);
        InnerDMSDPDevice remote = new InnerDMSDPDevice("remote", 2);
        remote.putProperty(2016, "{\"2\":5,\"4\":1,\"8\":3,\"x\":2}");
        // For service 2 the remote offers 5 and 2 is kept. Service 4 keeps 1 and service 8 keeps
        // 1, not 3, so the local side offers 2 and 1 there. The key "x" is not a number and is
        // skipped, which leaves three entries.
        manager.negotiateVersion(local, remote);
        assertEquals(Integer.valueOf(2), manager.versionMap.get("remote").get(2));
        assertEquals(Integer.valueOf(1), manager.versionMap.get("remote").get(4));
        assertEquals(Integer.valueOf(1), manager.versionMap.get("remote").get(8));
        assertEquals(3, manager.versionMap.get("remote").size());

        // the peer stores what the local device sent
        InnerDMSDPDevice peerView = new InnerDMSDPDevice("local", 1);
        // The property is copied from what negotiation left on the local device, the bytes that
        // would be sent to the peer.
        peerView.properties.put(2016, local.getProperty(2016));
        manager.storeVersion(peerView);
        // Storing that property under "local" gives the same map negotiation made under "remote".
        assertEquals(manager.versionMap.get("remote"), manager.versionMap.get("local"));
    }

    @Test
    public void missingVersionFallsBackToDefaults() {
        InnerDMSDPDevice local = new InnerDMSDPDevice("local", 1);
        InnerDMSDPDevice remote = new InnerDMSDPDevice("old", 2);
        // The old device carries only property 1001 and no version property at all.
        remote.putProperty(1001, 3);
        manager.negotiateVersion(local, remote);
        assertEquals(VersionManager.defaultVersions(), manager.versionMap.get("old"));
        manager.storeVersion(remote);
        // storeVersion on the same device also falls back to defaults instead of clearing or
        // keeping a partial entry.
        assertEquals(VersionManager.defaultVersions(), manager.versionMap.get("old"));
    }
}
