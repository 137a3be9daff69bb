/*
 * Lombok @Data request with project id, name, source root path and archive name and type.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

@Data
public class ParseTaskCreateCommand {

    private Long projectId;

    private String projectName;

    private String sourceRootPath;

    private String archiveName;

    private String archiveType;
}
