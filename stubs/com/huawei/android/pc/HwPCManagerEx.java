// Stand-in for the vendor framework's com.huawei.android.pc.HwPCManagerEx (desktop-mode manager;
// setPadAssistant is reached by reflection).
package com.huawei.android.pc;

public class HwPCManagerEx {
    public static void setPadAssistant(boolean enable) {
    }
}
