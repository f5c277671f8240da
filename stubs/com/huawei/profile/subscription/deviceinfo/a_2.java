// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// One changed profile entry handed to a subscriber.
package com.huawei.profile.subscription.deviceinfo;

public class a_2 {
}
