package com.lorrorix.visualization.enums;

/**
 * 代码范式识别结果
 */
public enum ParadigmLevel {

    /**
     * 全范式
     */
    PARADIGM_FULL,

    /**
     * 部分范式
     */
    PARADIGM_PARTIAL,

    /**
     * 非范式
     */
    NON_PARADIGM
}
