package com.lorrorix.visualization.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 流程节点元数据。
 * 持有解析后的节点信息。
 */
@Data
public class ProcessNodeMeta {

    /** 节点唯一标识 */
    private String nodeName;

    /** 组件类型 */
    private String componentType;

    /** 组件分类 */
    private String componentCategory;

    /** 步骤ID */
    private String stepId;

    /** 步骤配置JSON原始字符串 */
    private String stepConfJson;

    /** 与 componentCategory 对应的核心字段 */
    private JSONObject coreParams;

    /** 条件表达式 */
    private String conditionExpr;

    /** 解析出的 Conf 对象 */
    private Object stepConf;

    /** Conf 是否已成功解析 */
    private boolean confResolved;

    /** Conf 找不到时的原始代码片段 */
    private String confRawCode;
}
