/*
 * Serializable bean holding one nullable Boolean flag, mapped by fastjson to the key
 * addShortCutToMyhome.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 是否添加快捷方式到首页的实体
 */
public class ShortCutEntity implements Serializable {
    @JSONField(name = "addShortCutToMyhome")
    public Boolean addShortCut;
}
