package com.lorrorix.visualization.enums;

/**
 * 解析状态枚举
 */
public enum ParseStatus {

    /** 解析成功 */
    PARSED,
    /** 复用 */
    REUSED,
    /** 降级 */
    DEGRADED,
    /** 失败 */
    FAILED;
}
