/*
 * Sort directions, mapped by name onto Hutool's Direction in Order.
 */
package com.lorrorix.lowcodedb.newdb.sql;

/**
 * 排序方向
 */
public enum Direction {
    ASC, DESC
}
