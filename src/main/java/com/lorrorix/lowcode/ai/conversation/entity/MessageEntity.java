/*
 * Row model for one chat message: the conversation it belongs to, the message type and role, the
 * text, a JSON plan execution record, a sequence number, a token count, audit fields and a valid
 * flag.
 */
package com.lorrorix.lowcode.ai.conversation.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 消息（lowcode_ai_messages）
 */
@Data
public class MessageEntity {

    private Long id;

    private String conversationId;

    /**
     * 消息类型：USER / ASSISTANT
     */
    private String messageType;

    private Long projectId;

    /**
     * 角色：user / assistant
     */
    private String role;

    private String content;

    /**
     * 计划执行记录（JSON）
     */
    private String planExecutionRecord;

    /**
     * Numbering of the message within its conversation, as stored.
     */
    private Integer sequenceNumber;

    private Integer tokenCount;

    private Long createUser;

    private Long modifiedUser;

    private LocalDateTime gmtCreate;

    private LocalDateTime gmtModified;

    private Integer valid;
}
