package com.huawei.common.domain;

import java.io.Serializable;

/**
 * device extra info
 *
 */

public class DeviceExtra implements Serializable {
}
