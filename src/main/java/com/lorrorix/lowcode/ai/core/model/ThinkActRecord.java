/*
 * Lombok data holder for one think-act round of an agent step: its number, status, timing, the
 * model's text, the tool called and the tool's result.
 */
package com.lorrorix.lowcode.ai.core.model;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 一轮思考-行动记录
 */
@Data
public class ThinkActRecord {

    private Integer roundNumber;

    private ExecutionStatus status;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    /**
     * 本轮模型输出的文本
     */
    private String thinkOutput;

    /**
     * 本轮调用的工具及其参数
     */
    private String toolName;

    /**
     * Tool arguments as text, paired with toolName.
     */
    private String toolParameters;

    /**
     * 工具执行结果
     */
    private String actionResult;
}
