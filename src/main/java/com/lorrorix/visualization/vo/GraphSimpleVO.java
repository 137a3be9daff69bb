/*
 * Holds one graph's summary; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

@Data
public class GraphSimpleVO {
    private String graphId;
    private String methodKey;
    private String graphType;
    private String graphName;
    private String sourceGraphVersion;
    private String layoutStatus;
    /**
     * These counts are boxed Integers, so they may be null.
     */
    private Integer nodeCount;
    private Integer edgeCount;
    private Integer recursiveRefCount;
}
