/*
 * Holds a project method's binding result as a Lombok @Data bean.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

/**
 * Runtime method binding result value object.
 */
@Data
public class RuntimeBindingVO {

    private Long projectId;

    private String methodKey;

    /**
     * This field is a primitive boolean, so it defaults to false, and Lombok names its getter
     * isHasEnabledVersion.
     */
    private boolean hasEnabledVersion;

    private String enabledEditedVersion;

    private String editStatus;

    private String graphType;
}
