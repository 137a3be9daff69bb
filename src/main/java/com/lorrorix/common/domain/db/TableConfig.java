/*
 * Base query source: the table name, the columns text and condition items.
 */
package com.lorrorix.common.domain.db;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableConfig {
    private String table;
    private String columns;
    private List<ConditionItem> conditions;
}
