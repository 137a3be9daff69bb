package com.lorrorix.visualization.registry;

/**
 * 组件分类枚举
 */
public enum ComponentCategory {

    /** 数据库组件 */
    DATABASE,

    /** Camunda 工作流组件 */
    CAMUNDA,

    /** HTTP 组件 */
    HTTP,

    /** 文件组件 */
    FILE,

    /** 数据处理 */
    DATA_PROCESS,

    /** 流程控制 */
    CONTROL_FLOW,

    /** 功能模块 */
    MODULE,

    /** 可视化组件 */
    VISUALIZATION,

    /** 缓存/日志 */
    CACHE_LOG,

    /** 其他（参数校验、return 等） */
    OTHER
}
