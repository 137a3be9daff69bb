/*
 * Holds one stored graph for a project and method key: its serialized JSON, layout status, and
 * node, edge and recursive-reference counts. Lombok @Data supplies the accessors, equals, hashCode
 * and toString.
 */
package com.lorrorix.visualization.vo;

import java.util.Date;

import lombok.Data;

/**
 * 图样表 数据
 * */
@Data
public class GraphDetailVO {
    
    /**
     * Boxed Long, so it reads null until assigned, unlike primitive int fields.
     */
    private Long id;
    
    private Long projectId;
    
    /**
     * 图id
     * */
    private String graphId;
    
    /**
     * 工程方法键
     */
    private String methodKey;
    
    /**
     * 图类型
     * */
    private String graphType;
    
    /**
     * 图名称
     * */
    private String graphName;
    
    private String sourceGraphVersion;
    
    private String graphModelJson;
    
    /**
     * 图json序列化
     */
    private String graphJson;
    
    /**
     * 布局状态
     */
    private String layoutStatus;
    
    /**
     * 节点数量
     */
    private Integer nodeCount;
    
    /**
     * 边数量
     */
    private Integer edgeCount;
    
    /**
     * 递归调用引用数量
     */
    private Integer recursiveRefCount;
    
    /**
     * 创建时间
     */
    private Date gmtCreate;
    
}
