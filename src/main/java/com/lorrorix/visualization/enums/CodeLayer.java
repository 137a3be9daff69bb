package com.lorrorix.visualization.enums;

/**
 * 代码分层枚举
 */
public enum CodeLayer {
    /** 控制层 */
    CONTROLLER,
    /** 服务层 */
    SERVICE,
    /** 数据访问层 */
    DAO,
    /** 其他 */
    OTHER
}
