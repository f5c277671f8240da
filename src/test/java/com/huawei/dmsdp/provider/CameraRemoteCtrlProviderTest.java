/*
 * Registers CameraRemoteCtrlProvider under its authority with Robolectric and exercises it through
 * the application's ContentResolver. One test takes a row for udid watch1 through insert, an
 * update of status to 1, a query and a delete. The other test sends each operation to a child path
 * of the table. It expects null or 0 from each call and an empty table afterwards.
 */
package com.huawei.dmsdp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraRemoteCtrlProviderTest {
    /**
     * The table URI the provider is expected to match. A child path such as
     * .../camera_remote_ctrl/1 is expected not to match.
     */
    private static final Uri TABLE = Uri.parse("content://com.huawei.dmsdp.provider/camera_remote_ctrl");

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Installs the provider under the authority used in TABLE, so the resolver routes calls to
        // it.
        Robolectric.setupContentProvider(CameraRemoteCtrlProvider.class, "com.huawei.dmsdp.provider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * last_use_time is fixed at 1000; only udid and status vary between calls.
     */
    private static ContentValues row(String udid, int status) {
        ContentValues values = new ContentValues();
        values.put("udid", udid);
        values.put("status", status);
        values.put("last_use_time", 1000L);
        return values;
    }

    @Test
    public void rowsOfTheTableAreInsertedQueriedUpdatedAndDeleted() {
        Uri inserted = resolver.insert(TABLE, row("watch1", 0));
        // The returned URI is the table URI followed by a slash and the new row's id.
        assertTrue(inserted.toString().startsWith(TABLE + "/"));

        // The selection and its argument match the single inserted row, so exactly one row is
        // updated.
        assertEquals(1, resolver.update(TABLE, row("watch1", 1), "udid=?", new String[] {"watch1"}));
        try (Cursor cursor = resolver.query(TABLE, new String[] {"status"}, "udid=?", new String[] {"watch1"},
                null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }

        assertEquals(1, resolver.delete(TABLE, "udid=?", new String[] {"watch1"}));
        try (Cursor cursor = resolver.query(TABLE, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void otherPathsOfTheAuthorityMatchNothing() {
        Uri other = Uri.parse("content://com.huawei.dmsdp.provider/camera_remote_ctrl/1");

        assertNull(resolver.insert(other, row("watch2", 0)));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(0, resolver.update(other, row("watch2", 1), null, null));
        assertEquals(0, resolver.delete(other, null, null));
        // An empty table afterwards shows that the rejected insert wrote nothing.
        try (Cursor cursor = resolver.query(TABLE, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
