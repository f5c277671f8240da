/*
 * Checks that the lbs Parcelable types survive marshalling. One test sends two geofence requests
 * through a binder proxy to HwLBSService and inspects what the service stored. The other test
 * writes each cell, wifi and indoor type to a Parcel, reads it back with its CREATOR and compares
 * the bytes of both writes.
 */
package com.huawei.lbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.lbs.cellfence.CellFenceAddResult;
import com.huawei.lbs.cellfence.CellFenceDownData;
import com.huawei.lbs.cellfence.CellFenceRequest;
import com.huawei.lbs.cellfence.CellFenceRequestAdvance;
import com.huawei.lbs.cellfence.CellFenceStatus;
import com.huawei.lbs.geofence.HmsGeofenceRequest;
import com.huawei.lbs.geofence.Point;
import com.huawei.lbs.locationdb.IndoorDBInfo;
import com.huawei.lbs.wififence.WifiFenceAddResult;
import com.huawei.lbs.wififence.WifiFenceRequest;
import com.huawei.lbs.wififence.WifiFenceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LbsParcelTest {
    @Test
    public void geofenceListCrossesTheBinderWithEveryItemIntact() throws Exception {
        HwLBSService lbs = Robolectric.setupService(HwLBSService.class);
        // Wrapping the service binder in the generated Proxy makes addGeofence marshal the list
        // through a Parcel instead of calling the service directly.
        IHuaweiHiGeoService remote = new IHuaweiHiGeoService.Stub.Proxy(lbs.onBind(null));
        // The three-argument constructor is expected to come out with approximateFlag 1, and the
        // seven-argument one with 0.
        HmsGeofenceRequest merged = new HmsGeofenceRequest(new Point(30.0, 120.0), 110, -1L);
        HmsGeofenceRequest plain = new HmsGeofenceRequest(new Point(31.0, 121.0), 80, 100, 3, 1, 2, 5);

        // The lookups below use these returned ids as the keys under which the service stored each
        // request.
        assertArrayEquals(new int[] {1, 2}, remote.addGeofence(Arrays.asList(merged, plain), "pkg"));

        assertEquals(1, lbs.geofences.get(1).approximateFlag);
        HmsGeofenceRequest second = lbs.geofences.get(2);
        assertEquals(31.0, second.point.latitude, 0);
        assertEquals(121.0, second.point.longitude, 0);
        assertEquals(80, second.radius, 0);
        // Each field of the plain request is read back in constructor order, so a value read into
        // the wrong member shows up in the wrong slot.
        assertArrayEquals(new int[] {100, 3, 1, 2, 5, 0},
                new int[] {second.accuracy, second.responsiveness, second.type, second.mode, second.extra,
                    second.approximateFlag});
    }

    @Test
    public void cellWifiAndIndoorParcelsReadBackAsWritten() {
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(7, 8));
        ArrayList<Byte> bytes = new ArrayList<>(Arrays.asList((byte) 1, (byte) 2));
        assertRoundTrip(new CellFenceAddResult(3, ids), CellFenceAddResult.CREATOR);
        assertRoundTrip(new CellFenceDownData(1, ids), CellFenceDownData.CREATOR);
        assertRoundTrip(new CellFenceRequest(1, ids, 4, 5), CellFenceRequest.CREATOR);
        assertRoundTrip(new CellFenceRequestAdvance(1, new ArrayList<>(Arrays.asList(9L)), 4, 5),
                CellFenceRequestAdvance.CREATOR);
        assertRoundTrip(new CellFenceStatus(1, 2, 3), CellFenceStatus.CREATOR);
        assertRoundTrip(new WifiFenceAddResult(1, ids), WifiFenceAddResult.CREATOR);
        assertRoundTrip(new WifiFenceRequest(1, 50, bytes, 9), WifiFenceRequest.CREATOR);
        assertRoundTrip(new WifiFenceResult(1, 2), WifiFenceResult.CREATOR);
        // Area and floor differ, so a swap between the parcel and the constructor shows.
        assertRoundTrip(new IndoorDBInfo(10, 20, 30, 2, bytes), IndoorDBInfo.CREATOR);
    }

    private static <T extends Parcelable> void assertRoundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel written = Parcel.obtain();
        value.writeToParcel(written, 0);
        // Rewinds to the start; without this the creator would read from the end of the written
        // data.
        written.setDataPosition(0);
        T copy = creator.createFromParcel(written);
        // The read must consume exactly the bytes that were written, no fewer and no more.
        assertEquals(written.dataSize(), written.dataPosition());
        Parcel rewritten = Parcel.obtain();
        copy.writeToParcel(rewritten, 0);
        // Writing the copy again and comparing bytes catches a field that is read into the wrong
        // member or dropped.
        assertArrayEquals(written.marshall(), rewritten.marshall());
        written.recycle();
        rewritten.recycle();
    }
}
