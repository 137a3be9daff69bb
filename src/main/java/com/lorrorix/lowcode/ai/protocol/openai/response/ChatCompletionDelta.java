/*
 * Incremental role and content text carried by one streamed choice.
 */
package com.lorrorix.lowcode.ai.protocol.openai.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Chat Completions 流式响应块中的增量内容
 */
@Data
@AllArgsConstructor
public class ChatCompletionDelta {

    private String role;

    private String content;
}
