// Stand-in for the HiLink framework's service behind IHilinkService (another app): services are
// the contexts that registered a request handler; discover finds them by service type, a call is
// handed to the handler of the call's package, and connect/disconnect keep the connected devices
// and tell the connection-state callbacks.
package com.huawei.hilink.framework.aidl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, in one binder per service instance, the request handlers by context name, the connected
 * device ids and the connection-state callbacks. discover only checks whether a handler is
 * registered under the request's service type, and if so reports one record named after that type.
 * reportCall and sendCall hand the request to the handler registered under its package name.
 * connect adds the device and broadcasts state 1; disconnect broadcasts 0 only for a device it
 * holds. registerIntent keeps nothing, and featureName is ignored throughout.
 */
public class HilinkService extends Service {
    private final IHilinkService.Stub binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static final class ServiceBinder extends IHilinkService.Stub {
        private final Map<String, IRequestHandler> handlers = new ConcurrentHashMap<>();

        private final Set<String> connected = ConcurrentHashMap.newKeySet();

        private final RemoteCallbackList<IConnectionStateCallback> stateCallbacks = new RemoteCallbackList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int discover(DiscoverRequest request, IServiceFoundCallback callback) throws RemoteException {
            if (request == null || callback == null) {
                return -1;
            }
            if (!handlers.containsKey(request.serviceType)) {
                callback.onError(-1);
                return 0;
            }
            ServiceRecord.Builder builder = new ServiceRecord.Builder();
            builder.name = request.serviceType;
            callback.onServiceFound(new ServiceRecord(builder, (byte) 0));
            return 0;
        }

        @Override
        public int registerHandler(String contextName, String featureName, IRequestHandler handler) {
            if (contextName == null || handler == null) {
                return -1;
            }
            handlers.put(contextName, handler);
            return 0;
        }

        @Override
        public int registerIntent(String contextName, String featureName, PendingIntent pendingIntent) {
            if (contextName == null || pendingIntent == null) {
                return -1;
            }
            return 0;
        }

        @Override
        public int connect(ConnectRequest request, IConnectResultCallback callback) throws RemoteException {
            if (request == null || callback == null) {
                return -1;
            }
            connected.add(request.deviceId);
            callback.onConnectResult(0);
            notifyState(1);
            return 0;
        }

        @Override
        public void disconnect(String deviceId) throws RemoteException {
            if (connected.remove(deviceId)) {
                notifyState(0);
            }
        }

        @Override
        public int reportCall(int serviceMode, String operationType, CallRequest request) throws RemoteException {
            IRequestHandler handler = request == null ? null : handlers.get(request.packageName);
            if (handler == null) {
                return -1;
            }
            handler.handleRequest(request);
            return 0;
        }

        @Override
        public int sendCall(CallRequest request, IResponseCallback response) throws RemoteException {
            if (request == null || response == null) {
                return -1;
            }
            IRequestHandler handler = handlers.get(request.packageName);
            if (handler == null) {
                response.onResponse(-1, "no handler for " + request.packageName);
                return 0;
            }
            handler.handleRequest(request);
            response.onResponseCode(0);
            return 0;
        }

        @Override
        public void addConnectionStateCallback(IConnectionStateCallback callback) {
            stateCallbacks.register(callback);
        }

        @Override
        public void removeConnectionStateCallback(IConnectionStateCallback callback) {
            stateCallbacks.unregister(callback);
        }

        private void notifyState(int state) throws RemoteException {
            int count = stateCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    stateCallbacks.getBroadcastItem(i).onConnectionStateChanged(state);
                }
            } finally {
                stateCallbacks.finishBroadcast();
            }
        }
    }
}
