/*
 * Defines a Binder contract for driving a media player in another process. It covers playback
 * control, seeking, volume, zoom, speed, track management, raw commands and status queries. Stub
 * is the receiving side: an implementation extends it, and onTransact decodes each incoming
 * transaction code, calls the matching method, and writes the result into the reply. Proxy is the
 * calling side: asInterface wraps a foreign IBinder in it, and each method writes the interface
 * token and arguments into a Parcel, transacts synchronously, then reads a status header and the
 * result. Both sides must write and read fields in the same order and agree on every TRANSACTION_
 * code, and Proxy turns to Stub.getDefaultImpl() when the remote does not handle a code.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.PlayInfoHolder;
import com.huawei.android.airsharing.api.PlayerCapability;
import com.huawei.android.airsharing.api.TrackInfo;
import com.huawei.android.airsharing.api.TrackInfoSet;

/**
 * Binder interface for controlling remote playback.
 */
public interface IRemotePlayController extends IInterface {

    /**
     * On the wire, a null trackinfo is sent as a lone 0 flag and reaches the implementation as
     * null, while a non-null one follows a 1 flag as a flattened object. The boolean result
     * travels back as an int, and any nonzero value reads as true.
     */
    boolean addTrack(final TrackInfo trackinfo) throws RemoteException;

    /**
     * Returned through the reply as a plain int with no null flag; the Default fallback reports 0.
     */
    int getDuration() throws RemoteException;

    /**
     * May return null: the Stub then writes a 0 flag and the Proxy hands back null instead of
     * rebuilding an object through GrabState.CREATOR.
     */
    GrabState getGrabState() throws RemoteException;

    /**
     * Nullable in the same way as getGrabState; a non-null capability is rebuilt on the calling
     * side through PlayerCapability.CREATOR.
     */
    PlayerCapability getCapability() throws RemoteException;

    int getProgress() throws RemoteException;

    int getPosition() throws RemoteException;

    /**
     * Unlike the other primitive getters, this one is a float and travels with writeFloat and
     * readFloat, so fractional speeds survive the trip.
     */
    float getSpeed() throws RemoteException;

    int getState() throws RemoteException;

    /**
     * Nullable; a non-null set is rebuilt on the calling side from TrackInfoSet.CREATOR after a 1
     * flag.
     */
    TrackInfoSet getTrackInfoSet() throws RemoteException;

    int getTrackCount() throws RemoteException;

    int getVolume() throws RemoteException;

    boolean next() throws RemoteException;

    boolean pause() throws RemoteException;

    boolean play() throws RemoteException;

    boolean previous() throws RemoteException;

    boolean resume() throws RemoteException;

    /**
     * Only the listener's binder crosses the process boundary; the receiving side wraps it again
     * with IRemotePlayerListener.Stub.asInterface, so a null listener arrives as null.
     */
    boolean registerListener(final IRemotePlayerListener listener) throws RemoteException;

    boolean removeTrack(final TrackInfo trackInfo) throws RemoteException;

    /**
     * command is written as a string and data as a byte array, in that order; a null array is
     * written with a length marker that createByteArray turns back into null.
     */
    boolean sendCommand(final String command, final byte[] data) throws RemoteException;

    boolean setAspectRatio(int ratio) throws RemoteException;

    /**
     * muted travels as the int 1 or 0, and the receiving side treats any nonzero value as true.
     */
    boolean setMuted(boolean muted) throws RemoteException;

    boolean selectTrack(final TrackInfo trackinfo) throws RemoteException;

    /**
     * speed is carried as a float end to end, so a value such as 1.5 is not rounded in transit.
     */
    boolean setSpeed(float speed) throws RemoteException;

    boolean setDisplayMode(int mode) throws RemoteException;

    boolean setPlayInfo(final PlayInfo playInfo) throws RemoteException;

    boolean setPlayInfoHolder(final PlayInfoHolder playInfoHolder) throws RemoteException;

    boolean setSubtitle(final int streamId) throws RemoteException;

    boolean setVolume(final int volume) throws RemoteException;

    boolean setZoom(final int level) throws RemoteException;

    boolean stop() throws RemoteException;

    boolean isLive() throws RemoteException;

    /**
     * reason is sent as an int and position as a long, in this order; the Stub reads them back
     * with readInt then readLong, so changing the order on one side alone corrupts both values.
     */
    boolean seekTo(final int reason, final long position) throws RemoteException;

