/*
 * Row of the model configuration table: endpoint, credentials, extra headers, model name, sampling
 * settings, request path and timeout, plus audit columns.
 */
package com.lorrorix.lowcode.ai.plan.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * AI模型配置（lowcode_ai_models）
 */
@Data
public class AiModelConfigEntity {

    private Long id;

    private String baseUrl;

    private String apiKey;

    /**
     * Extra HTTP headers, kept as a single string.
     */
    private String headers;

    private String modelName;

    private String modelDescription;

    /**
     * 模型类型：openai / azure / custom
     */
    private String type;

    private Integer isDefault;

    private BigDecimal temperature;

    private BigDecimal topP;

    private String completionsPath;

    /**
     * 超时时间（秒）
     */
    private Integer timeout;

    private Long createUser;

    private Long modifiedUser;

    private Integer valid;

    private LocalDateTime gmtCreate;

    private LocalDateTime gmtModified;
}
