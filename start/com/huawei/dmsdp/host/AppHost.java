/*
 * The start: the host's part that runs the app in Robolectric, the Android host here. It creates
 * the app from its manifest, starts each service through the intent that the code binds it with,
 * binds it as a client does, and prints what the service handed out and what the first call on it
 * answered. It is not a test: `AppHost.main` runs it once and exits.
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
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String PACKAGE = "com.huawei.dmsdp";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app " + app.getPackageName() + " (" + app.getClass().getName() + ")");
        for (Map.Entry<String, Intent> entry : clientIntents().entrySet()) {
            System.out.println(entry.getKey() + ": " + bind(app, entry.getValue()));
        }
    }

    /** Each service as the code reaches it: by component, by action, or with the extras it reads. */
    private static Map<String, Intent> clientIntents() {
        Map<String, Intent> intents = new LinkedHashMap<>();
        intents.put("source service, bindMode=modeAuthcation",
            component("com.huawei.dmsdp.DMSDPService").putExtra("bindMode", "modeAuthcation"));
        intents.put("source service", component("com.huawei.dmsdp.DMSDPService"));
        intents.put("sink service, action com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE",
            new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage(PACKAGE));
        intents.put("input service", component("com.huawei.feature.input.DMSDPInputService"));
        intents.put("local-app service", component("com.huawei.dmsdp.DMSDPLocalAppService"));
        intents.put("camera remote-control service", component("com.huawei.dmsdp.DMSDPCameraRemoteCtrlService"));
        return intents;
    }

    private static Intent component(String className) {
        return new Intent().setComponent(new ComponentName(PACKAGE, className));
    }

    private static String bind(Application app, Intent intent) {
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
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(intent).setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        if (bound[0] == null) {
            return "bound, but no binder reached the client";
        }
        try {
            String descriptor = bound[0].getInterfaceDescriptor();
            return "handed out " + descriptor + "; " + firstCall(app, descriptor, bound[0]);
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
