/*
 * Settings for a single-row query component: like QueryComponentConf but with no paging, and with
 * SelectConfigQueryOne for the select options.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询单条组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryOneComponentConf {
    private DbConfig dbConfig;
    private TableConfig tableConfig;
    private SelectConfigQueryOne selectConfigQueryOne;
    private FieldConfig fieldConfig;
}
