package com.lorrorix.lowcode.ai.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 执行计划的步骤
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Step {

    /**
     * 步骤要求（可含占位符 {{key}}，由请求 metadata 替换）
     */
    private String stepRequirement;

    /**
     * 替换参数后的步骤要求（运行时设置）
     */
    private String processedStepRequirement;

    /**
     * 步骤使用的模型名称（可选）
     */
    private String modelName;

    /**
     * 步骤可调用的工具（工具key，即已发布计划模板的 tool_name）
     */
    private List<String> selectedToolKeys = new ArrayList<>();
}
