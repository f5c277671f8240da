/*
 * Defines a Binder interface for a media-projection player manager, with the code that carries
 * each of its calls between processes. A client calls Stub.asInterface on an IBinder. If the
 * service object lives in the same process, the client gets that object. Otherwise it gets a
 * Proxy, which writes each call's arguments into a Parcel, sends them with a numeric code and
 * decodes the reply. On the serving side, Stub.onTransact reads the same code, checks the
 * interface token, rebuilds the arguments in the same order, calls the abstract method and writes
 * the result back. Default answers with zero, false or null.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EHwTransportState;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.HwObject;
import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IAidlMediaPlayerListener;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;

import java.util.List;

/**
 * Each of the 76 abstract methods below is tied to exactly one transaction code, used by both
 * Proxy and Stub.onTransact. The codes run from 1 to 76 and none is reused. Adding a method means
 * picking an unused code and writing matching marshalling on both sides, in the same argument
 * order. Every method declares RemoteException because a call made through Proxy crosses a process
 * boundary.
 */
public interface IAidlHwPlayerManager extends IInterface {

    /**
     * Fallback implementation in which every method does nothing and returns the zero value of its
     * type: 0, false or null. Every method except asBinder is final, so a subclass of Default
     * cannot change any of these answers. A caller cannot tell these answers apart from real
     * results of zero, false or null.
     */
    class Default implements IAidlHwPlayerManager {
        @Override
        public IBinder asBinder() {
            // With no Binder object behind this instance, it has no identity that can be sent to
            // another process. Passing it where a binder is written would send a null reference.
            return null;
        }

        /**
         * Empty body: release has no effect on a Default instance.
         */
        @Override
        public final void release() throws RemoteException {
        }

        @Override
        public final int sendBytes(int deviceID, int streamType, byte[] key) throws RemoteException {
            // Answers 0 regardless of the device, stream type or bytes given.
            return 0;
        }

        @Override
        public final int addServer(HwServer addServer) throws RemoteException {
            return 0;
        }

        @Override
        public final List<HwServer> getServers() throws RemoteException {
            // Null rather than an empty list, so a caller that iterates the result must check for
            // null first.
            return null;
        }

        @Override
        public final HwServer getCurrentServer() throws RemoteException {
            // Null here means no current server can be reported.
            return null;
        }

        @Override
        public final ProjectionDevice getDevice(int deviceID) throws RemoteException {
            return null;
        }

        @Override
        public final void registerListener(int type, IAidlHwListener listener) throws RemoteException {
        }

        @Override
        public final void unregisterListener(int type, IAidlHwListener listener) throws RemoteException {
        }

        @Override
        public final void setTransportState(int sessionID, EHwTransportState state) throws RemoteException {
        }

        @Override
        public final boolean isLive(int deviceID) throws RemoteException {
            return false;
        }

        @Override
        public final boolean playMedia(int code, HwMediaInfo mediaInfo, boolean needMute, HwObject hwObject) throws RemoteException {
            // Playback requests are refused with false, whatever the media info or mute flag.
            return false;
        }

        @Override
        public final HwMediaPosition getMediaPosition(int innerCode) throws RemoteException {
            return null;
        }

