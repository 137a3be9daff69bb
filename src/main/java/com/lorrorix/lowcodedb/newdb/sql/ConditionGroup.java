/*
 * Hutool condition group whose link operator is set from this package's LogicalOperator, converted
 * by constant name.
 */
package com.lorrorix.lowcodedb.newdb.sql;

/**
 * 条件组（Hutool），组内条件以各自的连接符相连，整体加括号
 */
public class ConditionGroup extends cn.hutool.db.sql.ConditionGroup {

    public void setLinkOperator(LogicalOperator linkOperator) {
        super.setLinkOperator(cn.hutool.db.sql.LogicalOperator.valueOf(linkOperator.name()));
    }
}
