package com.huawei.hwkitassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.huawei.hmskit.HmsTestHost;
import com.huawei.hmskit.kitsupport.api.client.KitApiClientImpl;
import com.huawei.hwkitassistant.compatibility.VersionUpdateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KitAssistantTest {
    /**
     * This is the action of the update check answer, and the receiver is matched on it.
     */
    private static final String CHECK_RESPONSE = "com.huawei.systemserver.updater.action.RESPONSE_CHECK_UPDATE";

    private final List<String> results = new ArrayList<>();
    private KitAssistant assistant;

    @Before
    public void connect() {
        HmsTestHost.install(20800000, true);
        assistant = new KitAssistant(RuntimeEnvironment.getApplication(), "dmsdp");
        assistant.kitManager.agent.setAppBindListener((uid, code) -> results.add("bound " + uid + " " + code));
        assistant.kitManager.connect(result -> results.add("init " + result));
        // Idling lets the connect finish, so init 0 leads every expected list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appBindPullsPermissionsAndSignatureThenAnswersFromTheCache() {
        HmsTestHost.installApp("com.example.caller", 10123, "android.permission.CAMERA");
        // This is asserted with no idle after it, so with a live connection the bind result
        // arrives before onAppBind returns.
        assistant.onAppBind("123", 10123);
        assertEquals("[init 0, bound 10123 0]", results.toString());
        // The answers match the permission list that installApp declared for uid 10123.
        assertTrue(assistant.kitManager.agent.checkPermission(10123, "android.permission.CAMERA"));
        assertFalse(assistant.kitManager.agent.checkPermission(10123, "android.permission.RECORD_AUDIO"));
    }

    @Test
    public void bindWhileSuspendedReconnectsAndIsReplayed() {
        HmsTestHost.installApp("com.example.caller", 10123, "android.permission.CAMERA");
        ((KitApiClientImpl) assistant.kitManager.kitClient).onServiceDisconnected(HmsTestHost.KIT_SERVICE);
        // The disconnect call just above puts the client in the suspended state without stopping
        // the host. The bind made now records nothing until the main looper runs.
        assistant.onAppBind("123", 10123);
        assertEquals("[init 0]", results.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init 0, bound 10123 0]", results.toString());
        assertTrue(assistant.kitManager.agent.checkPermission(10123, "android.permission.CAMERA"));
    }

    @Test
    public void connectRegistersTheUpdateReceiverUntilTheAnswer() {
        assertTrue(updateReceiverRegistered());
        // Answers the update check with the extras the receiver reads; once the receiver has
        // handled the answer, it is unregistered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CHECK_RESPONSE)
                .putExtra("has_new_version", true).putExtra("version", "1.2.3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updateReceiverRegistered());
    }

    private static boolean updateReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof VersionUpdateReceiver
                        && wrapper.intentFilter.hasAction(CHECK_RESPONSE));
    }
}
