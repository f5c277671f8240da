/*
 * Holds the process-wide list of bridge Activities that BindingFailedResolver adds to, prunes and
 * finishes.
 */
package com.huawei.hmskit.kit.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存当前桥接Activity的持有类
 */
final class KitActivityHolder {

    static final KitActivityHolder instance = new KitActivityHolder();

    List<Activity> activities = new ArrayList<Activity>(1);
}
