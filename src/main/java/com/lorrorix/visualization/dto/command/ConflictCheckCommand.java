/*
 * Lombok @Data request with project id, method key and base parse version.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 冲突检测请求
 */
@Data
public class ConflictCheckCommand {

    private Long projectId;

    private String methodKey;

    private String baseParseVersion;
}
