/*
 * Link operators, converted by name to Hutool's LogicalOperator in Condition and ConditionGroup.
 */
package com.lorrorix.lowcodedb.newdb.sql;

/**
 * 条件连接符
 */
public enum LogicalOperator {
    AND, OR
}
