/*
 * Chat Completions request body; the snake_case keys session_id and project_id are accepted
 * through JsonAlias alongside the camelCase names.
 */
package com.lorrorix.lowcode.ai.protocol.openai.request;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * OpenAI Chat Completions 请求体
 * <p>
 * sessionId、projectId 为 Lorrorix 扩展字段；metadata 中的值作为计划步骤要求的替换参数。
 * </p>
 */
@Data
public class OpenAiChatCompletionRequest {

    private String model;

    /**
     * Boxed, so an omitted stream flag stays null.
     */
    private Boolean stream;

    /**
     * Messages in conversation order, each a role and its text content.
     */
    private List<Message> messages;

    private Map<String, Object> metadata;

    @JsonAlias("session_id")
    private String sessionId;

    @JsonAlias("project_id")
    private Long projectId;

    /**
     * 请求消息
     */
    @Data
    public static class Message {

        private String role;

        private String content;
    }
}
