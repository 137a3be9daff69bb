/*
 * One filter condition: params holds the expression text beside a condition string, and filterType
 * defaults to 1, as ExpressionRowParser.parse(expr) does.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 条件项：params 为条件表达式
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConditionItem {
    private String params;
    private String condition;
    private int filterType = 1;
}
