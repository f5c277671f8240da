/*
 * The start: the host's part that runs the app in Robolectric, the Android host here. It serves
 * what a device has beside the app (DeviceHost) and prints it, creates the app from its manifest,
 * starts each service through the intent that the code binds it with, binds it as a client does,
 * and prints what the service handed out and what the first call on it answered; then the jobs
 * that rest on the device: the sink's trusted devices and the source's soft-bus discovery. It is
 * not a test: `AppHost.main` runs it once and exits.
 */
package com.huawei.dmsdp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.discover.SoftBusDiscoverProxy;
import com.huawei.dmsdpdevice.devicedb.DeviceOperator;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPAdapterAgent;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.hwddmp.client.DiscoverManager;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String PACKAGE = "com.huawei.dmsdp";

    private static final String SOURCE = "source service";

    private static final String SINK = "sink service, action com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE";

    /** The binder that reached the client, by service. */
    private final Map<String, IBinder> bound = new LinkedHashMap<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        new DeviceHost(app).serveAll().served.forEach(line -> System.out.println("serves " + line));
        System.out.println("app " + app.getPackageName() + " (" + app.getClass().getName() + ")");
        for (Map.Entry<String, Intent> entry : clientIntents().entrySet()) {
            System.out.println(entry.getKey() + ": " + bind(app, entry.getKey(), entry.getValue()));
        }
        try {
            trustedDevices(IDMSDPAdapterAgent.Stub.asInterface(bound.get(SINK)));
            softBusDiscovery(IDMSDPAdapter.Stub.asInterface(bound.get(SOURCE)));
        } catch (RemoteException | InterruptedException e) {
            System.out.println("job failed: " + e);
        }
    }

    /** A device stored on auth success, as the sink binder lists it, then deleted through it. */
    private static void trustedDevices(IDMSDPAdapterAgent sink) throws RemoteException {
        InnerDMSDPDevice peer = new InnerDMSDPDevice("peer-1", 2);
        peer.deviceName = "Peer";
        DeviceOperator.getInstance().addDevice(peer);
        List<DMSDPDevice> trusted = new ArrayList<>();
        sink.getTrustDeviceList(4, trusted);
        String listed = names(trusted);
        int deleted = trusted.isEmpty() ? -1 : sink.deleteTrustDevice(4, trusted.get(0).getDeviceId());
        trusted.clear();
        sink.getTrustDeviceList(4, trusted);
        System.out.println("sink trusted devices after DeviceOperator.addDevice: " + listed
            + "; deleteTrustDevice = " + deleted + ", then " + names(trusted));
    }

    private static String names(List<DMSDPDevice> devices) {
        List<String> names = new ArrayList<>();
        devices.forEach(device -> names.add(device.getDeviceName()));
        return names.toString();
    }

    /** startDiscover with the soft-bus protocol bit, as a system client of the source calls it. */
    private static void softBusDiscovery(IDMSDPAdapter source) throws RemoteException, InterruptedException {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        // a TV on the network, whose broadcast announces its display, camera and mic
        DeviceInfo tv = new DeviceInfo("tv-udid", "Living room TV", DeviceType.SMART_TV);
        tv.addConnectAddr(new ConnectAddr(ConnectType.LAN, "192.0.2.20", 0));
        tv.getCustDataMap().put(Capability.DVKIT, new byte[] {0x0B});
        DiscoverManager.setOnNetwork("tv-network-id", tv, true);
        List<String> found = new CopyOnWriteArrayList<>();
        IDiscoverListener listener = new IDiscoverListener.Stub() {
            @Override
            public void onDeviceFound(DMSDPDevice device) {
                found.add(device.getDeviceName());
            }

            @Override
            public void onDeviceLost(DMSDPDevice device) {
            }
        };
        int result = source.startDiscover(6, 0x200, 0, 0, listener);
        // the soft bus confirms the subscription once the discovery round has started
        boolean confirmed = false;
        for (int i = 0; i < 50 && !(confirmed && !found.isEmpty()); i++) {
            Thread.sleep(20);
            confirmed = ShadowLog.getLogs().stream()
                .anyMatch(item -> "SoftBusDiscoverProxy:onDiscoverySuccess".equals(item.msg));
        }
        System.out.println("source startDiscover(protocol 0x200) by the system = " + result
            + "; soft-bus discovery running: " + SoftBusDiscoverProxy.getInstance().isAvailable()
            + ", subscription confirmed: " + confirmed + ", found: " + found);
        source.stopDiscover(6, 0x200, listener);
        DiscoverManager.setOnNetwork("tv-network-id", tv, false);
    }

    /** Each service as the code reaches it: by component, by action, or with the extras it reads. */
    private static Map<String, Intent> clientIntents() {
        Map<String, Intent> intents = new LinkedHashMap<>();
        intents.put("source service, bindMode=modeAuthcation",
            component("com.huawei.dmsdp.DMSDPService").putExtra("bindMode", "modeAuthcation"));
        intents.put(SOURCE, component("com.huawei.dmsdp.DMSDPService"));
        intents.put(SINK, new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage(PACKAGE));
        intents.put("input service", component("com.huawei.feature.input.DMSDPInputService"));
        intents.put("local-app service", component("com.huawei.dmsdp.DMSDPLocalAppService"));
        intents.put("camera remote-control service", component("com.huawei.dmsdp.DMSDPCameraRemoteCtrlService"));
        return intents;
    }

    private static Intent component(String className) {
        return new Intent().setComponent(new ComponentName(PACKAGE, className));
    }

    private String bind(Application app, String name, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return "no service in the manifest answers " + intent;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Class<? extends android.app.Service> serviceClass;
        try {
            serviceClass = Class.forName(component.getClassName()).asSubclass(android.app.Service.class);
        } catch (ClassNotFoundException e) {
            return component.getClassName() + " is not in the build";
        }
        // The host creates the service and hands its binder to the client that binds it.
        android.app.Service service = Robolectric.buildService(serviceClass, intent).create().get();
        IBinder handedOut = service.onBind(intent);
        if (handedOut == null) {
            return "onBind handed out no binder";
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, handedOut);
        app.bindService(new Intent(intent).setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                bound.put(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        IBinder binder = bound.get(name);
        if (binder == null) {
            return "bound, but no binder reached the client";
        }
        try {
            String descriptor = binder.getInterfaceDescriptor();
            return "handed out " + descriptor + "; " + firstCall(app, descriptor, binder);
        } catch (RemoteException e) {
            return "binder died: " + e;
        }
    }

    /** hasInit where the interface has it; else its gate call with this app's package name. */
    private static String firstCall(Application app, String descriptor, IBinder binder) {
        try {
            Class<?> type = Class.forName(descriptor);
            Object proxy = Class.forName(descriptor + "$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
            for (Method method : type.getMethods()) {
                if (method.getName().equals("hasInit") && method.getParameterCount() == 0) {
                    return "hasInit() = " + method.invoke(proxy);
                }
                if (method.getName().equals("getAuthcation") && method.getParameterCount() == 1) {
                    Object adapter = method.invoke(proxy, app.getPackageName());
                    return "getAuthcation(" + app.getPackageName() + ") = "
                        + (adapter == null ? "null" : ((IBinder) adapter).getInterfaceDescriptor());
                }
            }
            return "no first call";
        } catch (ReflectiveOperationException | RemoteException e) {
            return "first call failed: " + (e.getCause() != null ? e.getCause() : e);
        }
    }
}
