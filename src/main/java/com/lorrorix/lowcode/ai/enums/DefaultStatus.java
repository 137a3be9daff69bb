/*
 * Maps a 0 or 1 integer flag to NO or YES, each with a display label. fromValue turns a stored
 * integer back into a constant, and isDefault tests for YES.
 */
package com.lorrorix.lowcode.ai.enums;

/**
 * 默认状态枚举
 */
public enum DefaultStatus {

    /**
     * 否
     */
    NO(0, "否"),

    /**
     * 是
     */
    YES(1, "是");

    private final Integer value;
    private final String description;

    DefaultStatus(Integer value, String description) {
        this.value = value;
        this.description = description;
    }

    public Integer getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据值获取枚举
     *
     * @param value 值
     * @return 枚举对象
     */
    public static DefaultStatus fromValue(Integer value) {
        // A null or any value other than 0 and 1 gives null, so check the result before calling
        // isDefault.
        if (value == null) {
            return null;
        }
        for (DefaultStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 判断是否为默认
     *
     * @return true-是默认, false-非默认
     */
    public boolean isDefault() {
        return this == YES;
    }
}