    /**
     * Local-side implementation of IRemotePlayController interface.
     */
    public static abstract class Stub extends Binder implements IRemotePlayController {

        /**
         * Turns a binder into a usable controller. A null binder gives null. When the binder
         * belongs to a Stub in this process, queryLocalInterface returns that Stub, because its
         * constructor attached it under DESCRIPTOR, so calls go straight to the object with no
         * parceling. Any other binder is wrapped in a new Proxy that marshals each call.
         */
        public static IRemotePlayController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test means a local interface registered under this descriptor but of
            // another type is not cast; such a binder falls through and is wrapped in a Proxy.
            if (iface != null && iface instanceof IRemotePlayController) {
                return (IRemotePlayController) iface;
            }
            return new Proxy(obj);
        }

        /**
         * Registers this object as the local interface for DESCRIPTOR, which is what lets
         * asInterface in the same process return it directly and skip the Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Entry point for every incoming call on the receiving side. Each case checks the
         * interface token the Proxy wrote, reads the arguments in the order the matching Proxy
         * method wrote them, calls the implementation, then writes a no-exception header followed
         * by the result. Returning true marks the code as handled; codes not listed here are
         * passed on to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query with DESCRIPTOR; this case reads nothing from
                    // data and does no token check.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_registerListener:
                    // enforceInterface throws a SecurityException when the token at the head of
                    // data does not match DESCRIPTOR, so a caller built against another interface
                    // is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // success is declared in this case without braces, so its scope is the whole
                    // switch block; later cases assign it instead of declaring it again, and
                    // wrapping this case in braces would leave them without a variable.
                    boolean success = registerListener(IRemotePlayerListener.Stub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans go back as 1 or 0, and the Proxy turns any nonzero int into true.
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_play:
                    data.enforceInterface(DESCRIPTOR);
                    success = play();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_getGrabState:
                    data.enforceInterface(DESCRIPTOR);
                    GrabState state = getGrabState();
                    reply.writeNoException();
                    // A 1 or 0 flag precedes the object so the Proxy can tell a null result from a
                    // written one; the Proxy reads this flag before deciding whether to call
                    // GrabState.CREATOR.
                    if (state != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // call result rather than as an argument.
                        state.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case TRANSACTION_seekTo:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the int reason is read before the
                    // long position, matching the order in which Proxy.seekTo writes them.
                    success = seekTo(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_getCapability:
                    data.enforceInterface(DESCRIPTOR);
                    PlayerCapability capability = getCapability();
                    reply.writeNoException();
                    // Same null-flag layout as the getGrabState case, applied to PlayerCapability.
                    if (capability != null) {
                        reply.writeInt(1);
                        capability.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case TRANSACTION_setPlayInfoHolder:
                    data.enforceInterface(DESCRIPTOR);
                    PlayInfoHolder playInfoHolder = null;
                    // The Proxy writes 1 before a flattened holder and a lone 0 for null, so a 0
                    // flag passes null to setPlayInfoHolder and nothing more is read from data.
                    if (0 != data.readInt()) {
                        playInfoHolder = PlayInfoHolder.CREATOR.createFromParcel(data);
                    }
                    success = setPlayInfoHolder(playInfoHolder);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setPlayInfo:
                    data.enforceInterface(DESCRIPTOR);
                    PlayInfo playInfo = null;
                    // Same flag rule as setPlayInfoHolder; PlayInfo.CREATOR consumes the object's
                    // fields only when the flag is nonzero.
                    if (0 != data.readInt()) {
                        playInfo = PlayInfo.CREATOR.createFromParcel(data);
                    }
                    success = setPlayInfo(playInfo);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_pause:
                    // The pause, resume, stop, next and previous cases carry no arguments: only
                    // the token is checked, and the reply is the 1 or 0 success flag.
                    data.enforceInterface(DESCRIPTOR);
                    success = pause();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_resume:
                    data.enforceInterface(DESCRIPTOR);
                    success = resume();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    success = stop();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_next:
                    data.enforceInterface(DESCRIPTOR);
                    success = next();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_previous:
                    data.enforceInterface(DESCRIPTOR);
                    success = previous();
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setVolume:
                    data.enforceInterface(DESCRIPTOR);
                    // No range check happens here; the int is passed to setVolume exactly as
                    // received.
                    success = setVolume(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setSubtitle:
                    data.enforceInterface(DESCRIPTOR);
                    // The stream id is forwarded as a raw int; whether it names a valid stream is
                    // left to setSubtitle.
                    success = setSubtitle(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setZoom:
                    data.enforceInterface(DESCRIPTOR);
                    // Zoom level, like the other int setters, is forwarded unchanged.
                    success = setZoom(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setDisplayMode:
                    data.enforceInterface(DESCRIPTOR);
                    success = setDisplayMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setSpeed:
                    data.enforceInterface(DESCRIPTOR);
                    // Read with readFloat to match writeFloat in the Proxy; reading these four
                    // bytes as an int would yield a different number.
                    success = setSpeed(data.readFloat());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setAspectRatio:
                    data.enforceInterface(DESCRIPTOR);
                    success = setAspectRatio(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_setMuted:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, so a caller that wrote 2 would still arrive as
                    // true; the Proxy itself only ever writes 1 or 0.
                    success = setMuted(0 != data.readInt());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_addTrack:
                    data.enforceInterface(DESCRIPTOR);
                    // trackinfo is declared here and, like success, stays in scope for the rest of
                    // the switch; removeTrack and selectTrack below reuse it, which is why they
                    // assign it without a type.
                    TrackInfo trackinfo = null;
                    if (0 != data.readInt()) {
                        trackinfo = TrackInfo.CREATOR.createFromParcel(data);
                    }
                    success = addTrack(trackinfo);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                case TRANSACTION_removeTrack:
                    data.enforceInterface(DESCRIPTOR);
                    // A variable declared in another case is not definitely assigned when control
                    // jumps here, so it must be set to null before use; that null is also what
                    // removeTrack receives when the flag is 0.
                    trackinfo = null;
                    if (0 != data.readInt()) {
                        trackinfo = TrackInfo.CREATOR.createFromParcel(data);
                    }
                    success = removeTrack(trackinfo);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;

                // These braces only scope the case's own statements; success and trackinfo from
                // earlier cases remain visible inside them.
                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString runs before createByteArray, mirroring the Proxy's writeString
                    // then writeByteArray.
                    success = sendCommand(data.readString(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;
                }

                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    // From here on, the getters write their result directly with no null flag,
                    // since ints and floats cannot be null.
                    int duration = getDuration();
                    reply.writeNoException();
                    reply.writeInt(duration);
                    return true;
                }

                case TRANSACTION_getPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = getPosition();
                    reply.writeNoException();
                    reply.writeInt(position);
                    return true;
                }

                case TRANSACTION_getVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int volume = getVolume();
                    reply.writeNoException();
                    reply.writeInt(volume);
                    return true;
                }

                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int playstate = getState();
                    reply.writeNoException();
                    reply.writeInt(playstate);
                    return true;
                }

                case TRANSACTION_getTrackCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int trackCount = getTrackCount();
                    reply.writeNoException();
                    reply.writeInt(trackCount);
                    return true;
                }

                case TRANSACTION_getSpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    float speed = getSpeed();
                    reply.writeNoException();
                    // writeFloat keeps the fractional part of the speed; the Proxy reads it back
                    // with readFloat.
                    reply.writeFloat(speed);
                    return true;
                }

                case TRANSACTION_isLive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean live = isLive();
                    reply.writeNoException();
                    // isLive is the one boolean getter and uses the same 1 or 0 encoding as the
                    // success results.
                    reply.writeInt(live ? 1 : 0);
                    return true;
                }

                case TRANSACTION_getProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int progress = getProgress();
                    reply.writeNoException();
                    reply.writeInt(progress);
                    return true;
                }

                case TRANSACTION_selectTrack: {
                    data.enforceInterface(DESCRIPTOR);
                    // Although this case has its own braces, trackinfo still refers to the
                    // variable declared in the addTrack case and so must be reset to null here.
                    trackinfo = null;
                    if (0 != data.readInt()) {
                        trackinfo = TrackInfo.CREATOR.createFromParcel(data);
                    }
                    success = selectTrack(trackinfo);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    return true;
                }

                case TRANSACTION_getTrackInfoSet: {
                    data.enforceInterface(DESCRIPTOR);
                    TrackInfoSet trackInfoSet = getTrackInfoSet();
                    reply.writeNoException();
                    // Same 1 or 0 flag layout as the other object results, so the Proxy can return
                    // null for an absent set.
                    if (trackInfoSet != null) {
                        reply.writeInt(1);
                        trackInfoSet.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

            }
            // Unlisted codes go to Binder.onTransact, which returns false for codes it does not
            // know; that false is what makes a Proxy's transact call return false and try the
            // default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calling-side implementation for a controller in another process. It holds only the
         * remote binder, and every method obtains two Parcels, writes DESCRIPTOR and its
         * arguments, transacts with flags 0 so the call waits for the reply, and recycles both
         * Parcels in finally whether the call returns or throws.
         */
        static final class Proxy implements IRemotePlayController {

