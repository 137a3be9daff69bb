package com.lorrorix.visualization.dto.query;

import lombok.Data;

/**
 * 图读取请求。
 */
@Data
public class GraphQueryDTO {
    /**
     * 所属项目 ID。
     */
    private Long projectId;

    /**
     * 目标图 ID。
     */
    private String graphId;

    /**
     * 方法键。
     */
    private String methodKey;

    /**
     * 图类型过滤。
     */
    private String graphType;

    /**
     * 任务 ID。
     */
    private Long taskId;
}
