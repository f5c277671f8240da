/*
 * Checks under Robolectric that the permission description screen opens an alert dialog listing
 * five statements, with a subtitle that mentions the count, and that pressing the dialog's
 * positive button finishes the activity.
 */
package com.huawei.dmsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionDescriptionDialogTest {
    @Test
    public void dialogListsTheFiveStatementsAndClosesTheScreen() {
        ActivityController<PermissionDescriptionDialog> controller =
                Robolectric.buildActivity(PermissionDescriptionDialog.class).setup();
        // Robolectric records alert dialogs as they are shown, so the latest one here is the
        // dialog the screen opened during setup().
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.permission_statements_listview);
        assertEquals(5, list.getAdapter().getCount());
        TextView sub = dialog.findViewById(R.id.dmsdp_permission_statements_title_text_sub);
        // The subtitle only has to contain the digit 5 somewhere, which matches the five adapter
        // rows counted above.
        assertTrue(sub.getText().toString().contains("5"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any tasks the click queued before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }
}
