/*
 * Responses request body: a model, a single prompt string and free-form metadata.
 */
package com.lorrorix.lowcode.ai.protocol.openai.request;

import java.util.Map;

import lombok.Data;

/**
 * OpenAI Responses 请求体
 */
@Data
public class OpenAiResponsesRequest {

    private String model;

    private String prompt;

    private Map<String, Object> metadata;
}
