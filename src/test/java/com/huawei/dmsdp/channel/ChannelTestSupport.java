package com.huawei.dmsdp.channel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Waits of the auth tests: they run the main looper, where the dialogs and events arrive.
 */
final class ChannelTestSupport {
    private ChannelTestSupport() {
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The alert dialog that is showing, once one shows. */
    static AlertDialog shownAlertDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
