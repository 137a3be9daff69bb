/*
 * Lombok data holder describing one tool: key, display name, description, enabled flag, service
 * group and type.
 */
package com.lorrorix.lowcode.ai.protocol.openai.model;

import lombok.Data;

/**
 * 工具信息
 */
@Data
public class ToolDTO {

    private String key;

    private String name;

    private String description;

    private boolean enabled;

    private String serviceGroup;

    private String type;
}
