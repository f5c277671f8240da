/*
 * Checks how the kit binds to the core service and relays queries, with the core served inside
 * Robolectric behind a forwarding binder so that every call is parcelled. serveCore must run
 * before connect, which constructs the kit and returns the single bind result it reports. The
 * manager singleton and the core service's static HOMES, DEVICES and NEARBY collections outlive a
 * test, so tearDown releases and clears them. Tests fill those collections to shape the core's
 * replies.
 */
package com.huawei.hilink.framework.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.huawei.hilink.framework.aidl.AiLifeCoreService;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.constant.Sources;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.entity.HomeInfoEntity;
import com.huawei.hilink.framework.kit.inner.AiLifeDeviceProxy;
import com.huawei.hilink.framework.kit.inner.StringListCallback;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HiLinkKitTest {
    /**
     * The target of every bind; setUp installs its package so that the package manager reports it
     * as present.
     */
    private static final ComponentName CORE = new ComponentName("com.huawei.hilink.framework",
        "com.huawei.hilink.framework.aidl.AiLifeCoreService");

    private final Application app = RuntimeEnvironment.getApplication();

    private final AiLifeProxyServiceManager manager = AiLifeProxyServiceManager.getInstance();

    private final List<Object[]> results = new ArrayList<>();

    /**
     * Stores each result as code, message and data; connect returns the first one.
     */
    private final ResultCallback<Object> record = (code, msg, data) -> results.add(new Object[] {code, msg, data});

    @Before
    public void setUp() {
        PackageInfo info = new PackageInfo();
        info.packageName = CORE.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        // Releasing drops the binding held by the singleton, so the next test binds anew.
        manager.release();
        AiLifeCoreService.HOMES.clear();
        AiLifeCoreService.DEVICES.clear();
        AiLifeCoreService.NEARBY.clear();
    }

    private void serveCore(int version) {
        Intent intent = new Intent().setComponent(CORE).putExtra("clientVersion", version);
        // The clientVersion handed to the served core decides the outcome code against the 39 that
        // the kit sends.
        IBinder service = Robolectric.buildService(AiLifeCoreService.class, intent).create().get().onBind(intent);
        // Without a local interface the kit talks through the parcelling proxy, as to another app.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Code, data, reply and flags pass through unchanged, so only the parcelling
                // differs from a direct call.
                return service.transact(code, data, reply, flags);
            }
        };
        // Later binds to CORE receive this forwarding binder; calling serveCore again replaces it
        // for the next connect.
        shadowOf(app).setComponentNameAndServiceForBindService(CORE, remote);
    }

    private Object[] connect() {
        // Robolectric reports an unbind as a disconnect: let earlier ones pass first.
        shadowOf(Looper.getMainLooper()).idle();
        results.clear();
        // Creating the kit starts the bind, but the result only arrives once the main looper is
        // idled, where the connection callback is delivered.
        new HiLinkKit(app, record);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result per connect is required; a second would come from a stray disconnect
        // or rebind report.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void connectsToTheCoreServiceOfTheSameVersion() {
        serveCore(39);
        Object[] result = connect();
        assertEquals(0, result[0]);
        assertEquals("bind service success", result[1]);
        // The kit holds a proxy, not the forwarding Binder itself.
        assertFalse(manager.coreService instanceof Binder);
        // The recorded bind intent names CORE and carries clientVersion 39, the version the kit
        // sends.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(CORE, bound.getComponent());
        assertEquals(39, bound.getIntExtra("clientVersion", 0));
    }

    @Test
    public void versionOutcomesAndServiceLoss() {
        serveCore(40);
        // A core handed 40, one above the kit's 39, reports code 1, and one handed 38 reports 2;
        // release runs between attempts so that each connect binds again.
        assertEquals(1, connect()[0]);
        manager.release();
        serveCore(38);
        assertEquals(2, connect()[0]);
        manager.release();
        serveCore(0);
        // With version 0 the result is -2 and no core service is kept.
        assertEquals(-2, connect()[0]);
        assertNull(manager.coreService);

        // A lost service is released and announced in the app.
        List<String> received = new ArrayList<>();
        // The receiver is registered before the loss so that it catches the broadcast, which only
        // arrives after the main looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.huawei.ailife.broadcast.remoteServiceException"));
        serveCore(39);
        assertEquals(0, connect()[0]);
        // Calling the connection callback directly simulates the loss: the core reference is
        // cleared at once, and the broadcast follows only after idling.
        manager.serviceConnection.onServiceDisconnected(CORE);
        assertNull(manager.coreService);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void rebindsAfterTheBindingDies() {
        serveCore(39);
        connect();
        results.clear();
        // Held until the disconnect that Robolectric reports for the unbind has passed.
        shadowOf(manager.handler.getLooper()).pause();
        // A dead binding drops the core reference at once, and the rebind is queued on the
        // manager's handler.
        manager.serviceConnection.onBindingDied(CORE);
        assertNull(manager.coreService);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager.handler.getLooper()).idle();
        // Releasing the handler lets the rebind run, and the last main-looper idle delivers its
        // connection, whose code 0 is the first result since the list was cleared.
        shadowOf(manager.handler.getLooper()).unPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.coreService);
        assertEquals(0, results.get(0)[0]);
    }

    @Test
    public void queriesHomesAndTheDevicesOfAHome() {
        serveCore(39);
        connect();
        Map<String, Object> home = new HashMap<>();
        home.put("homeId", "h1");
        home.put("role", "owner");
        // The served core answers from HOMES and DEVICES; devices are keyed by home id, so only
        // queries for h1 see this lamp.
        AiLifeCoreService.HOMES.add(home);
        Map<String, Object> device = new HashMap<>();
        device.put("devId", "d1");
        device.put("devName", "Lamp");
        AiLifeCoreService.DEVICES.put("h1", Collections.singletonList(device));

        List<List<HomeInfoEntity>> homes = new ArrayList<>();
        // The reply arrives before the call returns, since it is checked right after; the map keys
        // homeId and role come back as entity fields.
        AiLifeDeviceProxy.getInstance().getHomes((code, msg, list) -> homes.add(list));
        assertEquals("h1", homes.get(0).get(0).homeId);
        assertEquals("owner", homes.get(0).get(0).role);

        List<List<HiLinkDeviceEntity>> devices = new ArrayList<>();
        // The device map's devId comes back as deviceId, while devName keeps its name.
        HiLinkKit.queryDevices(Sources.DataSource.FROM_CLOUD, "h1", (code, msg, list) -> devices.add(list));
        assertEquals("d1", devices.get(0).get(0).deviceId);
        assertEquals("Lamp", devices.get(0).get(0).devName);
    }

    @Test
    public void startsAndStopsALocalScan() throws Exception {
        serveCore(39);
        connect();
        // NEARBY holds raw JSON strings, and the served core returns them as they are.
        AiLifeCoreService.NEARBY.add("{\"devId\":\"d2\"}");
        Map<Integer, List<String>> replies = new HashMap<>();
        // The replies map keeps the last data for each code: 9101 carries the nearby list, and the
        // first element under 9104 is used as the id for queryHelp.
        manager.coreService.k("{\"plugin\":\"dmsdp\"}",
            new StringListCallback(AiLifeDeviceProxy.getInstance(), (code, msg, data) -> replies.put(code, (List<String>) data)));
        assertEquals(Arrays.asList("{\"devId\":\"d2\"}"), replies.get(9101));
        String scanId = replies.get(9104).get(0);

        List<Integer> codes = new ArrayList<>();
        // The same id works once: the first query answers 0 and the repeat -1.
        HiLinkKit.queryHelp(scanId, (code, msg) -> codes.add(code));
        HiLinkKit.queryHelp(scanId, (code, msg) -> codes.add(code));
        assertEquals(Arrays.asList(0, -1), codes);
    }

    @Test
    public void aPluginCommandWithoutTransIdFails() {
        serveCore(39);
        connect();
        Map<String, Object> device = new HashMap<>();
        device.put("devId", "d1");
        AiLifeCoreService.DEVICES.put("h1", Collections.singletonList(device));
        Map<String, Object> command = new HashMap<>();
        command.put("plugin", "dmsdp");
        // The command has no transId key; although the other fields are set and device d1 exists,
        // the single reply is -1.
        command.put("commandType", 2);
        command.put("deviceId", "d1");
        command.put("data", "{\"port\":5555}");
        List<Integer> codes = new ArrayList<>();
        HiLinkKit.invokeService(command, (code, msg, data) -> codes.add(code));
        assertEquals(Arrays.asList(-1), codes);
    }

    @Test
    public void callsWithoutServiceOrWithBadParametersAreAnswered() {
        List<Integer> codes = new ArrayList<>();
        // No core is served here: an empty id, an empty command map and a null source fail their
        // argument checks with -4, while valid arguments reach the missing service and get -1.
        HiLinkKit.queryHelp("", (code, msg) -> codes.add(code));
        HiLinkKit.queryHelp("scan", (code, msg) -> codes.add(code));
        HiLinkKit.invokeService(new HashMap<>(), (code, msg, data) -> codes.add(code));
        HiLinkKit.queryDevices(null, "h1", (code, msg, data) -> codes.add(code));
        HiLinkKit.queryDevices(Sources.DataSource.FROM_LOCAL, "h1", (code, msg, data) -> codes.add(code));
        assertEquals(Arrays.asList(-4, -1, -4, -4, -1), codes);
        // None of these failures leaves a callback waiting in the manager.
        assertTrue(manager.callbacks.isEmpty());
    }
}
