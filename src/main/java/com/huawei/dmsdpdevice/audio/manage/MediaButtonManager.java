/*
 * Turns system media-button actions into key events for a remote player. Once setAllow(true) has
 * been called, registerMediaButtonCallback creates an active MediaSession. Its callbacks update
 * the session's playback state and send each action as a key down/up pair through the PlayerClient
 * singleton. unregisterMediaButtonCallback releases the session and clears the field, so a later
 * register builds a new one.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.hisightsdk.PlayerClient;

/**
 * MediaButtonManager.
 *
 */
public class MediaButtonManager {
    private static final String TAG = "MediaButtonManager";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static MediaButtonManager mMediaButtonManager = null;
    /**
     * Gates only registration; an existing session is still released by unregister even when this
     * is false.
     */
    private boolean isUserAllow = false;
    /**
     * Non-null exactly while registered; this blocks double registration.
     */
    private MediaSession mMediaSession = null;

    /**
     * generate a new instance.
     *
     * @return returns an instance of MediaButtonManager
     */
    public static synchronized MediaButtonManager getInstance() {
        if (mMediaButtonManager == null) {
            mMediaButtonManager = new MediaButtonManager();
        }
        return mMediaButtonManager;
    }

    /**
     * sendKeyEventByHiSight.
     *
     * @param keyCode keyCode
     */
    private void sendKeyEventByHiSight(int keyCode) {
        // Sends both down and up so the receiver sees a complete key press.
        PlayerClient playerClient = PlayerClient.SingletonHolder.getInstance();
        playerClient.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        playerClient.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * updatePlaybackState.
     *
     * @param isPlay true:update the playback status, false means the opposite.
     */
    private void updatePlaybackState(boolean isPlay) {
        // MediaSession and PlaybackState require API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            // Lists the actions the session advertises as supported.
            stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SKIP_TO_NEXT);
            if (isPlay) {
                // Position is unknown and speed is 0, since no local playback position is tracked.
                stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0);
            } else {
                stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0);
            }
            // Does nothing before registration or after unregistration.
            if (mMediaSession != null) {
                mMediaSession.setPlaybackState(stateBuilder.build());
            }
        }
    }

    /**
     * register media button callback.
     *
     */
    public void registerMediaButtonCallback() {
        DmsdpLog.logInfo(TAG, "register media button callback");
        // Without user permission, no session is created and media buttons are not captured.
        if (!isUserAllow) {
            DmsdpLog.logDebug(TAG, "user is not allow");
            return;
        }
        if (mMediaSession != null) {
            DmsdpLog.logInfo(TAG, "mMediaSession has init.");
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // Built on the application context from UtilAgent.
            mMediaSession = new MediaSession(UtilAgent.getContext(), "DMSDPMediaSession");
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    DmsdpLog.logInfo(TAG, "Media button onPlay.");
                    // The local state is marked before the key is forwarded, so the session
                    // reflects the request even if the player does not act on it.
                    updatePlaybackState(true);
                    sendKeyEventByHiSight(KeyEvent.KEYCODE_MEDIA_PLAY);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    DmsdpLog.logInfo(TAG, "Media button onPause.");
                    updatePlaybackState(false);
                    sendKeyEventByHiSight(KeyEvent.KEYCODE_MEDIA_PAUSE);
                }

                // Skip actions forward the key only and leave the playback state unchanged.
                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    DmsdpLog.logInfo(TAG, "Media button onSkipToNext.");
                    sendKeyEventByHiSight(KeyEvent.KEYCODE_MEDIA_NEXT);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    DmsdpLog.logInfo(TAG, "Media button onSkipToPrevious.");
                    sendKeyEventByHiSight(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            });
            // The session must be active to receive media-button events; it then starts out
            // reporting playing.
            mMediaSession.setActive(true);
            updatePlaybackState(true);
        }
    }

    /**
     * unregister media button callback.
     *
     */
    public void unregisterMediaButtonCallback() {
        // Together with the next check, this returns whenever no session exists, whatever the
        // allow flag is.
        if (!isUserAllow && mMediaSession == null) {
            DmsdpLog.logDebug(TAG, "user is not allow");
            return;
        }
        if (mMediaSession == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            DmsdpLog.logInfo(TAG, "unregister media button callback");
            // The callback is detached before deactivating and releasing so no further events
            // arrive; clearing the field lets register run again.
            mMediaSession.setCallback(null);
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * setAllow.
     *
     * @param isUserAllow whether the user has allowed
     */
    public void setAllow(boolean isUserAllow) {
        // Only sets the flag; it neither registers nor unregisters a session by itself.
        this.isUserAllow = isUserAllow;
    }
}
