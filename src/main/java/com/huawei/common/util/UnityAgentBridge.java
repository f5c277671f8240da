package com.huawei.common.util;

import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.softbus.SoftBusManagerAgent;

/**
 * unity bridge for agent
 */
public final class UnityAgentBridge {

  /**
   * reset agent session
   */
  public static void resetAgentSession() {
    DmsdpLog.logInfo("UnityProxyAgentBridge", "Reset agent session server");
    // lowest flag bit tells whether the agent service is running
    if ((CommonUtil.getFlags() & 1) == 0) {
      DmsdpLog.logInfo("UnityProxyAgentBridge", "Agent service is not running and do nothing");
      return;
    }
    // Reached only with the lowest flag bit set. It shuts down the soft bus agent obtained through
    // the agent context.
    SoftBusManagerAgent.getInstance(UtilAgent.getContext()).shutdown();
  }
}