        @Override
        public final boolean setFlag(int sessionID, boolean flag) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isSupported(int deviceCode, String mediaInfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isRunning(int sessionID) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isReady(int sessionID) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isPlaying(int sessionID) throws RemoteException {
            return false;
        }

        @Override
        public final int getState() throws RemoteException {
            // Reports state 0, which is indistinguishable from a real state of 0 returned by a
            // service.
            return 0;
        }

        @Override
        public final boolean isPaused(int sessionID) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isSessionActive() throws RemoteException {
            return false;
        }

        @Override
        public final boolean isSeekable(int sessionID) throws RemoteException {
            return false;
        }

        @Override
        public final HwMediaInfo getMediaInfo(int code) throws RemoteException {
            return null;
        }

        @Override
        public final boolean isBusy() throws RemoteException {
            return false;
        }

        @Override
        public final int getProgress(int sessionID) throws RemoteException {
            return 0;
        }

        @Override
        public final boolean isStarted() throws RemoteException {
            return false;
        }

        @Override
        public final int getDuration(int sessionID) throws RemoteException {
            return 0;
        }

        @Override
        public final int getSessionCount() throws RemoteException {
            // Reports zero sessions.
            return 0;
        }

        @Override
        public final boolean isAvailable(int deviceCode) throws RemoteException {
            return false;
        }

        @Override
        public final String getDeviceName(int deviceId) throws RemoteException {
            return null;
        }

        @Override
        public final String getDeviceId(int deviceId) throws RemoteException {
            return null;
        }

        @Override
        public final boolean isConnectable(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isTrusted(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean playMediaOnDevice(int code, HwMediaInfo mediaInfo, ProjectionDevice device) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isEncrypted(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isHidden(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final int getCount() throws RemoteException {
            // Reports a count of 0.
            return 0;
        }

        @Override
        public final boolean isPaired(int FirstDeviceID, int SecondDeviceID) throws RemoteException {
            return false;
        }

        @Override
        public final void setResolution(int code, int resolution) throws RemoteException {
        }

        @Override
        public final void setMediaPosition(int code, HwMediaPosition mediaPosition) throws RemoteException {
        }

        @Override
        public final void setColorSet(ColorSet colorSet) throws RemoteException {
        }

        @Override
        public final boolean setMuted(int sessionId, boolean mute) throws RemoteException {
            return false;
        }

        @Override
        public final boolean seekTo(int code, long mediaPostion) throws RemoteException {
            return false;
        }

        @Override
        public final boolean resumePlayback(PlayInfo playInfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isCompatible(int deviceId, int ConnectType) throws RemoteException {
            return false;
        }

        @Override
        public final void setDisplayName(int deviceId, String displayName) throws RemoteException {
        }

        @Override
        public final void clearDisplayName(int deviceId, String displayName) throws RemoteException {
        }

        @Override
        public final boolean connectDevice(int deviceID, ProjectionDevice device) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isConnected(int deviceID) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setParameter(int sessionId, String key, String name) throws RemoteException {
            return false;
        }

        @Override
        public final boolean sendPacket(int FlagParam, byte[] BufferParam, int SizeParam, long TimateMs) throws RemoteException {
            return false;
        }

        @Override
        public final void registerRemoteProcessor(IRemoteCtrlEventProcessor remoteProcessor) throws RemoteException {
        }

        @Override
        public final String lookupValue(String key) throws RemoteException {
            // Null for every key, so lookups never find a value.
            return null;
        }

        @Override
        public final boolean authenticate(AuthenticationInfo info) throws RemoteException {
            return false;
        }

        @Override
        public final ConnectionInfo getConnectionInfo(int deviceId) throws RemoteException {
            return null;
        }

        @Override
        public final boolean deleteEntry(String key) throws RemoteException {
            return false;
        }

        @Override
        public final boolean connect(ConnectInfo connectInfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean play(PlayInfo info) throws RemoteException {
            return false;
        }

        @Override
        public final boolean registerPlayerListener(IAidlMediaPlayerListener listener) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isOnline(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean applyConfig(ConfigInfo info) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setEnabled(boolean enable) throws RemoteException {
            return false;
        }

        @Override
        public final boolean isEnabled(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException {
            return false;
        }

        @Override
        public final boolean startProjection(ProjectionDevice device) throws RemoteException {
            return false;
        }

        @Override
        public final boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setProperty(String key, String value) throws RemoteException {
            return false;
        }

        @Override
        public final String encodeConfig(ConfigInfo info) throws RemoteException {
            return null;
        }

        @Override
        public final CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException {
            // No capability response is produced, so callers get null instead of a
            // CapabilityResponse.
            return null;
        }

        @Override
        public final boolean showDialog(DialogInfo info) throws RemoteException {
            return false;
        }

        @Override
        public final boolean hasFeature(String feature) throws RemoteException {
            return false;
        }

        @Override
        public final GrabState getGrabState() throws RemoteException {
            return null;
        }

        @Override
        public final boolean isMirroring(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final int getStatus() throws RemoteException {
            return 0;
        }

        @Override
        public final boolean isCasting(int deviceId) throws RemoteException {
            return false;
        }

        @Override
        public final ICastSession getCastSession(int deviceId) throws RemoteException {
            // No cast session exists on a Default instance, so null is returned for any device id.
            return null;
        }

        @Override
        public final ICastSession createCastSession(ProjectionDevice device) throws RemoteException {
            // Creating a cast session on a Default instance yields null, whatever device is
            // passed.
            return null;
        }
    }

    /**
     * Service-side base class. A concrete service extends Stub and implements the abstract
     * methods, and the Binder framework calls onTransact for each incoming call. Stub is abstract
     * because it implements none of the interface methods itself; it only translates between
     * Parcels and calls.
     */
    public static abstract class Stub extends Binder implements IAidlHwPlayerManager {
        public Stub() {
            // attachInterface stores this object under the descriptor, so a later
            // queryLocalInterface with the same string returns this object. The string must equal
            // the one each Proxy writes with writeInterfaceToken and each case checks with
            // enforceInterface. If one copy changes alone, every remote call is rejected.
            attachInterface(this, "com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        }

        /**
         * Converts a raw IBinder into this interface. It picks a direct reference when the service
         * is local and a marshalling Proxy otherwise, so callers can use the result the same way
         * in both cases.
         */
        public static IAidlHwPlayerManager asInterface(IBinder binder) {
            if (binder == null) {
                // A null binder yields null rather than a Proxy around nothing, so callers must
                // check the result before use.
                return null;
            }
            // queryLocalInterface only finds an object when the binder lives in this process and
            // was attached under this exact descriptor. For a binder from another process it
            // returns null.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IAidlHwPlayerManager)) {
                // The instanceof test means an object attached under this descriptor that does not
                // implement IAidlHwPlayerManager is also treated as remote and wrapped in a Proxy,
                // instead of causing a ClassCastException.
                return new Proxy(binder);
            }
            // Same-process case: later calls run directly on the service object without any
            // Parcel. Parcelable arguments and results are therefore shared references rather than
            // copies, and changes one side makes to them are visible to the other.
            return (IAidlHwPlayerManager) queryLocalInterface;
        }

        public static IAidlHwPlayerManager getDefaultImpl() {
            // Returns whatever object is stored in Proxy.sDefaultImpl. Each Proxy method consults
            // it only after transact has returned false.
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared result holder for the boolean cases with codes 1, 2, 21, 26, 27, 28 and 63.
            // Each of them sets it to true only when the service method returned true. Being a
            // local, it starts false on every call.
            boolean _result = false;
            // Used only by code 34, which assigns it when the HwMediaInfo presence flag is
            // nonzero. On a 0 flag it stays null.
            HwMediaInfo _arg1 = null;
            switch (code) {
                // Descriptor query sent by the framework itself. It is answered without
                // enforceInterface or an exception header: the reply holds only the descriptor
                // string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    return true;
                }
                case 1: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it names a different interface. This stops a call meant
                    // for another interface from being decoded as this one.
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Java evaluates arguments left to right, so the session id is read first,
                    // then key, then name, matching Proxy.setParameter's write order. Swapping the
                    // two readString calls would silently exchange key and name, since both are
                    // strings.
                    if (setParameter(data.readInt(), data.readString(), data.readString())) {
                        _result = true;
                    }
                    reply.writeNoException();
                    // Booleans go back as an int, 1 for true and 0 for false. The Proxy treats any
                    // nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Code 2 carries one int device id in and one 0/1 int out.
                    if (isConnected(data.readInt())) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    List<HwServer> _result2 = getServers();
                    reply.writeNoException();
                    // writeTypedList writes the element count followed by each HwServer, or -1
                    // when the list is null. Proxy.getServers rebuilds the list with
                    // createTypedArrayList, which turns -1 back into null. A null list on the
                    // service side therefore reaches the caller as null, not as an empty list.
                    reply.writeTypedList(_result2);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Void method with an int then a string. The reply carries only the exception
                    // header, which Proxy.setDisplayName consumes with readException.
                    setDisplayName(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same byte layout as code 4, an int then a string, so only the code tells the
                    // two apart. Swapping codes 4 and 5 would not be caught by any read.
                    clearDisplayName(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    HwServer _arg0;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A leading int says whether a HwServer follows. 0 means the Proxy passed null
                    // and no object bytes are present; any other value means HwServer.CREATOR
                    // reads the object that follows. Reading the object without this check would
                    // misplace every later read.
                    if (0 != data.readInt()) {
                        _arg0 = HwServer.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result3 = addServer(_arg0);
                    reply.writeNoException();
                    // The int from addServer is written unchanged, including negative values, and
                    // Proxy.addServer returns it as is.
                    reply.writeInt(_result3);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Code 7 carries no arguments; data holds only the interface token checked
                    // above.
                    release();
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The listener arrives as a Binder reference, not as bytes.
                    // IAidlHwListener.Stub.asInterface wraps it so the service can call back into
                    // the process that registered it. The int type is read before the binder,
                    // matching the Proxy's write order.
                    registerListener(data.readInt(), com.huawei.android.airsharing.client.IAidlHwListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Layout identical to code 8: an int type, then the listener's binder.
                    // Matching this binder against an earlier registration is left to the
                    // service's unregisterListener.
                    unregisterListener(data.readInt(), com.huawei.android.airsharing.client.IAidlHwListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Four reads happen in argument order: the code, a flag and optional
                    // HwMediaInfo, a mute int, and a flag and optional HwObject. For example,
                    // Proxy.playMedia(5, null, true, obj) writes 5, 0, 1, 1 and then obj's fields.
                    // Here the 0 leaves mediaInfo null, the first 1 becomes needMute true, and the
                    // second 1 triggers HwObject.CREATOR.
                    boolean _result5 = playMedia(data.readInt(), 0 != data.readInt() ? HwMediaInfo.CREATOR.createFromParcel(data) : null, 0 != data.readInt() ? true : false, 0 != data.readInt() ? HwObject.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    HwMediaPosition _result6 = getMediaPosition(data.readInt());
                    reply.writeNoException();
                    // A null result is sent as a single 0. Otherwise it is 1 followed by the
                    // object written with flag 1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    // Proxy.getMediaPosition reads that int to decide whether to build a
                    // HwMediaPosition.
                    if (_result6 != null) {
                        reply.writeInt(1);
                        _result6.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The string may be null, because Parcel strings carry null. isSupported can
                    // therefore receive null as mediaInfo.
                    boolean _result7 = isSupported(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Codes 13 to 17 share one shape: one int session id in, one 0/1 int out. Only
                    // the method called differs.
                    boolean _result8 = isRunning(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result8 ? 1 : 0);
                    return true;
                }
                case 14: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same one-int-in, boolean-out shape as code 13, calling isReady.
                    boolean _result9 = isReady(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                }
                case 15: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same shape as code 13, calling isPlaying.
                    boolean _result10 = isPlaying(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result10 ? 1 : 0);
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same shape as code 13, calling isPaused.
                    boolean _result11 = isPaused(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result11 ? 1 : 0);
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same shape as code 13, calling isSeekable.
                    boolean _result12 = isSeekable(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result12 ? 1 : 0);
                    return true;
                }
                case 18: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    HwMediaInfo _result13 = getMediaInfo(data.readInt());
                    reply.writeNoException();
                    // Same nullable-object reply as code 11, here carrying a HwMediaInfo. A null
                    // info becomes a lone 0 int.
                    if (_result13 != null) {
                        reply.writeInt(1);
                        _result13.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    int _result14 = getProgress(data.readInt());
                    reply.writeNoException();
                    // The progress int is written raw, so any value the service returns, negative
                    // or not, reaches the caller unchanged.
                    reply.writeInt(_result14);
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Duration is sent as a 32-bit int, unlike seekTo's position in code 73, which
                    // travels as a 64-bit long.
                    int _result15 = getDuration(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result15);
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The first readInt becomes FirstDeviceID and the second SecondDeviceID. For
                    // Proxy.isPaired(3, 7), data holds 3 then 7 after the token, so isPaired(3, 7)
                    // runs here with the order kept.
                    if (isPaired(data.readInt(), data.readInt())) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 22: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Two ints in the order code, then resolution; void, so only the exception
                    // header goes back.
                    setResolution(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 23: {
                    HwMediaPosition _arg16;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    int _arg02 = data.readInt();
                    // The int code comes before the HwMediaPosition flag, matching
                    // Proxy.setMediaPosition, which writes the code before testing mediaPosition
                    // for null.
                    if (0 != data.readInt()) {
                        _arg16 = HwMediaPosition.CREATOR.createFromParcel(data);
                    } else {
                        _arg16 = null;
                    }
                    setMediaPosition(_arg02, _arg16);
                    reply.writeNoException();
                    return true;
                }
                case 24: {
                    EHwTransportState _arg17;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    int _arg03 = data.readInt();
                    // The transport state travels as a Parcelable read through
                    // EHwTransportState.CREATOR behind a presence flag, not as a bare int. A null
                    // state from the caller arrives here as null.
                    if (0 != data.readInt()) {
                        _arg17 = EHwTransportState.CREATOR.createFromParcel(data);
                    } else {
                        _arg17 = null;
                    }
                    setTransportState(_arg03, _arg17);
                    reply.writeNoException();
                    return true;
                }
                case 25: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    HwServer _result18 = getCurrentServer();
                    reply.writeNoException();
                    // Same nullable-object reply as code 11, carrying the current HwServer.
                    if (_result18 != null) {
                        reply.writeInt(1);
                        _result18.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 26: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The flag boolean arrives as an int, and any nonzero value becomes true.
                    if (setFlag(data.readInt(), 0 != data.readInt() ? true : false)) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 27: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same encoding as code 26: the session id, then the mute flag as an int where
                    // any nonzero value means true.
                    if (setMuted(data.readInt(), 0 != data.readInt() ? true : false)) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 28: {
                    ProjectionDevice _arg18;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    int _arg04 = data.readInt();
                    // The device id int precedes the ProjectionDevice presence flag. For
                    // connectDevice(4, null), data holds 4 then 0, and connectDevice receives 4
                    // and null.
                    if (0 != data.readInt()) {
                        _arg18 = ProjectionDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg18 = null;
                    }
                    if (connectDevice(_arg04, _arg18)) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 29: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Device code in, availability out as a 0/1 int.
                    boolean _result19 = isAvailable(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result19 ? 1 : 0);
                    return true;
                }
                case 30: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    String _result20 = getDeviceName(data.readInt());
                    reply.writeNoException();
                    // writeString carries null, so a null device name reaches the caller as null
                    // rather than an empty string.
                    reply.writeString(_result20);
                    return true;
                }
                case 31: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same int-in, string-out shape as code 30, calling getDeviceId.
                    String _result21 = getDeviceId(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result21);
                    return true;
                }
                case 32: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isConnectable.
                    boolean _result22 = isConnectable(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result22 ? 1 : 0);
                    return true;
                }
                case 33: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isTrusted.
                    boolean _result23 = isTrusted(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result23 ? 1 : 0);
                    return true;
                }
                case 34: {
                    ProjectionDevice _arg2;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    int _arg05 = data.readInt();
                    // Two independent presence flags, one before the HwMediaInfo and one before
                    // the ProjectionDevice. For playMediaOnDevice(2, null, device), data reads 2,
                    // 0, 1 and then the device's fields. The first 0 leaves _arg1 null, and
                    // reading moves straight on to the second flag.
                    if (0 != data.readInt()) {
                        _arg1 = HwMediaInfo.CREATOR.createFromParcel(data);
                    }
                    if (0 != data.readInt()) {
                        _arg2 = ProjectionDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    boolean _result24 = playMediaOnDevice(_arg05, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result24 ? 1 : 0);
                    return true;
                }
                case 35: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isEncrypted.
                    boolean _result25 = isEncrypted(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result25 ? 1 : 0);
                    return true;
                }
                case 36: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isHidden.
                    boolean _result26 = isHidden(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result26 ? 1 : 0);
                    return true;
                }
                case 37: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the int count is written raw.
                    int _result27 = getCount();
                    reply.writeNoException();
                    reply.writeInt(_result27);
                    return true;
                }
                case 38: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    ProjectionDevice _result28 = getDevice(data.readInt());
                    reply.writeNoException();
                    // Same nullable-object reply as code 11, carrying a ProjectionDevice for the
                    // given id.
                    if (_result28 != null) {
                        reply.writeInt(1);
                        _result28.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 39: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the status int goes back unchanged.
                    int _result29 = getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result29);
                    return true;
                }
                case 40: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Reads the flag int, the byte array, the size int and a 64-bit timeout, in
                    // that order. createByteArray reads a length and then that many bytes,
                    // returning null when the length is -1. SizeParam arrives as its own int,
                    // separate from the array's length.
                    boolean _result30 = sendPacket(data.readInt(), data.createByteArray(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result30 ? 1 : 0);
                    return true;
                }
                case 41: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The remote-control processor arrives as a binder and is wrapped by
                    // IRemoteCtrlEventProcessor.Stub.asInterface, so the service holds a callable
                    // handle into the caller's process.
                    registerRemoteProcessor(com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 42: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // deviceID and streamType are read before the byte array, which
                    // createByteArray returns as a new array or null. The int result is written
                    // raw.
                    int _result31 = sendBytes(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result31);
                    return true;
                }
                case 43: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isEnabled.
                    boolean _result32 = isEnabled(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result32 ? 1 : 0);
                    return true;
                }
                case 44: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the state int goes back unchanged.
                    int _result33 = getState();
                    reply.writeNoException();
                    reply.writeInt(_result33);
                    return true;
                }
                case 45: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A possibly null string key in, and a possibly null string value back.
                    String _result34 = lookupValue(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result34);
                    return true;
                }
                case 46: {
                    AuthenticationInfo _arg06;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Presence flag, then AuthenticationInfo through its CREATOR; the boolean
                    // result goes back as 0 or 1.
                    if (0 != data.readInt()) {
                        _arg06 = AuthenticationInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg06 = null;
                    }
                    boolean _result35 = authenticate(_arg06);
                    reply.writeNoException();
                    reply.writeInt(_result35 ? 1 : 0);
                    return true;
                }
                case 47: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    ConnectionInfo _result36 = getConnectionInfo(data.readInt());
                    reply.writeNoException();
                    // Same nullable-object reply as code 11, carrying a ConnectionInfo.
                    if (_result36 != null) {
                        reply.writeInt(1);
                        _result36.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 48: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Two ints in the order deviceId, then connect type, matching
                    // Proxy.isCompatible.
                    boolean _result37 = isCompatible(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result37 ? 1 : 0);
                    return true;
                }
                case 49: {
                    ColorSet _arg07;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        _arg07 = ColorSet.CREATOR.createFromParcel(data);
                    } else {
                        _arg07 = null;
                    }
                    // setColorSet is void, so after the optional ColorSet only the exception
                    // header is written back.
                    setColorSet(_arg07);
                    reply.writeNoException();
                    return true;
                }
                case 50: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A string key in, a 0/1 int out.
                    boolean _result38 = deleteEntry(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result38 ? 1 : 0);
                    return true;
                }
                case 51: {
                    ConnectInfo _arg08;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        // Presence flag, then ConnectInfo; a 0 flag passes null to connect.
                        _arg08 = ConnectInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg08 = null;
                    }
                    boolean _result39 = connect(_arg08);
                    reply.writeNoException();
                    reply.writeInt(_result39 ? 1 : 0);
                    return true;
                }
                case 52: {
                    PlayInfo _arg09;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Codes 52 and 55 both decode a nullable PlayInfo, so only the code decides
                    // whether play or resumePlayback runs.
                    if (0 != data.readInt()) {
                        _arg09 = PlayInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg09 = null;
                    }
                    boolean _result40 = play(_arg09);
                    reply.writeNoException();
                    reply.writeInt(_result40 ? 1 : 0);
                    return true;
                }
                case 53: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Unlike codes 8 and 9, registration here has a boolean result, so the reply
                    // carries an int after the exception header.
                    boolean _result41 = registerPlayerListener(com.huawei.android.airsharing.api.IAidlMediaPlayerListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result41 ? 1 : 0);
                    return true;
                }
                case 54: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the boolean result goes back as 0 or 1.
                    boolean _result42 = isSessionActive();
                    reply.writeNoException();
                    reply.writeInt(_result42 ? 1 : 0);
                    return true;
                }
                case 55: {
                    PlayInfo _arg010;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same PlayInfo decoding as code 52, calling resumePlayback.
                    if (0 != data.readInt()) {
                        _arg010 = PlayInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg010 = null;
                    }
                    boolean _result43 = resumePlayback(_arg010);
                    reply.writeNoException();
                    reply.writeInt(_result43 ? 1 : 0);
                    return true;
                }
                case 56: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; busy state goes back as 0 or 1.
                    boolean _result44 = isBusy();
                    reply.writeNoException();
                    reply.writeInt(_result44 ? 1 : 0);
                    return true;
                }
                case 57: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; started state goes back as 0 or 1.
                    boolean _result45 = isStarted();
                    reply.writeNoException();
                    reply.writeInt(_result45 ? 1 : 0);
                    return true;
                }
                case 58: {
                    ERepeatMode _arg011;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The repeat mode is read as a Parcelable through ERepeatMode.CREATOR behind a
                    // presence flag, so a null mode from the caller arrives as null.
                    if (0 != data.readInt()) {
                        _arg011 = ERepeatMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg011 = null;
                    }
                    boolean _result46 = setRepeatMode(_arg011);
                    reply.writeNoException();
                    reply.writeInt(_result46 ? 1 : 0);
                    return true;
                }
                case 59: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isLive.
                    boolean _result47 = isLive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result47 ? 1 : 0);
                    return true;
                }
                case 60: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isOnline.
                    boolean _result48 = isOnline(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result48 ? 1 : 0);
                    return true;
                }
                case 61: {
                    ConfigInfo _arg014;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Presence flag, then ConfigInfo, for applyConfig. Code 68 decodes the same
                    // object but sends back a string.
                    if (0 != data.readInt()) {
                        _arg014 = ConfigInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg014 = null;
                    }
                    boolean _result54 = applyConfig(_arg014);
                    reply.writeNoException();
                    reply.writeInt(_result54 ? 1 : 0);
                    return true;
                }
                case 62: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isMirroring.
                    boolean _result49 = isMirroring(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result49 ? 1 : 0);
                    return true;
                }
                case 63: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The single boolean argument arrives as an int, and any nonzero value means
                    // enable.
                    if (setEnabled(0 != data.readInt() ? true : false)) {
                        _result = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 64: {
                    ProjectionDevice _arg012;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        _arg012 = ProjectionDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg012 = null;
                    }
                    // Code 64 carries only the device. Code 65 adds a projection mode, and both
                    // reach overloads named startProjection, so the code selects the overload.
                    boolean _result55 = startProjection(_arg012);
                    reply.writeNoException();
                    reply.writeInt(_result55 ? 1 : 0);
                    return true;
                }
                case 65: {
                    ProjectionDevice _arg013;
                    EProjectionMode _arg17;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        _arg013 = ProjectionDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg013 = null;
                    }
                    // A second presence flag follows the device, so a null device with a non-null
                    // mode reads as 0, 1 and then the mode's fields.
                    if (0 != data.readInt()) {
                        _arg17 = EProjectionMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg17 = null;
                    }
                    boolean _result56 = startProjection(_arg013, _arg17);
                    reply.writeNoException();
                    reply.writeInt(_result56 ? 1 : 0);
                    return true;
                }
                case 66: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One int in and a 0/1 int out, calling isCasting.
                    boolean _result51 = isCasting(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result51 ? 1 : 0);
                    return true;
                }
                case 67: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Key is read before value, matching Proxy.setProperty's write order.
                    boolean _result50 = setProperty(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result50 ? 1 : 0);
                    return true;
                }
                case 68: {
                    ConfigInfo _arg015;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        _arg015 = ConfigInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg015 = null;
                    }
                    // The encoded result is a string, so a null result reaches the caller as null.
                    String _result57 = encodeConfig(_arg015);
                    reply.writeNoException();
                    reply.writeString(_result57);
                    return true;
                }
                case 69: {
                    ERequestedCapability _arg016;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (0 != data.readInt()) {
                        _arg016 = ERequestedCapability.CREATOR.createFromParcel(data);
                    } else {
                        _arg016 = null;
                    }
                    CapabilityResponse _result58 = queryCapability(_arg016);
                    reply.writeNoException();
                    // Nullable-object reply as in code 11, carrying a CapabilityResponse built for
                    // the requested capability.
                    if (_result58 != null) {
                        reply.writeInt(1);
                        _result58.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 70: {
                    DialogInfo _arg017;
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Presence flag, then DialogInfo; the boolean result goes back as 0 or 1.
                    if (0 != data.readInt()) {
                        _arg017 = DialogInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg017 = null;
                    }
                    boolean _result59 = showDialog(_arg017);
                    reply.writeNoException();
                    reply.writeInt(_result59 ? 1 : 0);
                    return true;
                }
                case 71: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A feature string, possibly null, in; a 0/1 int out.
                    boolean _result60 = hasFeature(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result60 ? 1 : 0);
                    return true;
                }
                case 72: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    GrabState _result61 = getGrabState();
                    reply.writeNoException();
                    // Same nullable-object reply as code 11, carrying a GrabState.
                    if (_result61 != null) {
                        reply.writeInt(1);
                        _result61.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 73: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The position is read with readLong, so the full 64-bit value written by
                    // Proxy.seekTo arrives intact.
                    boolean _result62 = seekTo(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result62 ? 1 : 0);
                    return true;
                }
                case 74: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the session count int goes back raw.
                    int _result63 = getSessionCount();
                    reply.writeNoException();
                    reply.writeInt(_result63);
                    return true;
                }
                case 75: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    ICastSession _result64 = getCastSession(data.readInt());
                    reply.writeNoException();
                    // The session goes back as a binder reference, not bytes. A null session
                    // becomes a null binder, which the Proxy hands to
                    // ICastSession.Stub.asInterface.
                    reply.writeStrongBinder(_result64 != null ? _result64.asBinder() : null);
                    return true;
                }
                case 76: {
                    data.enforceInterface("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The device is decoded inline behind its presence flag. The created session
                    // is returned as a binder, as in code 75.
                    ICastSession _result65 = createCastSession(0 != data.readInt() ? ProjectionDevice.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result65 != null ? _result65.asBinder() : null);
                    return true;
                }
                default: {
                    // Codes not listed above go to Binder.onTransact, which handles the
                    // framework's own codes. For any other code it returns false, which the
                    // caller's transact then reports.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation for a service in another process. Each method takes a request
         * and a reply Parcel from the pool and writes the token and arguments. It then calls
         * transact with its code and flag 0, so the call blocks until the service replies, and
         * decodes the reply. Both Parcels are recycled in finally on every path, including when
         * transact or decoding throws.
         */
        static final class Proxy implements IAidlHwPlayerManager {
            /**
             * Public and static, so the same value is seen by every Proxy instance. In the code
             * shown it is read only through Stub.getDefaultImpl.
             */
            public static IAidlHwPlayerManager sDefaultImpl;
            /**
             * The remote binder that every transact in this Proxy goes through.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy back through
                // asInterface, or writing it into a Parcel, refers to the same remote service.
                return this.remote;
            }

            @Override
            public final void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // When transact returns true, readException rethrows any exception the service
                    // reported and otherwise consumes the no-exception header. The default
                    // implementation is called only when transact returns false and one is
                    // installed. If transact returns false and none is installed, the reply is
                    // still read.
                    if (this.remote.transact(7, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().release();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int sendBytes(int deviceID, int streamType, byte[] key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first: the service's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceID);
                    _data.writeInt(streamType);
                    // The key array is written as its length followed by its bytes, or -1 when
                    // null, so the service can tell a null array from an empty one.
                    _data.writeByteArray(key);
                    if (this.remote.transact(42, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The int after the exception header is the service's result, returned
                        // without checks.
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().sendBytes(deviceID, streamType, key);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int addServer(HwServer addServer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Writes 1 and then the server when addServer is non-null, or a single 0 when
                    // it is null. This is the flag that Stub case 6 reads before deciding to build
                    // a HwServer.
                    if (addServer != null) {
                        _data.writeInt(1);
                        // Flag 0 marks a plain argument write, as opposed to the return-value flag
                        // 1 the Stub uses when writing results.
                        addServer.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(6, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().addServer(addServer);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final List<HwServer> getServers() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (this.remote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // createTypedArrayList builds a new ArrayList of HwServer from the reply,
                        // or returns null when the service sent a null list.
                        return _reply.createTypedArrayList(HwServer.CREATOR);
                    }
                    return Stub.getDefaultImpl().getServers();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final HwServer getCurrentServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (this.remote.transact(25, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // A 0 int means the service returned null, so no object follows and null
                        // is returned. Otherwise HwServer.CREATOR rebuilds the server from the
                        // bytes that follow.
                        if (_reply.readInt() != 0) {
                            return HwServer.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getCurrentServer();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final ProjectionDevice getDevice(int deviceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The device id is the only argument; the reply uses the same null-or-object
                    // encoding as getCurrentServer.
                    _data.writeInt(deviceID);
                    if (this.remote.transact(38, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            // The ProjectionDevice is fully read from the reply before finally
                            // recycles the Parcel.
                            return ProjectionDevice.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getDevice(deviceID);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void registerListener(int type, IAidlHwListener listener) throws RemoteException {
                // Starts null so that a null listener is sent as a null binder instead of causing
                // a NullPointerException on asBinder.
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The int type is written before the binder; Stub case 8 reads them in this
                    // order.
                    _data.writeInt(type);
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    }
                    // writeStrongBinder sends a reference to the listener object, not a copy, so
                    // the service can call methods on it later.
                    _data.writeStrongBinder(iBinder);
                    if (this.remote.transact(8, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    // In the fallback path the listener object itself, not its binder, goes to the
                    // default implementation.
                    Stub.getDefaultImpl().registerListener(type, listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void unregisterListener(int type, IAidlHwListener listener) throws RemoteException {
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(type);
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    }
                    // Same layout as registerListener but sent with code 9, so only the code tells
                    // registration from removal.
                    _data.writeStrongBinder(iBinder);
                    if (this.remote.transact(9, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unregisterListener(type, listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setTransportState(int sessionID, EHwTransportState state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The session id is written before the state's presence flag, as Stub case 24
                    // expects.
                    _data.writeInt(sessionID);
                    if (state != null) {
                        _data.writeInt(1);
                        // The state is written as a Parcelable rather than as an int, so its
                        // writeToParcel and CREATOR must agree on the byte layout.
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(24, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setTransportState(sessionID, state);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isLive(int deviceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceID);
                    // This form tests the fallback first. Any other case reaches the reply reading
                    // below, which gives the same behaviour as the true-first form used by
                    // getState and similar methods.
                    if (!this.remote.transact(59, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isLive(deviceID);
                    }
                    _reply.readException();
                    // Any nonzero reply int counts as true, so a service writing 1 gives true and
                    // 0 gives false.
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean playMedia(int code, HwMediaInfo mediaInfo, boolean needMute, HwObject hwObject) throws RemoteException {
                // Starts true and is set to false only when the reply int is 0. This gives the
                // same result as the != 0 test used by isLive.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    if (mediaInfo != null) {
                        _data.writeInt(1);
                        mediaInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The mute flag goes as 1 or 0 between the two objects. Its position must stay
                    // between them, because the Stub reads it third.
                    _data.writeInt(needMute ? 1 : 0);
                    if (hwObject != null) {
                        _data.writeInt(1);
                        // HwObject is the last item in the request; Stub case 10 builds it only
                        // when the flag before it is nonzero.
                        hwObject.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(10, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().playMedia(code, mediaInfo, needMute, hwObject);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final HwMediaPosition getMediaPosition(int innerCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // innerCode is the interface's code argument and is sent as a plain int.
                    _data.writeInt(innerCode);
                    if (this.remote.transact(11, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            // Built only when the reply's presence int is nonzero; a 0 means the
                            // service returned null.
                            return HwMediaPosition.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getMediaPosition(innerCode);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setFlag(int sessionID, boolean flag) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // The boolean becomes 1 or 0 on the wire, and the Stub turns any nonzero value
                    // back into true.
                    _data.writeInt(flag ? 1 : 0);
                    if (this.remote.transact(26, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().setFlag(sessionID, flag);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isSupported(int deviceCode, String mediaInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceCode);
                    // A null mediaInfo string is written as null and arrives as null on the
                    // service side.
                    _data.writeString(mediaInfo);
                    if (!this.remote.transact(12, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSupported(deviceCode, mediaInfo);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isRunning(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // Session id in, boolean out, using the same fallback-first form as isLive.
                    if (!this.remote.transact(13, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isRunning(sessionID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isReady(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // Same shape as isRunning, with code 14.
                    if (!this.remote.transact(14, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isReady(sessionID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isPlaying(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // Same shape as isRunning, with code 15.
                    if (!this.remote.transact(15, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlaying(sessionID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments besides the token; the result int is returned raw.
                    if (this.remote.transact(44, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getState();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isPaused(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // Same shape as isRunning, with code 16.
                    if (!this.remote.transact(16, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPaused(sessionID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isSessionActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; the boolean is decoded from one reply int.
                    if (!this.remote.transact(54, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSessionActive();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isSeekable(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // Same shape as isRunning, with code 17.
                    if (!this.remote.transact(17, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSeekable(sessionID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final HwMediaInfo getMediaInfo(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    if (this.remote.transact(18, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Presence int, then HwMediaInfo when nonzero; a 0 yields null.
                        if (_reply.readInt() != 0) {
                            return HwMediaInfo.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getMediaInfo(code);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isBusy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; code 56 with a 0/1 reply.
                    if (!this.remote.transact(56, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isBusy();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getProgress(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // The progress int is returned exactly as the service wrote it.
                    if (this.remote.transact(19, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getProgress(sessionID);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; code 57 with a 0/1 reply.
                    if (!this.remote.transact(57, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isStarted();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getDuration(int sessionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionID);
                    // The duration arrives as a 32-bit int. A value too large for int would
                    // already have been narrowed on the service side before it was written.
                    if (this.remote.transact(20, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getDuration(sessionID);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getSessionCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; code 74 returns the session count raw.
                    if (this.remote.transact(74, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getSessionCount();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isAvailable(int deviceCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceCode);
                    // Device code in, boolean out, with code 29.
                    if (!this.remote.transact(29, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAvailable(deviceCode);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getDeviceName(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    if (this.remote.transact(30, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // readString returns null when the service wrote null, so callers must
                        // allow a null name.
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().getDeviceName(deviceId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getDeviceId(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    if (this.remote.transact(31, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Same decoding as getDeviceName but with code 31. The two differ only by
                        // code, so swapping the codes would silently swap name and id.
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().getDeviceId(deviceId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isConnectable(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 32.
                    if (!this.remote.transact(32, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isConnectable(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isTrusted(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 33.
                    if (!this.remote.transact(33, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isTrusted(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean playMediaOnDevice(int code, HwMediaInfo mediaInfo, ProjectionDevice device) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    // Each of the two objects gets its own presence flag. For a null mediaInfo and
                    // a non-null device, the request holds code, 0, 1 and then the device's
                    // fields.
                    if (mediaInfo != null) {
                        _data.writeInt(1);
                        mediaInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(34, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    // The fallback gets the original object references, not copies taken from the
                    // Parcel.
                    return Stub.getDefaultImpl().playMediaOnDevice(code, mediaInfo, device);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isEncrypted(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 35.
                    if (!this.remote.transact(35, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isEncrypted(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isHidden(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 36.
                    if (!this.remote.transact(36, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isHidden(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; code 37 returns the count int as written.
                    if (this.remote.transact(37, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getCount();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isPaired(int FirstDeviceID, int SecondDeviceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The first id is written before the second; Stub case 21 reads them back in
                    // the same order.
                    _data.writeInt(FirstDeviceID);
                    _data.writeInt(SecondDeviceID);
                    if (!this.remote.transact(21, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPaired(FirstDeviceID, SecondDeviceID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setResolution(int code, int resolution) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    _data.writeInt(resolution);
                    // Void call: after a true transact, readException is the only read, and it
                    // throws if the service reported an exception.
                    if (this.remote.transact(22, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setResolution(code, resolution);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setMediaPosition(int code, HwMediaPosition mediaPosition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    // The code is written before this presence flag, matching Stub case 23.
                    if (mediaPosition != null) {
                        _data.writeInt(1);
                        mediaPosition.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(23, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setMediaPosition(code, mediaPosition);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setColorSet(ColorSet colorSet) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The color set is the only argument, behind a presence flag.
                    if (colorSet != null) {
                        _data.writeInt(1);
                        colorSet.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(49, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setColorSet(colorSet);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setMuted(int sessionId, boolean mute) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionId);
                    // Mute goes as 1 or 0, after the session id.
                    _data.writeInt(mute ? 1 : 0);
                    if (this.remote.transact(27, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().setMuted(sessionId, mute);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean seekTo(int code, long mediaPostion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(code);
                    // writeLong keeps all 64 bits of the position. Changing it to writeInt here
                    // without changing readLong in Stub case 73 would misread the data.
                    _data.writeLong(mediaPostion);
                    if (!this.remote.transact(73, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().seekTo(code, mediaPostion);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean resumePlayback(PlayInfo playInfo) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The PlayInfo is written behind a presence flag, the same encoding used by
                    // play with code 52.
                    if (playInfo != null) {
                        _data.writeInt(1);
                        playInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(55, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().resumePlayback(playInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isCompatible(int deviceId, int ConnectType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // deviceId is written before ConnectType, which is the order Stub case 48
                    // reads them in.
                    _data.writeInt(ConnectType);
                    if (!this.remote.transact(48, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isCompatible(deviceId, ConnectType);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setDisplayName(int deviceId, String displayName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // The display name string may be null; the Stub then passes null to
                    // setDisplayName.
                    _data.writeString(displayName);
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setDisplayName(deviceId, displayName);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void clearDisplayName(int deviceId, String displayName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Same layout as setDisplayName, but sent with code 5.
                    _data.writeString(displayName);
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().clearDisplayName(deviceId, displayName);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean connectDevice(int deviceID, ProjectionDevice device) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceID);
                    // The device id is written before the device's presence flag. A null device is
                    // sent as a single 0 after the id.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(28, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().connectDevice(deviceID, device);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isConnected(int deviceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceID);
                    // Device id in, boolean out, with code 2.
                    if (!this.remote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isConnected(deviceID);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setParameter(int sessionId, String key, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(sessionId);
                    // Key is written before name. Stub case 1 reads the two strings in this order,
                    // so their order here must not change.
                    _data.writeString(key);
                    _data.writeString(name);
                    if (!this.remote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setParameter(sessionId, key, name);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean sendPacket(int FlagParam, byte[] BufferParam, int SizeParam, long TimateMs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(FlagParam);
                    // The byte array is written as a length followed by its bytes, followed in
                    // turn by the separate size int and the 64-bit timeout.
                    _data.writeByteArray(BufferParam);
                    _data.writeInt(SizeParam);
                    _data.writeLong(TimateMs);
                    if (!this.remote.transact(40, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sendPacket(FlagParam, BufferParam, SizeParam, TimateMs);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void registerRemoteProcessor(IRemoteCtrlEventProcessor remoteProcessor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A null processor becomes a null binder. Otherwise the binder lets the
                    // service call the processor in this process.
                    _data.writeStrongBinder(remoteProcessor != null ? remoteProcessor.asBinder() : null);
                    if (this.remote.transact(41, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerRemoteProcessor(remoteProcessor);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String lookupValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // A single string key; the value comes back as a possibly null string.
                    _data.writeString(key);
                    if (this.remote.transact(45, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().lookupValue(key);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean authenticate(AuthenticationInfo info) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Authentication data is written behind a presence flag, and a null info is
                    // sent as a lone 0.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(46, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().authenticate(info);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final ConnectionInfo getConnectionInfo(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    if (this.remote.transact(47, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // A 0 presence int means the service had no ConnectionInfo and null is
                        // returned.
                        if (_reply.readInt() != 0) {
                            return ConnectionInfo.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getConnectionInfo(deviceId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean deleteEntry(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeString(key);
                    // Key in, boolean out, with code 50.
                    if (!this.remote.transact(50, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().deleteEntry(key);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean connect(ConnectInfo connectInfo) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // ConnectInfo behind a presence flag; the boolean result is decoded by the
                    // _result pattern.
                    if (connectInfo != null) {
                        _data.writeInt(1);
                        connectInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(51, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().connect(connectInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean play(PlayInfo info) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Same PlayInfo encoding as resumePlayback; code 52 selects play.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(52, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().play(info);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean registerPlayerListener(IAidlMediaPlayerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The player listener is sent as a binder reference so the service can call it
                    // back.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!this.remote.transact(53, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerPlayerListener(listener);
                    }
                    _reply.readException();
                    // Unlike registerListener, this registration returns a boolean, read from the
                    // int after the exception header.
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isOnline(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 60.
                    if (!this.remote.transact(60, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isOnline(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean applyConfig(ConfigInfo info) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // ConfigInfo behind a presence flag; encodeConfig uses the same encoding with
                    // code 68 but returns a string.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(61, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().applyConfig(info);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setEnabled(boolean enable) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // enable is the only argument and travels as 1 or 0.
                    _data.writeInt(enable ? 1 : 0);
                    if (this.remote.transact(63, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().setEnabled(enable);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isEnabled(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 43.
                    if (!this.remote.transact(43, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isEnabled(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // The repeat mode is written as a Parcelable object behind a presence flag.
                    if (repeatMode != null) {
                        _data.writeInt(1);
                        repeatMode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(58, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().setRepeatMode(repeatMode);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean startProjection(ProjectionDevice device) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 64 selects the one-argument overload; the two-argument overload uses
                    // code 65.
                    if (this.remote.transact(64, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().startProjection(device);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The mode's presence flag follows the device's object bytes, or the device's
                    // 0 flag when the device is null.
                    if (mode != null) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(65, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().startProjection(device, mode);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setProperty(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // Key is written before value, matching Stub case 67's read order.
                    _data.writeString(key);
                    _data.writeString(value);
                    if (!this.remote.transact(67, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setProperty(key, value);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String encodeConfig(ConfigInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(68, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The encoded configuration comes back as a string, which may be null.
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().encodeConfig(info);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (capability != null) {
                        _data.writeInt(1);
                        capability.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(69, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // A nonzero presence int is followed by a CapabilityResponse; a 0 yields
                        // null.
                        if (_reply.readInt() != 0) {
                            return CapabilityResponse.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().queryCapability(capability);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean showDialog(DialogInfo info) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // DialogInfo behind a presence flag; the boolean reply is decoded by the
                    // _result pattern.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(70, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().showDialog(info);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean hasFeature(String feature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // One possibly null feature string in, boolean out.
                    _data.writeString(feature);
                    if (!this.remote.transact(71, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().hasFeature(feature);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final GrabState getGrabState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (this.remote.transact(72, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // GrabState is built from the reply only when the presence int is nonzero.
                        if (_reply.readInt() != 0) {
                            return GrabState.CREATOR.createFromParcel(_reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getGrabState();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isMirroring(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 62.
                    if (!this.remote.transact(62, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isMirroring(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    // No arguments; code 39 returns the status int raw.
                    if (this.remote.transact(39, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getStatus();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isCasting(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    // Device id in, boolean out, with code 66.
                    if (!this.remote.transact(66, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isCasting(deviceId);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final ICastSession getCastSession(int deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    _data.writeInt(deviceId);
                    if (this.remote.transact(75, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The reply holds a binder, not object bytes, so the returned session is a
                        // live handle to an object the service keeps. A null binder from the
                        // service gives whatever ICastSession.Stub.asInterface makes of null.
                        return ICastSession.Stub.asInterface(_reply.readStrongBinder());
                    }
                    return Stub.getDefaultImpl().getCastSession(deviceId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final ICastSession createCastSession(ProjectionDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The device is sent behind a presence flag; the new session comes back as a
                    // binder, as in getCastSession.
                    if (this.remote.transact(76, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return ICastSession.Stub.asInterface(_reply.readStrongBinder());
                    }
                    return Stub.getDefaultImpl().createCastSession(device);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Code 6. The HwServer goes behind a presence flag, and the int result is returned unchanged.
     */
    int addServer(HwServer hwServer) throws RemoteException;

    void clearDisplayName(int deviceId, String displayName) throws RemoteException;

    boolean authenticate(AuthenticationInfo authenticationInfo) throws RemoteException;

    boolean connect(ConnectInfo connectInfo) throws RemoteException;

    boolean connectDevice(int deviceId, ProjectionDevice projectionDevice) throws RemoteException;

    ConnectionInfo getConnectionInfo(int deviceId) throws RemoteException;

    int getCount() throws RemoteException;

    String getDeviceId(int deviceId) throws RemoteException;

    String getDeviceName(int deviceId) throws RemoteException;

    /**
     * Code 38. The result is null when the service sends a 0 presence int.
     */
    ProjectionDevice getDevice(int deviceId) throws RemoteException;

    GrabState getGrabState() throws RemoteException;

    int getDuration(int sessionId) throws RemoteException;

    HwMediaInfo getMediaInfo(int code) throws RemoteException;

    HwMediaPosition getMediaPosition(int code) throws RemoteException;

    int getProgress(int sessionId) throws RemoteException;

    /**
     * Code 3. The list is sent with writeTypedList, so a null list stays null across the call.
     */
    List<HwServer> getServers() throws RemoteException;

    int getSessionCount() throws RemoteException;

    int getState() throws RemoteException;

    int getStatus() throws RemoteException;

    boolean isAvailable(int deviceCode) throws RemoteException;

    boolean isBusy() throws RemoteException;

    boolean isCasting(int deviceId) throws RemoteException;

    boolean isConnectable(int deviceId) throws RemoteException;

    boolean isConnected(int deviceId) throws RemoteException;

    boolean isCompatible(int deviceId, int connectType) throws RemoteException;

    boolean isEncrypted(int deviceId) throws RemoteException;

    boolean isEnabled(int deviceId) throws RemoteException;

    boolean isHidden(int deviceId) throws RemoteException;

    boolean isLive(int deviceId) throws RemoteException;

    boolean isMirroring(int deviceId) throws RemoteException;

    boolean isOnline(int deviceId) throws RemoteException;

    /**
     * Code 21. The two ids travel in parameter order.
     */
    boolean isPaired(int firstDeviceId, int secondDeviceId) throws RemoteException;

    boolean isPaused(int sessionId) throws RemoteException;

    boolean isPlaying(int sessionId) throws RemoteException;

    boolean isReady(int sessionId) throws RemoteException;

    boolean isRunning(int sessionId) throws RemoteException;

    boolean isSeekable(int sessionId) throws RemoteException;

    boolean isSessionActive() throws RemoteException;

    boolean isStarted() throws RemoteException;

    boolean isSupported(int deviceCode, String mediaInfo) throws RemoteException;

    boolean isTrusted(int deviceId) throws RemoteException;

    boolean play(PlayInfo playInfo) throws RemoteException;

    /**
     * Code 10. The request holds the code, the optional media info, a mute int and the optional
     * HwObject, in that order.
     */
    boolean playMedia(int code, HwMediaInfo hwMediaInfo, boolean needMute, HwObject hwObject) throws RemoteException;

    boolean playMediaOnDevice(int code, HwMediaInfo hwMediaInfo, ProjectionDevice projectionDevice) throws RemoteException;

    boolean registerPlayerListener(IAidlMediaPlayerListener iAidlMediaPlayerListener) throws RemoteException;

    void registerRemoteProcessor(IRemoteCtrlEventProcessor iRemoteCtrlEventProcessor) throws RemoteException;

    /**
     * Code 7. No arguments and no result beyond the exception header.
     */
    void release() throws RemoteException;

    void setColorSet(ColorSet colorSet) throws RemoteException;

    void setDisplayName(int deviceId, String displayName) throws RemoteException;

    boolean setEnabled(boolean enable) throws RemoteException;

    boolean setFlag(int sessionId, boolean flag) throws RemoteException;

    void setMediaPosition(int code, HwMediaPosition hwMediaPosition) throws RemoteException;

    boolean setParameter(int sessionId, String key, String name) throws RemoteException;

    boolean setMuted(int sessionId, boolean mute) throws RemoteException;

    boolean setProperty(String key, String value) throws RemoteException;

    boolean setRepeatMode(ERepeatMode eRepeatMode) throws RemoteException;

    void setResolution(int code, int resolution) throws RemoteException;

    void setTransportState(int sessionId, EHwTransportState eHwTransportState) throws RemoteException;

    /**
     * Code 42. The two ints go before the byte array, and the int result is returned raw.
     */
    int sendBytes(int deviceId, int streamType, byte[] key) throws RemoteException;

    boolean startProjection(ProjectionDevice projectionDevice) throws RemoteException;

    boolean startProjection(ProjectionDevice projectionDevice, EProjectionMode eProjectionMode) throws RemoteException;

    /**
     * Code 73. The position travels as a 64-bit long.
     */
    boolean seekTo(int code, long mediaPosition) throws RemoteException;

    /**
     * Code 40. The buffer and its separate size int travel next to each other, followed by the
     * timeout long.
     */
    boolean sendPacket(int flag, byte[] buffer, int size, long timeoutMs) throws RemoteException;

    void unregisterListener(int type, IAidlHwListener iAidlHwListener) throws RemoteException;

    boolean resumePlayback(PlayInfo playInfo) throws RemoteException;

    /**
     * Code 8. The listener is sent as a binder after the int type.
     */
    void registerListener(int type, IAidlHwListener iAidlHwListener) throws RemoteException;

    boolean deleteEntry(String key) throws RemoteException;

    String lookupValue(String key) throws RemoteException;

    HwServer getCurrentServer() throws RemoteException;

    /**
     * Code 75. The session comes back as a binder handle.
     */
    ICastSession getCastSession(int deviceId) throws RemoteException;

    /**
     * Code 76. The device is sent behind a presence flag, and the session comes back as a binder.
     */
    ICastSession createCastSession(ProjectionDevice device) throws RemoteException;

    String encodeConfig(ConfigInfo info) throws RemoteException;

    boolean applyConfig(ConfigInfo info) throws RemoteException;

    CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException;

    boolean showDialog(DialogInfo info) throws RemoteException;

    /**
     * Code 71. One string in and a 0/1 int out.
     */
    boolean hasFeature(String feature) throws RemoteException;
}
