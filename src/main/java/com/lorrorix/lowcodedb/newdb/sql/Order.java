/*
 * Hutool sort order built from this package's Direction, converted by constant name.
 */
package com.lorrorix.lowcodedb.newdb.sql;

/**
 * 排序（Hutool）
 */
public class Order extends cn.hutool.db.sql.Order {

    public Order(String field, Direction direction) {
        super(field, cn.hutool.db.sql.Direction.valueOf(direction.name()));
    }
}
