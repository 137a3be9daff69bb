/*
 * Lombok data holder for one step's agent run: identifiers, model, request and result text,
 * status, timing, and the think-act rounds it produced.
 */
package com.lorrorix.lowcode.ai.core.model;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

/**
 * 步骤（Agent）执行记录
 */
@Data
public class AgentExecutionRecord {

    private Long id;

    private String stepId;

    private String agentName;

    private String conversationId;

    private String modelName;

    private String agentRequest;

    private String result;

    private ExecutionStatus status;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    /**
     * A copy-on-write list, so code iterating the rounds works on a snapshot while new rounds are
     * appended.
     */
    private List<ThinkActRecord> thinkActSteps = new CopyOnWriteArrayList<>();
}
