package com.lorrorix.common.domain;

/**
 * 常用分隔符
 */
public interface StrSplit {
    /** 逗号 */
    String D = ",";
    /** 点 */
    String P = ".";
    /** 引号外的逗号（正则） */
    String QUOTED_D = ",(?=(?:[^'\"]++|'[^']*+'|\"[^\"]*+\")*+$)";
}
