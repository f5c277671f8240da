/*
 * Extends CastSession with calls for remote control data, extra frame data and session details.
 * Each is a thin forwarder to the same ICastSession that logs entry and exit and turns a
 * RemoteException into a sentinel result: -1 for int results and false for the boolean one. It
 * adds no state of its own; every call uses the session and index set up by the CastSession
 * constructor.
 */
package com.huawei.android.airsharing.client;

import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;

public final class CoordinationSession extends CastSession {
    /**
     * Package-private like the parent constructor, and throws when the session's getStatus call
     * fails.
     */
    CoordinationSession(ICastSession session) throws RemoteException {
        super(session);
    }

    /**
     * The int parameter named session is distinct from the field this.session, the ICastSession
     * the call is made on; the int is passed along as sendBuffer's first argument. A result of -1
     * comes either from a thrown RemoteException or from sendBuffer itself.
     */
    public final int sendRemoteCtrlData(int session, int kind, byte[] data) {
        Log.i("HiSight-CoordinationSession", "sendRemoteCtrlData in, mSessionIndex " + this.sessionIndex);
        int res = -1;
        try {
            res = this.session.sendBuffer(session, kind, data);
        } catch (RemoteException e) {
            Log.e("HiSight-CoordinationSession", "ERROR: sendRemoteCtrlData RemoteException " + e.toString());
        }
        Log.i("HiSight-CoordinationSession", "sendRemoteCtrlData out, mSessionIndex " + this.sessionIndex + ", res is " + res);
        return res;
    }

    public final void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
        Log.i("HiSight-CoordinationSession", "setRemoteCtrlEventProcessor in, mSessionIndex " + this.sessionIndex);
        try {
            this.session.setRemoteCtrlProcessor(processor);
        } catch (RemoteException e) {
            Log.e("HiSight-CoordinationSession", "ERROR: setRemoteCtrlEventProcessor RemoteException " + e.toString());
        }
        Log.i("HiSight-CoordinationSession", "setRemoteCtrlEventProcessor out, mSessionIndex " + this.sessionIndex);
    }

    public final boolean appendHiSightExInfo(byte[] data, int size, long pts) {
        boolean isSucc = false;
        Log.i("HiSight-CoordinationSession", "appendHiSightExInfo in, mSessionIndex " + this.sessionIndex);
        try {
            // The first argument is fixed at 1 for every call from this method; data, size and pts
            // go through unchanged.
            isSucc = this.session.sendFrame(1, data, size, pts);
        } catch (RemoteException e) {
            Log.e("HiSight-CoordinationSession", "ERROR: appendHiSightExInfo RemoteException " + e.toString());
        }
        Log.i("HiSight-CoordinationSession", "appendHiSightExInfo out, mSessionIndex " + this.sessionIndex);
        return isSucc;
    }

    public final int getDisplayId() {
        Log.i("HiSight-CoordinationSession", "getDisplayId in, mSessionIndex " + this.sessionIndex);
        int displayId = -1;
        try {
            // Returns the session's getSessionId value, or -1 when the call throws.
            displayId = this.session.getSessionId();
        } catch (RemoteException e) {
            Log.e("HiSight-CoordinationSession", "ERROR: getDisplayId RemoteException " + e.toString());
        }
        Log.i("HiSight-CoordinationSession", "getDisplayId out, mSessionIndex " + this.sessionIndex);
        return displayId;
    }

    public final int getSessionServerPort() {
        Log.i("HiSight-CoordinationSession", "getSessionServerPort in, mSessionIndex " + this.sessionIndex);
        int local = -1;
        try {
            // Returns the session's getPlayState value as it is, or -1 when the call throws.
            local = this.session.getPlayState();
        } catch (RemoteException e) {
            Log.e("HiSight-CoordinationSession", "ERROR: getSessionServerPort RemoteException " + e.toString());
        }
        Log.i("HiSight-CoordinationSession", "getSessionServerPort out, mSessionIndex " + this.sessionIndex);
        return local;
    }
}
