/*
 * Row of the OCR configuration table: provider, access key pair, endpoint, default flag, timeout,
 * retry limit, owning project and audit columns.
 */
package com.lorrorix.lowcode.ai.plan.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * OCR 配置（lowcode_ai_ocr_config）
 */
@Data
public class OcrConfigEntity {

    private Long id;

    private String provider;

    private String accessKeyId;

    private String accessKeySecret;

    private String endpoint;

    private Integer isDefault;

    private Integer timeout;

    private Integer maxRetry;

    /**
     * Scopes the configuration to one project.
     */
    private Long projectId;

    private Long createUser;

    private Long modifiedUser;

    private Integer valid;

    private LocalDateTime gmtCreate;

    private LocalDateTime gmtModified;
}
