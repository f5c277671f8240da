package com.huawei.dmsdpsdk;

/**
 * Configuration values an app passes with a virtual camera (config keys VIRCAM_TYPE,
 * VIRCAM_DEVICE_SCREEN_ORI, VIRCAM_PROCESS_STRATGY ...).
 */
public class DMSDPConfig {
    /**
     * Default orientation of a phone or device screen.
     */
    public enum DeviceOri {
        AUTOROTATION,
        PORTRAIT,
        LANDSCAPE,
        LANDSCAPE_90
    }

    /**
     * How camera frames are fitted to the screen; the key is what the session parameters carry.
     */
    public enum FrameProcessStratgy {
        FULL_CONTENT(0),
        FULL_SCREEN_FILL(1),
        FULL_SCREEN_FILL_FRONT_RIGHT(2),
        MAX_SCREEN_FILL(3);

        private final int key;

        FrameProcessStratgy(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    /**
     * Virtual camera kind. The pre-enable type is the open status handed to the session (1 is the
     * camera service index; 11 is the index no other service uses); the enable type names the
     * kind to the camera HAL service, "1" being the switch camera as in enableVirCamera.
     */
    public enum VirCameraType {
        REGISTER_CAMERA(1, "0"),
        SWITCH_CAMERA(11, "1");

        private final int preEnableType;
        private final String enableType;

        VirCameraType(int preEnableType, String enableType) {
            this.preEnableType = preEnableType;
            this.enableType = enableType;
        }

        public int getPreEnableType() {
            return preEnableType;
        }

        public String getEnableType() {
            return enableType;
        }
    }
}
