/*
 * Plan parsed from a template's JSON; unknown JSON properties are ignored, and steps default to an
 * empty list when the JSON omits them.
 */
package com.lorrorix.lowcode.ai.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 执行计划（由计划模板的 plan_json 解析而来）
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plan {

    /**
     * 计划模板code（加载时设置）
     */
    private String planTemplateId;

    private String title;

    private String serviceGroup;

    private String version;

    /**
     * 计划使用的模型ID（lowcode_ai_models.id）
     */
    private Long modelId;

    private Long projectId;

    private List<Step> steps = new ArrayList<>();
}
