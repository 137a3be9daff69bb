/*
 * Flat summary of one method graph, with IDs, method identity, graph type, layout status, node and
 * edge counts, and HTTP entry details; Lombok @Data supplies accessors.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

@Data
public class ClassGraphSummaryVO {
    private String graphId;
    private String methodKey;
    private String methodName;
    private String methodSignature;
    private String graphType;
    private String layoutStatus;
    private Integer nodeCount;
    private Integer edgeCount;
    private Integer isEntryMethod;
    private String entryHttpMethod;
    private String entryUrl;
}
