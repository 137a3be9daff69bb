package com.lorrorix.visualization.enums;

/**
 * 编辑状态枚举
 */
public enum EditStatus {

    /**
     * 草稿
     */
    DRAFT,

    /**
     * 已发布
     */
    PUBLISHED,

    /**
     * 已禁用(阻断)
     */
    DISABLED,

    /**
     * 已归档
     */
    ARCHIVED;
}
