/*
 * A Lombok-generated bean for one warning record: the project, task, method and graph it belongs
 * to, its stage, type and message, and the code snippet, file and line span it points at.
 */
package com.lorrorix.visualization.vo;

import java.util.Date;

import lombok.Data;

@Data
public class WarningLogVO {
    private Long id;
    private Long projectId;
    private Long taskId;
    private String methodKey;
    private String graphId;
    private String warningStage;
    private String warningType;
    private String warningMessage;
    private String codeSnippet;
    private String filePath;
    private Integer startLine;
    private Integer endLine;
    private Date gmtCreate;
}
