/*
 * Settings for a list query component, bundling the data source, table, paging, select and
 * returned-field configuration.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询列表组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryComponentConf {
    private DbConfig dbConfig;
    private TableConfig tableConfig;
    private PageConfig pageConfig;
    private SelectConfig selectConfig;
    private FieldConfig fieldConfig;
}
