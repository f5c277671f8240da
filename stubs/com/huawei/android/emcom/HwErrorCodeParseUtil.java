// Stand-in for the vendor framework's com.huawei.android.emcom.HwErrorCodeParseUtil (maps a
// subsystem and module to the base of their error code range). The stand-in's layout: subsystem
// id times 1,000,000 plus module id times 10,000.
package com.huawei.android.emcom;

public class HwErrorCodeParseUtil {
    public enum SubSystemInfo {
        SUBSYS_HISIGHT(1),
        SUBSYS_HWNEARBY(2),
        SUBSYS_DMSDP(3),
        SUBSYS_AIRSHARING(4);

        private final int subSysId;

        SubSystemInfo(int subSysId) {
            this.subSysId = subSysId;
        }

        public int getSubSysId() {
            return subSysId;
        }
    }

    public static int getErrorCodeOffset(int subSysId, int moduleId) {
        return subSysId * 1000000 + moduleId * 10000;
    }
}
