/*
 * Lombok data holder for one plan run: the plan's identity, the user's request, model, summary,
 * timing, a completion flag and its steps' agent records in the order they were added.
 */
package com.lorrorix.lowcode.ai.core.model;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

/**
 * 计划执行记录
 */
@Data
public class PlanExecutionRecord {

    private String currentPlanId;

    private String title;

    private String userRequest;

    private String modelName;

    private String summary;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private boolean completed;

    private List<AgentExecutionRecord> agentExecutionSequence = new CopyOnWriteArrayList<>();

    /**
     * Appends to a copy-on-write list, so readers iterating the sequence see a snapshot that
     * concurrent adds do not change.
     */
    public void addAgentExecutionRecord(AgentExecutionRecord record) {
        agentExecutionSequence.add(record);
    }
}
