package com.lorrorix.visualization.dto.query;

import lombok.Data;

/**
 * 运行期绑定视图读取请求。
 */
@Data
public class RuntimeBindingQueryDTO {
    /**
     * 所属项目 ID。
     */
    private Long projectId;

    /**
     * 方法键。
     */
    private String methodKey;
}
