/*
 * Publish states of a plan template; each code string equals its constant's name.
 */
package com.lorrorix.lowcode.ai.enums;

/**
 * 发布状态枚举
 */
public enum PublishStatus {

    /**
     * 草稿
     */
    DRAFT("DRAFT"),

    /**
     * 已发布
     */
    PUBLISHED("PUBLISHED");

    private final String code;

    PublishStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