            /**
             * Static fallback consulted by each Proxy method when transact returns false;
             * Stub.getDefaultImpl reads it, and as a static field it stays null until something
             * assigns it.
             */
            public static IRemotePlayController sDefaultImpl;
            /**
             * The binder every call is sent through, and what asBinder returns.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final boolean registerListener(IRemotePlayerListener listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder, or null, is written as a strong binder reference so
                    // the remote side can call back into it later.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // transact returns false when the remote onTransact did not handle the code;
                    // only then, and only if a default implementation is set, the call is
                    // redirected to it. With no default set, the reply is read as usual.
                    if (!mRemote.transact(TRANSACTION_registerListener, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerListener(listener);
                    }
                    // readException reads the header written by writeNoException and rethrows any
                    // exception the remote side reported in its place, so the result int is read
                    // only after a successful call.
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    // Recycling returns both Parcels to the pool; it runs on every path, including
                    // the early return through the default implementation and any thrown
                    // exception, and neither Parcel may be used afterward.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean play() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the interface token; FIRST_CALL_TRANSACTION is 1, so play goes
                    // out as transaction code 2.
                    if (!mRemote.transact(TRANSACTION_play, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().play();
                    }
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final GrabState getGrabState() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Starts as null so that a 0 flag in the reply yields null without touching
                    // GrabState.CREATOR.
                    GrabState state = null;
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getGrabState, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getGrabState();
                    }
                    reply.readException();
                    // The flag must be read even when it is 0, because it occupies the slot before
                    // any flattened object.
                    if (0 != reply.readInt()) {
                        state = GrabState.CREATOR.createFromParcel(reply);
                    }
                    return state;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean seekTo(int reason, long position) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Order matters: int then long, as the Stub reads them; reversing the writes
                    // would make the Stub read part of the long as the reason and the rest as the
                    // position.
                    data.writeInt(reason);
                    data.writeLong(position);
                    if (!mRemote.transact(TRANSACTION_seekTo, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().seekTo(reason, position);
                    }
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final PlayerCapability getCapability() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    PlayerCapability capability = null;
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getCapability, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCapability();
                    }
                    reply.readException();
                    // The flag decides whether a PlayerCapability follows; with 0, capability
                    // stays null.
                    if (0 != reply.readInt()) {
                        capability = PlayerCapability.CREATOR.createFromParcel(reply);
                    }
                    return capability;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setPlayInfoHolder(PlayInfoHolder playInfoHolder) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 flag followed by the flattened holder, or a lone 0 for null, is the
                    // layout the Stub's setPlayInfoHolder case expects. writeToParcel gets flags 0
                    // because this is an argument, not a return value.
                    if (playInfoHolder != null) {
                        _data.writeInt(1);
                        playInfoHolder.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_setPlayInfoHolder, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setPlayInfoHolder(playInfoHolder);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setPlayInfo(PlayInfo playInfo) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-then-object layout as setPlayInfoHolder, here decoded by
                    // PlayInfo.CREATOR on the other side.
                    if (playInfo != null) {
                        _data.writeInt(1);
                        playInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_setPlayInfo, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setPlayInfo(playInfo);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean pause() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Goes out as code FIRST_CALL_TRANSACTION + 7, which is 8; with flags 0 the
                    // call blocks until the remote returns.
                    if (!mRemote.transact(TRANSACTION_pause, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().pause();
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean resume() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the reply holds only the header and the 1 or
                    // 0 result.
                    if (!mRemote.transact(TRANSACTION_resume, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().resume();
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean stop() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as pause and resume, under code FIRST_CALL_TRANSACTION + 9.
                    if (!mRemote.transact(TRANSACTION_stop, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().stop();
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean next() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // next and previous use codes 11 and 12, the offsets 10 and 11 added to
                    // FIRST_CALL_TRANSACTION.
                    if (!mRemote.transact(TRANSACTION_next, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().next();
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean previous() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_previous, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().previous();
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setVolume(int volume) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as received; neither Proxy nor Stub checks the range of the volume.
                    _data.writeInt(volume);
                    if (!mRemote.transact(TRANSACTION_setVolume, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setVolume(volume);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setSubtitle(int streamId) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The stream id is written as a single int after the token, the only argument
                    // this transaction carries.
                    _data.writeInt(streamId);
                    if (!mRemote.transact(TRANSACTION_setSubtitle, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setSubtitle(streamId);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setZoom(int level) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The zoom level is written as one int and read back by the Stub with readInt.
                    _data.writeInt(level);
                    if (!mRemote.transact(TRANSACTION_setZoom, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setZoom(level);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setDisplayMode(int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is written as one int; the Stub's setDisplayMode case reads it with
                    // readInt.
                    data.writeInt(mode);
                    if (!mRemote.transact(TRANSACTION_setDisplayMode, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setDisplayMode(mode);
                    }
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setSpeed(float speed) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeFloat here pairs with readFloat in the Stub; using writeInt would
                    // change the bytes and the value read.
                    _data.writeFloat(speed);
                    if (!mRemote.transact(TRANSACTION_setSpeed, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setSpeed(speed);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setAspectRatio(int ratio) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The ratio is written as one int and passed unchanged to the remote
                    // setAspectRatio.
                    _data.writeInt(ratio);
                    if (!mRemote.transact(TRANSACTION_setAspectRatio, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setAspectRatio(ratio);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean setMuted(boolean muted) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0; the Stub decodes any nonzero value as true.
                    _data.writeInt(muted ? 1 : 0);
                    if (!mRemote.transact(TRANSACTION_setMuted, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setMuted(muted);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean addTrack(TrackInfo trackinfo) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Null is sent as a lone 0; otherwise a 1 precedes the flattened track,
                    // matching the Stub's addTrack case.
                    if (trackinfo != null) {
                        _data.writeInt(1);
                        trackinfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_addTrack, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().addTrack(trackinfo);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean removeTrack(TrackInfo trackinfo) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag layout as addTrack, sent under the removeTrack code so the remote
                    // calls removeTrack instead.
                    if (trackinfo != null) {
                        _data.writeInt(1);
                        trackinfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_removeTrack, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().removeTrack(trackinfo);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean sendCommand(String command, byte[] data) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // command is written before data, and the Stub reads them in the same order;
                    // note that the parameter named data is the byte array, while the outgoing
                    // Parcel is _data.
                    _data.writeString(command);
                    _data.writeByteArray(data);
                    if (!mRemote.transact(TRANSACTION_sendCommand, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sendCommand(command, data);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getDuration() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getDuration, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDuration();
                    }
                    _reply.readException();
                    // The int result is read straight after the exception header; primitive
                    // results carry no null flag.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getPosition() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getPosition, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPosition();
                    }
                    _reply.readException();
                    // Position arrives as a plain int, read just like the duration.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getVolume() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getVolume, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVolume();
                    }
                    _reply.readException();
                    // Volume is read back as an int with no flag or range check.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getState() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getState, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getState();
                    }
                    _reply.readException();
                    // The state comes back as a raw int; this class gives its values no meaning.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getTrackCount() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getTrackCount, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTrackCount();
                    }
                    _reply.readException();
                    // The count is read as an int; the Default fallback reports 0.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final float getSpeed() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getSpeed, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSpeed();
                    }
                    _reply.readException();
                    // readFloat matches the Stub's writeFloat for the speed.
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isLive() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_isLive, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isLive();
                    }
                    _reply.readException();
                    // The live flag uses the same nonzero-is-true rule as the success results.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getProgress() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getProgress, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProgress();
                    }
                    _reply.readException();
                    // Progress is read back as a plain int after the header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean selectTrack(TrackInfo trackinfo) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same null-flag layout as addTrack and removeTrack, decoded by the Stub's
                    // selectTrack case.
                    if (trackinfo != null) {
                        _data.writeInt(1);
                        trackinfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_selectTrack, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().selectTrack(trackinfo);
                    }
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final TrackInfoSet getTrackInfoSet() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    // Stays null unless the reply's flag shows that a TrackInfoSet follows.
                    TrackInfoSet result = null;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getTrackInfoSet, _data, _reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTrackInfoSet();
                    }
                    _reply.readException();
                    // A nonzero flag means the Stub flattened a set with writeToParcel, so
                    // TrackInfoSet.CREATOR rebuilds it from the reply.
                    if (0 != _reply.readInt()) {
                        result = TrackInfoSet.CREATOR.createFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns the shared fallback each Proxy method consults when transact returns false; it
         * is null unless Proxy.sDefaultImpl has been set.
         */
        public static IRemotePlayController getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Interface token written first in every outgoing Parcel and checked by enforceInterface
         * on receipt; both processes must use the identical string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IRemotePlayController";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so registerListener is code 1 and
         * getProgress is 30. Both sides must be built with the same numbers; renumbering one side
         * makes calls land on the wrong case.
         */
        static final int TRANSACTION_registerListener = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_play = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getGrabState = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_seekTo = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCapability = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setPlayInfoHolder = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setPlayInfo = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_pause = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_resume = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_stop = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_next = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_previous = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setVolume = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setSubtitle = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setZoom = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setDisplayMode = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setSpeed = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setAspectRatio = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setMuted = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_addTrack = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_removeTrack = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendCommand = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getDuration = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getPosition = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getVolume = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getState = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_getTrackCount = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getSpeed = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_isLive = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getProgress = FIRST_CALL_TRANSACTION + 29;
        /**
         * selectTrack takes offset 31 and getTrackInfoSet offset 30, so the declaration order
         * differs from the numeric order; the codes remain unique across offsets 0 through 31.
         */
        static final int TRANSACTION_selectTrack = FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_getTrackInfoSet = FIRST_CALL_TRANSACTION + 30;
    }

