// Stand-in for the cast app SDK's IAidlMediaPlayerListener binder: a media player listener handed
// to the cast app. Nothing in this app implements or calls it, so it declares no calls.
package com.huawei.android.airsharing.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAidlMediaPlayerListener extends IInterface {
    abstract class Stub extends Binder implements IAidlMediaPlayerListener {
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.api.IAidlMediaPlayerListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAidlMediaPlayerListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAidlMediaPlayerListener) {
                return (IAidlMediaPlayerListener) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final class Proxy implements IAidlMediaPlayerListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
