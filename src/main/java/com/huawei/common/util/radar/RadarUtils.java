/*
 * Collects the fields of one communication radar record and sends them as JSON through
 * EmcomManagerEx. A RadarInfo is built with a scene, a business stage, a radar stage and a result,
 * which fill the fixed fields at once. Setters then add or overwrite entries in its map, masking
 * network ids and IP strings with the static helpers. report sends the map only for certain stage
 * and code combinations. The enums carry the integer ids the record uses.
 */
package com.huawei.common.util.radar;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.common.util.DmsdpLog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is RadarUtils class.
 */
public final class RadarUtils {
    /**
     * Matches a dotted quad whose four parts are each 0 to 255 with no leading zero, or a single *
     * in place of a part; anything else, including spaces or a fifth part, fails.
     */
    private static final Pattern ipPattern =
            Pattern.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}"
                    + "(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");

    /**
     * maskNetId.
     *
     * @param netId netId
     * @return masked netId
     */
    public static String maskNetId(String netId) {
        // Strings shorter than 10 characters are never shown, even in part. Otherwise the first
        // five and last five characters stay, and the middle becomes two asterisks whatever its
        // length: abcdefghijkl becomes abcde**hijkl.
        if (netId == null || netId.length() < 10) {
            return "unknown";
        }
        return netId.substring(0, 5) + "**" + netId.substring(netId.length() - 5);
    }

    /**
     * maskIp.
     *
     * @param ip input
     * @return masked ip or unknown
     */
    public static String maskIp(String ip) {
        if (ip == null) {
            return "unknown";
        }

        if (!ipPattern.matcher(ip).matches()) {
            return "unknown";
        }

        // Keeps the first three parts with their dots and replaces the last part with ***,
        // whatever its length; the pattern match above guarantees a dot is present.
        return ip.substring(0, ip.lastIndexOf(".")) + ".***";
    }

    /**
     * getErrorCodeWithOffset.
     *
     * @param subSysName subSysName
     * @param moduleType moduleType
     * @param errorCode errorCode
     * @return result
     */
    public static int getErrorCodeWithOffset(String subSysName, ModuleType moduleType, int errorCode) {
        int subSysId = 0;

        // A switch on a String throws NullPointerException when subSysName is null, before the
        // zero check below can apply.
        switch (subSysName) {
            case "SUBSYS_HISIGHT":
                subSysId = HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HISIGHT.getSubSysId();
                break;
            case "SUBSYS_HWNEARBY":
                subSysId = HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWNEARBY.getSubSysId();
                break;
            case "SUBSYS_DMSDP":
                subSysId = HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_DMSDP.getSubSysId();
                break;
            case "SUBSYS_AIRSHARING":
                subSysId = HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_AIRSHARING.getSubSysId();
                break;
            default:
                break;
        }

        // Any name outside the four cases leaves subSysId at zero, so the method returns 0 rather
        // than the input code.
        if (subSysId == 0) {
            return 0;
        }

        // The sub-system and module ids select a base offset from HwErrorCodeParseUtil, and the
        // local code is added to it. Each successful mapping is also written to the error log.
        int newErrorCode = HwErrorCodeParseUtil.getErrorCodeOffset(subSysId, moduleType.moduleId) + errorCode;
        DmsdpLog.logError("ErrorCode", "errorcode="
                + errorCode + " ,new errorcode=" + newErrorCode);

        return newErrorCode;
    }

    /**
     * makeErrorCode.
     *
     * @param sceneId sceneId
     * @param stageId stageId
     * @return errorcode
     */
    public static int makeErrorCode(int sceneId, int stageId) {
        // Packs the ids in decimal: 206 times 100000 is 20600000, the scene id times 1000 fills
        // the thousands, and the stage id fills the units. Scene SINK (1) with
        // DMSDP_CONNECT_DEVICE_END (3) gives 20601003. The two ids stay apart only while stageId
        // is below 1000 and sceneId below 100.
        return 206 * 100000 + sceneId * 1000 + stageId;
    }

    /**
     * BizStage define.
     */
    public enum BizStage {
        /** DMSDP_INIT. */
        DMSDP_INIT(1),
        /** DMSDP_CONNECT_DEVICE. */
        DMSDP_CONNECT_DEVICE(2),
        /** DMSDP_AIRSHARING_INIT. */
        DMSDP_AIRSHARING_INIT(3),
        /** DMSDP_REQUEST_SERVICE. */
        DMSDP_REQUEST_SERVICE(4),
        /** DMSDP_AIRSHARING. */
        DMSDP_AIRSHARING(5);

        /**
         * Sent as the bizStage field; DMSDP_INIT also makes RadarInfo.report send whatever the
         * code.
         */
        public final int bizStageId;

        BizStage(int bizStageId) {
            this.bizStageId = bizStageId;
        }
    }

    /**
     * ModuleType define.
     */
    public enum ModuleType {
        /** MODULE_SOFTBUS. */
        MODULE_SOFTBUS(1),
        /** MODULE_SOCKET. */
        MODULE_SOCKET(2),
        /** MODULE_HISIGHT. */
        MODULE_HISIGHT(3),
        /** MODULE_CONNECT. */
        MODULE_CONNECT(4),
        /** MODULE_HIPLAY. */
        MODULE_HIPLAY(5);

        public final int moduleId;

        ModuleType(int moduleId) {
            this.moduleId = moduleId;
        }
    }

    /**
     * RadarStage define.
     */
    public enum RadarStage {
        /** DMSDP_INIT. */
        DMSDP_INIT(0),
        /** DMSDP_CONNECT_DEVICE_START. */
        DMSDP_CONNECT_DEVICE_START(1),
        /** DMSDP_AIRSHARING_INIT. */
        DMSDP_AIRSHARING_INIT(2),
        /** DMSDP_CONNECT_DEVICE_END. */
        DMSDP_CONNECT_DEVICE_END(3),
        /** DMSDP_REQUEST_SERVICE_START. */
        DMSDP_REQUEST_SERVICE_START(4),
        /** DMSDP_AIRSHARING_CONNECT_START. */
        DMSDP_AIRSHARING_CONNECT_START(5),
        /** DMSDP_AIRSHARING_CONNECT_END. */
        DMSDP_AIRSHARING_CONNECT_END(6);

        /**
         * Combined with the scene id by makeErrorCode to form the formId field.
         */
        public final int stageId;

        RadarStage(int stageId) {
            this.stageId = stageId;
        }
    }

    /**
     * ChannelUsage.
     */
    public enum ChannelUsage {
        /** DMSDP_CONTROL. */
        DMSDP_CONTROL(1),
        /** DMSDP_DATA. */
        DMSDP_DATA(2);

        public final int channelType;

        ChannelUsage(int channelType) {
            this.channelType = channelType;
        }
    }

    /**
     * Scene define.
     */
    public enum Scene {
        /** SCENCE_SOURCE. */
        SCENCE_SOURCE(0),
        /** SCENCE_SINK. */
        SCENCE_SINK(1);

        public final int sceneId;

        Scene(int sceneId) {
            this.sceneId = sceneId;
        }
    }

    /**
     * StageResult.
     */
    public enum StageResult {
        /** RES_IDLE. */
        RES_IDLE(0),
        /** RES_SUCCESS. */
        RES_SUCCESS(1),
        /** RES_FAIL. */
        RES_FAIL(2);

        public final int resultId;

        StageResult(int resultId) {
            this.resultId = resultId;
        }
    }

    /**
     * RadarInfo.
     */
    public static final class RadarInfo {
        private Scene scene;

        private RadarStage result;

        private BizStage stage;

        /**
         * Sent under the bizScene key. Field initializers run before the constructor body, so the
         * map receives 1.
         */
        private int version = 1;

        /**
         * Holds every field of the record. Setters overwrite keys already present, and report
         * copies the map to JSON, skipping null values.
         */
        private Map<String, Object> params = new HashMap<>();

        /**
         * RadarInfo.
         *
         * @param scene scene
         * @param stage stage
         * @param result result
         * @param stageResult stageResult
         * @param isStart isStart
         */
        public RadarInfo(Scene scene, BizStage stage, RadarStage result, StageResult stageResult, boolean isStart) {
            this.scene = scene;
            this.stage = stage;
            this.result = result;

            params.put("orgPkg", "com.huawei.dmsdp");
            params.put("bizScene", version);
            params.put("bizStage", stage.bizStageId);
            params.put("stageRes", stageResult.resultId);
            // formId uses the radar stage stored as result, not the business stage. For example,
            // SOURCE with DMSDP_AIRSHARING_CONNECT_END gives 20600006.
            params.put("formId", RadarUtils.makeErrorCode(scene.sceneId, result.stageId));

            // Only one of startTime and endTime is set per object, as wall-clock milliseconds at
            // construction rather than at report time.
            if (isStart) {
                params.put("startTime", System.currentTimeMillis());
            } else {
                params.put("endTime", System.currentTimeMillis());
            }

            // The non-airsharing stages get a fixed host package, and the two airsharing stages
            // get a called package chosen by scene. DMSDP_CONNECT_DEVICE gets no called package
            // here; setNearbyCallPkg can add one.
            switch (stage) {
                case DMSDP_INIT:
                case DMSDP_CONNECT_DEVICE:
                case DMSDP_REQUEST_SERVICE:
                    params.put("hostPkg", "com.huawei.pcassistant");
                    break;
                case DMSDP_AIRSHARING_INIT:
                case DMSDP_AIRSHARING:
                    if (scene == Scene.SCENCE_SINK) {
                        params.put("toCallPkg", "com.huawei.hisight");
                    } else if (scene == Scene.SCENCE_SOURCE) {
                        params.put("toCallPkg", "com.huawei.android.airsharing");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * setNearbyCallPkg.
         *
         * @param isSupport isSupport
         */
        public final void setNearbyCallPkg(boolean isSupport) {
            // Acts only for the connect-device stage when support is true; otherwise the map is
            // left as it is.
            if (stage == BizStage.DMSDP_CONNECT_DEVICE && isSupport) {
                params.put("toCallPkg", "com.huawei.nearby");
            }
        }

        public final void setPeerDeviceId(String deviceId) {
            params.put("peerDevId", deviceId);
        }

        public final void setDeviceModel(String model) {
            params.put("devModel", model);
        }

        public final void setProjectionDeviceName(String name) {
            params.put("projectionDevName", name);
        }

        public final void setDeviceType(int type) {
            params.put("devType", type);
        }

        /**
         * setChPort.
         *
         * @param port port
         */
        public final void setChPort(int port) {
            if (port > 0) {
                params.put("chPort", port);
            }
        }

        /**
         * setNetId.
         *
         * @param netId netId
         */
        public final void setNetId(String netId) {
            if (netId != null) {
                params.put("netId", RadarUtils.maskNetId(netId));
            }
        }

        /**
         * setPeerIp.
         *
         * @param ip ip
         */
        public final void setPeerIp(String ip) {
            // Strings under 9 characters add no key at all, while longer ones that fail the IP
            // pattern are stored as unknown.
            if (ip != null && ip.length() >= 9) {
                params.put("peerIp", RadarUtils.maskIp(ip));
            }
        }

        /**
         * setLocalIp.
         *
         * @param ip ip
         */
        public final void setLocalIp(String ip) {
            if (ip != null && ip.length() >= 9) {
                params.put("localIp", RadarUtils.maskIp(ip));
            }
        }

        /**
         * setChUsage.
         *
         * @param usage usage
         */
        public final void setChUsage(ChannelUsage usage) {
            params.put("chUsage", usage.channelType);
        }

        /**
         * setErrorCode.
         *
         * @param code code
         */
        public final void setErrorCode(int code) {
            // Sent as a field only; whether report sends depends on the argument passed to report,
            // not on this value.
            params.put("errorCode", code);
        }

        /**
         * report.
         *
         * @param errorCode errorCode
         */
        public final void report(int errorCode) {
            boolean doReport = false;
            // Sends when the business stage is DMSDP_INIT, for a source scene with code 2 or 3, or
            // for a sink scene with code 3; any other call does nothing. For example, SOURCE at
            // DMSDP_CONNECT_DEVICE with code 1 sends nothing, and SINK with code 2 sends nothing.
            if (stage == BizStage.DMSDP_INIT
                    || (scene == Scene.SCENCE_SOURCE && (errorCode == 3 || errorCode == 2))
                    || (scene == Scene.SCENCE_SINK && errorCode == 3)) {
                doReport = true;
            }

            if (doReport) {
                try {
                    JSONObject radarJson = new JSONObject();
                    for (String key : params.keySet()) {
                        if (params.get(key) != null) {
                            radarJson.put(key, params.get(key));
                        }
                    }
                    EmcomManagerEx.getInstance().reportCommunicationRadarInfo(radarJson, "");
                    DmsdpLog.logDebug("ErrorCode", "report rador info " + params.toString());
                } catch (JSONException e) {
                    DmsdpLog.logError("ErrorCode", "onWaitUserConfirmStatus JSONException");
                }
            }
        }
    }
}
