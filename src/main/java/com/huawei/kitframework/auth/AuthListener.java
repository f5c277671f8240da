/*
 * Receives AuthManager's connection outcomes: setup success, setup failure, or service death.
 */
package com.huawei.kitframework.auth;

import android.content.ComponentName;

public interface AuthListener {
  void onInitAuthCompleted();

  void onInitAuthFailed();

  void onBinderDied(ComponentName componentName);
}
