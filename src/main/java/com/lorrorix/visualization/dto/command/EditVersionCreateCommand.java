/*
 * Lombok @Data request with project, method, graph type, base graph and parse version, edited
 * graph JSON and description.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 创建编辑版本请求
 */
@Data
public class EditVersionCreateCommand {

    private Long projectId;

    private String methodKey;

    private String graphType;

    private String baseGraphId;

    private String baseParseVersion;

    private String editedGraphJson;

    private String versionDesc;
}
