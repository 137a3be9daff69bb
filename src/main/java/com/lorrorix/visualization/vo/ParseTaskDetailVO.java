/*
 * Carries one parse task's identity, status, counts and timestamps as a Lombok @Data bean with
 * generated accessors, equals, hashCode and toString.
 */
package com.lorrorix.visualization.vo;

import java.util.Date;

import lombok.Data;

/**
 * Parse task detail value object.
 */
@Data
public class ParseTaskDetailVO {

    private Long id;

    private Long projectId;

    private String taskNo;

    private String projectName;

    private String archiveName;

    private String archiveType;

    private String taskStatus;

    /**
     * The counts are boxed Integers, so they stay null until set instead of defaulting to zero.
     */
    private Integer totalModuleCount;

    private Integer totalFileCount;

    private Integer totalMethodCount;

    private Integer translatedMethodCount;

    private Integer reusedMethodCount;

    private Integer warningCount;

    private String errorMessage;

    private String parseVersion;

    private Date gmtCreate;

    private Date gmtModified;
}
