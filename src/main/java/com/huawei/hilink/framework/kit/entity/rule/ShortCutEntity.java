package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;

import java.io.Serializable;

/**
 * 是否添加快捷方式到首页的实体
 */
public class ShortCutEntity implements Serializable {
    /**
     * Boxed Boolean, so the flag can stay null when never set.
     */
    @b(b = "addShortCutToMyhome")
    public Boolean addShortCut;
}
