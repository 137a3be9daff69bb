/*
 * Row model for a conversation: its session id, plan template, title, project, status, start and
 * end times, message count, JSON metadata, audit users and times, and a valid flag.
 */
package com.lorrorix.lowcode.ai.conversation.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 对话（lowcode_ai_conversations）
 */
@Data
public class ConversationEntity {

    private Long id;

    /**
     * 对话ID（即 sessionId）
     */
    private String conversationId;

    private String planTemplateCode;

    private String conversationTitle;

    private Long projectId;

    /**
     * Held as the enum; ConversationStatus.fromCode maps a stored code string back to it.
     */
    private ConversationStatus status;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private Integer messageCount;

    /**
     * 元数据（JSON）
     */
    private String metadata;

    private Long createUser;

    private Long modifiedUser;

    private LocalDateTime gmtCreate;

    private LocalDateTime gmtModified;

    private Integer valid;
}
