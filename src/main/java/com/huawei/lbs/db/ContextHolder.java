/*
 * Keeps one lazily created shared holder whose public context field GeofenceDbHelper reads to open
 * its database.
 */
package com.huawei.lbs.db;

import android.content.Context;

public final class ContextHolder 
{
  private static ContextHolder instance;
  
  public Context context = null;
  
  public static synchronized ContextHolder getInstance()
  {
    if (instance == null) {
      instance = new ContextHolder();
    }
    return instance;
  }
}