    /**
     * Fallback in which every call does nothing: boolean methods return false, number getters
     * return 0, and object getters and asBinder return null. It needs no remote binder, so an
     * instance can be assigned to Proxy.sDefaultImpl.
     */
    static class Default implements IRemotePlayController {

        @Override
        public final boolean addTrack(TrackInfo trackinfo) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so asBinder returns null; it is the one method here not
            // declared final, so a subclass may override it.
            return null;
        }

        @Override
        public final int getDuration() throws RemoteException {
            // Reports 0 for duration, as every int getter in this class does.
            return 0;
        }

        @Override
        public final GrabState getGrabState() throws RemoteException {
            return null;
        }

        @Override
        public final PlayerCapability getCapability() throws RemoteException {
            return null;
        }

        @Override
        public final int getProgress() throws RemoteException {
            return 0;
        }

        @Override
        public final int getPosition() throws RemoteException {
            return 0;
        }

        @Override
        public final float getSpeed() throws RemoteException {
            // Returns float 0, the same value the int getters return.
            return 0;
        }

        @Override
        public final int getState() throws RemoteException {
            return 0;
        }

        @Override
        public final TrackInfoSet getTrackInfoSet() throws RemoteException {
            // Returns null, matching what a Proxy returns when the reply's flag is 0.
            return null;
        }

