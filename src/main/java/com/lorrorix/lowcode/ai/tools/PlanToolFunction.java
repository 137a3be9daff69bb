/*
 * Binds one plan template code to the factory, so a tool call can run that template as a nested
 * plan; apply forwards the arguments, depth, conversation and replacement parameters unchanged.
 */
package com.lorrorix.lowcode.ai.tools;

import com.lorrorix.lowcode.ai.core.tool.PlanningFactory;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 工具函数：将已发布的计划模板作为子计划执行
 */
@Getter
@AllArgsConstructor
public class PlanToolFunction {

    public static final String TOOL_TYPE = "PLAN";

    private final String planTemplateCode;

    private final String serviceGroup;

    /**
     * No getter is generated, so the factory is reachable only through apply.
     */
    @Getter(AccessLevel.NONE)
    private final PlanningFactory planningFactory;

    public String getToolType() {
        return TOOL_TYPE;
    }

    /**
     * 执行工具
     *
     * @param argsJson 模型给出的参数（JSON）
     * @param planDepth 子计划深度
     * @param conversationId 会话ID
     * @param replacementParams 替换参数
     * @return 子计划的输出文本
     */
    public String apply(String argsJson, int planDepth, String conversationId, Map<String, String> replacementParams) {
        return planningFactory.runPlanTool(planTemplateCode, argsJson, planDepth, conversationId, replacementParams);
    }
}
