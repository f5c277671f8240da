// Stand-in for the vendor framework's android.securitydiagnose.HwSecurityDiagnoseManager (security
// status of the device). Only the root category is answered: 1 (risk) when an su binary is present
// in the usual system paths, else 0.
package android.securitydiagnose;

import java.io.File;

public class HwSecurityDiagnoseManager {
    private static final int ROOT_CATEGORY = 8;

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private static final HwSecurityDiagnoseManager INSTANCE = new HwSecurityDiagnoseManager();

    public static class StpExtraStatusInfo {
    }

    public static HwSecurityDiagnoseManager getInstance() {
        return INSTANCE;
    }

    public int getStpStatusByCategory(int category, boolean inDetail, boolean withHistory, StpExtraStatusInfo info) {
        if (category != ROOT_CATEGORY) {
            return 0;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }
}