        @Override
        public final int getTrackCount() throws RemoteException {
            return 0;
        }

        @Override
        public final int getVolume() throws RemoteException {
            return 0;
        }

        @Override
        public final boolean next() throws RemoteException {
            return false;
        }

        @Override
        public final boolean pause() throws RemoteException {
            return false;
        }

        @Override
        public final boolean play() throws RemoteException {
            return false;
        }

        @Override
        public final boolean previous() throws RemoteException {
            return false;
        }

        @Override
        public final boolean resume() throws RemoteException {
            return false;
        }

        @Override
        public final boolean registerListener(IRemotePlayerListener listener) throws RemoteException {
            // Reports that the listener was not registered; nothing is kept.
            return false;
        }

        @Override
        public final boolean removeTrack(TrackInfo trackinfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean sendCommand(String command, byte[] data) throws RemoteException {
            // Both the command and its byte array are ignored, and the call reports failure.
            return false;
        }

        @Override
        public final boolean setAspectRatio(int ratio) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setMuted(boolean muted) throws RemoteException {
            return false;
        }

        @Override
        public final boolean selectTrack(TrackInfo trackinfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setSpeed(float speed) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setDisplayMode(int mode) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setPlayInfo(PlayInfo playInfo) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setPlayInfoHolder(PlayInfoHolder playInfoHolder) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setSubtitle(int streamId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setVolume(int volume) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setZoom(int level) throws RemoteException {
            return false;
        }

        @Override
        public final boolean stop() throws RemoteException {
            return false;
        }

        @Override
        public final boolean isLive() throws RemoteException {
            return false;
        }

        @Override
        public final boolean seekTo(int reason, long position) throws RemoteException {
            // seekTo ignores both reason and position and reports failure.
            return false;
        }
    }
}
