package com.lorrorix.visualization.dto.query;

import lombok.Data;

/**
 * 包树读取请求。
 */
@Data
public class PackageTreeQueryDTO {
    /**
     * 所属项目 ID。
     */
    private Long projectId;

    /**
     * 起始包 ID。
     */
    private Long packageId;

    /**
     * 完整类名。
     */
    private String fullClassName;
}
