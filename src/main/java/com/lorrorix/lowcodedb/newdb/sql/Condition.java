/*
 * Hutool query condition that accepts this package's LogicalOperator.
 */
package com.lorrorix.lowcodedb.newdb.sql;

/**
 * 查询条件（Hutool），可作为 DbEntity 的字段值
 */
public class Condition extends cn.hutool.db.sql.Condition {

    public Condition(String field, String operator, Object value) {
        super(field, operator, value);
    }

    public void setLinkOperator(LogicalOperator linkOperator) {
        // The mapping is by constant name, so AND and OR must also exist in Hutool's enum.
        super.setLinkOperator(cn.hutool.db.sql.LogicalOperator.valueOf(linkOperator.name()));
    }
}
