/*
 * Builds and sends one audio error event per call. reportError creates an event under the audio
 * error id, which is the shared base plus the audio offset. It adds the audio type as an integer
 * field and the error code, then reports it at once. The TYPE_ constants are the values meant for
 * the audio type and the ERROR_CODE_ constants those for the code, but any int is passed through
 * unchecked.
 */
package com.huawei.common.util.dfx;

/**
 * This is HieventAudioError class.
 */
public class HieventAudioError {
    /**
     * HIEVENT_AUDIO_ERROR.
     */
    public static final int HIEVENT_AUDIO_ERROR = HieventWrapperBase.HIEVENT_BASE + HieventWrapperBase.HIEVENT_AUDIO_ERROR;

    /**
     * TYPE_SPEAKER.
     */
    public static final int TYPE_SPEAKER = 1;

    /**
     * TYPE_MIC.
     */
    public static final int TYPE_MIC = 2;

    /**
     * TYPE_MODEMMIC.
     */
    public static final int TYPE_MODEMMIC = 3;

    /**
     * TYPE_MODEMSPEAKER.
     */
    public static final int TYPE_MODEMSPEAKER = 4;

    /**
     * ERROR_CODE_CTRL.
     */
    public static final int ERROR_CODE_CTRL = 1;

    /**
     * ERROR_CODE_DATA.
     */
    public static final int ERROR_CODE_DATA = 2;

    /**
     * ERROR_CODE_PARAMETER.
     */
    public static final int ERROR_CODE_PARAMETER = 3;

    /**
     * ERROR_CODE_DATAWRITE.
     */
    public static final int ERROR_CODE_DATAWRITE = 4;

    /**
     * ERROR_CODE_HIDL.
     */
    public static final int ERROR_CODE_HIDL = 5;

    /**
     * ERROR_CODE_ENABLEFAILED.
     */
    public static final int ERROR_CODE_ENABLEFAILED = 6;

    /**
     * Report audio error.
     *
     * @param audioType audioType
     * @param errorCode errorCode
     */
    public static void reportError(int audioType, int errorCode) {
        HieventWrapper event = new HieventWrapper(HIEVENT_AUDIO_ERROR);
        event.putInt("type", audioType);
        // The code is stored under the wrapper's errorcode key, the same key every error class
        // here uses.
        event.putErrorcode(errorCode);
        event.report();
    }
}
