/*
 * One choice in a streamed chunk: its index, the delta, and a finish reason serialized under the
 * key finish_reason.
 */
package com.lorrorix.lowcode.ai.protocol.openai.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Chat Completions 流式响应块中的选项
 */
@Data
@AllArgsConstructor
public class ChatCompletionChunkChoice {

    private Integer index;

    private ChatCompletionDelta delta;

    @JsonProperty("finish_reason")
    private String finishReason;
}
