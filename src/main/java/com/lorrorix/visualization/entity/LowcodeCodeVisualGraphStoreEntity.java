/*
 * Carries one stored graph record as a plain mutable data holder: keys, string payloads, counts
 * and audit fields.
 */
package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field.
 */
@Data
public class LowcodeCodeVisualGraphStoreEntity {
    private Long id;
    private Long projectId;
    private Long taskId;
    private String graphId;
    private String methodKey;
    private String graphType;
    private String graphName;
    private String sourceGraphVersion;
    private String graphModelJson;
    private String graphJson;
    private String layoutStatus;
    private Integer recursiveRefCount;
    private Integer nodeCount;
    private Integer edgeCount;
    /**
     * These five start as empty strings, not null like the other fields, until a setter changes
     * them.
     */
    private String paradigmLevel = "";
    private String codeLayer = "";
    private String processConfJson = "";
    private String componentSummary = "";
    private String serviceMethodKey = "";
    private Long createUser;
    private Date gmtCreate;
    private Long modifiedUser;
    private Date gmtModified;
    private Integer valid;
}
