/*
 * One streamed Chat Completions chunk, built through its all-arguments constructor from an id,
 * object type, creation time, model and choices.
 */
package com.lorrorix.lowcode.ai.protocol.openai.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Chat Completions 流式响应块（object = chat.completion.chunk）
 */
@Data
@AllArgsConstructor
public class ChatCompletionChunk {

    private String id;

    private String object;

    private Long created;

    private String model;

    private List<ChatCompletionChunkChoice> choices;
}
