/*
 * Checks that DeviceData keeps its fields through a parcel write and read. roundTrip writes a
 * fixed name, status, mode and version together with the byte array under test, then appends a
 * marker and rewinds to the start. It reads the object back through CREATOR and asserts both the
 * marker and the scalar fields. The tests then check only the returned data array.
 */
package com.huawei.phdkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    private static DeviceData roundTrip(byte[] data) {
        DeviceData out = new DeviceData();
        out.name = "watch";
        out.status = 3;
        out.mode = 1;
        out.data = data;
        out.version = 2;
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0 is the plain write, not a return-value write.
            out.writeToParcel(parcel, 0);
            // A value written after the parcel shows whether the reader stopped at its end.
            parcel.writeInt(77);
            parcel.setDataPosition(0);
            DeviceData in = DeviceData.CREATOR.createFromParcel(parcel);
            assertEquals(77, parcel.readInt());
            assertEquals("watch", in.name);
            assertEquals(3, in.status);
            assertEquals(1, in.mode);
            assertEquals(2, in.version);
            return in;
        } finally {
            // Recycled in finally so a failed assertion still hands the parcel back to the pool.
            parcel.recycle();
        }
    }

    @Test
    public void parcelRoundTripKeepsTheFields() {
        assertArrayEquals(new byte[] {1, 2, 3}, roundTrip(new byte[] {1, 2, 3}).data);
    }

    @Test
    public void emptyMissingAndOversizedDataReadBackAsNullWithoutShiftingTheRest() {
        assertNull(roundTrip(new byte[0]).data);
        assertNull(roundTrip(null).data);
        // An array of exactly PARCEL_MAX_LENGTH bytes already reads back as null, and the marker
        // check inside roundTrip shows the reader still ended where the writer did.
        assertNull(roundTrip(new byte[DeviceData.PARCEL_MAX_LENGTH]).data);
    }
}
