/*
 * Binder callback that takes wearable lists from phdkit and passes each device through
 * HiwearDiscover's conversion and notification; a null list is instead reported as an error with
 * the elapsed time.
 */
package com.huawei.dmsdp.discover;

import android.os.RemoteException;

import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventWearError;
import com.huawei.phdkit.DiscoveryListener;
import com.huawei.phdkit.DvLiteDevice;

import java.util.List;

final class HiwearDiscoveryListener extends DiscoveryListener.Stub {
	/**
	 * The discovery whose startTime gives elapsed times, and the filter whose receiver and
	 * protocol mask are used.
	 */
	final HiwearDiscover owner;
	final DiscoverProtocolFilter protocolFilter;

	HiwearDiscoveryListener(HiwearDiscover owner, DiscoverProtocolFilter protocolFilter) {
		this.owner = owner;
		this.protocolFilter = protocolFilter;
	}

	@Override
	public void onDevicesFound(List<DvLiteDevice> list) throws RemoteException {
		if (list == null) {
			DmsdpLog.logError("HiwearDiscover", "onDeviceFound: list is null");
			// Milliseconds since owner.startTime are narrowed to int for the report; the protocol
			// mask and the code 3 are passed through as they are.
			HieventWearError.reportError(protocolFilter.protocolMask,
					(int) (System.currentTimeMillis() - owner.startTime),
					3);
		} else {
			// Devices are converted and announced one at a time in list order. An empty list sends
			// nothing and logs a size of 0.
			for (DvLiteDevice device : list) {
				InnerDMSDPDevice mInnerDmsdpDevice = HiwearDiscover.getInnerDevice(device);
				HiwearDiscover.notifyDeviceFound(owner, mInnerDmsdpDevice, protocolFilter);
			}
			DmsdpLog.logDebug("HiwearDiscover", "hiwear onFound devices size " + list.size());
		}
	}
}
