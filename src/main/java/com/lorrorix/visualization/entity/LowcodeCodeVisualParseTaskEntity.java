/*
 * Plain data holder for one parse task: its project and archive, source root, status, module, file
 * and method counts, error text and audit fields, with Lombok generating the accessors.
 */
package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

/**
 * Generated equals and hashCode compare every field, not just id.
 */
@Data
public class LowcodeCodeVisualParseTaskEntity {

    private Long id;

    private Long projectId;

    private String taskNo;

    private String projectName;

    private String archiveName;

    private String archiveType;

    private String sourceRootPath;

    private String taskStatus;

    /**
     * Counts are boxed Integers, so they read as null until set.
     */
    private Integer totalModuleCount;

    private Integer totalFileCount;

    private Integer totalMethodCount;

    private Integer translatedMethodCount;

    private Integer reusedMethodCount;

    private Integer warningCount;

    private String errorMessage;

    private String parseVersion;

    private Long createUser;

    private Date gmtCreate;

    private Long modifiedUser;

    private Date gmtModified;

    private Integer valid;
}
