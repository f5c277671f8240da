package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;

import java.io.Serializable;
import java.util.List;

/**
 * 智能联动请求响应实体类
 *
 */
public class RuleEntity implements Serializable {
    /**
     * 规则名称
     */
    @b(b = "name")
    public String name;
    /**
     * 管线数组
     */
    @b(b = "conditions")
    public List<BaseConditionEntity> conditions;
    /**
     * 规则执行者
     */
    @b(b = "executor")
    public String executor;
    /**
     * 透传信息
     */
    @b(b = "transInfo")
    public ShortCutEntity transInfo;
    /**
     * 规则类型
     */
    @b(b = "ruleType")
    public Integer ruleType;
    /**
     * 规则状态
     */
    @b(b = "status")
    public String status;
    /**
     * 整体时间区间
     */
    @b(b = "timeRange")
    public TimeRangeEntity timeRange;
    /**
     * 规则作者
     */
    @b(b = "author")
    public String author;

    /**
     * 场景id
     */
    @b(b = "sceneId")
    public Long sceneId;

    /**
     * 是否立即匹配
     */
    @b(b = "matchNow")
    public String matchNow;

    /**
     * 规则Id
     */
    @b(b = "ruleId")
    public String ruleId;

    /**
     * 规则触发逻辑
     */
    @b(b = "logic")
    public String logic;

    /**
     * 规则描述
     */
    @b(b = "description")
    public String description;

    /**
     * 规则执行的动作
     */
    @b(b = "actions")
    public List<BaseActionEntity> actions;

    /**
     * 备用字段
     */
    @b(b = "reserved1")
    public Integer reserved1;
}
