/*
 * Immutable pairing of the tool specification shown to the model with the PlanToolFunction that
 * runs it; PlanningFactory keys these by tool name.
 */
package com.lorrorix.lowcode.ai.tools.context;

import com.lorrorix.lowcode.ai.tools.PlanToolFunction;

import dev.langchain4j.agent.tool.ToolSpecification;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 工具回调上下文：提供给模型的工具说明及其执行函数
 */
@Getter
@AllArgsConstructor
public class ToolCallBackContext {

    private final ToolSpecification specification;

    private final PlanToolFunction functionInstance;
}
