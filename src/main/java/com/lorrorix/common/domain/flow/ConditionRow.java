package com.lorrorix.common.domain.flow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 条件行：由条件表达式拆分得到的一条比较
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionRow {
    /** 字段名 */
    private String fieldName;
    /** 比较符，如 = 、>、like、in */
    private String symbol;
    /** 比较值 */
    private String fieldValue;
    /** 与下一行的连接符：and / or，最后一行为空 */
    private String condition;
    /** 括号嵌套层级 */
    private int level;
    /** 行 id */
    private String id;
    /** 过滤类型 */
    private int filterType;
    /** 无法拆分时为 true，fieldName 保存原始表达式 */
    private boolean rawFallback;
}
