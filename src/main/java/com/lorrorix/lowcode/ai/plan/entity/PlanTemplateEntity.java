/*
 * Row of the plan template table; planJson holds the plan definition, and a non-blank toolName on
 * a published template makes it available as a tool.
 */
package com.lorrorix.lowcode.ai.plan.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 计划模板（lowcode_ai_plan_template）
 */
@Data
public class PlanTemplateEntity {

    private Long id;

    private String planTemplateCode;

    private String title;

    private Long packageId;

    private String toolName;

    private String publishStatus;

    private String planJson;

    private Long version;

    private Long modelId;

    private Integer isEnabled;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
