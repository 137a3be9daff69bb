/*
 * Settings for an update component: the data source, the table, the update behaviour, a
 * QueryConfig filter and the new values.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateComponentConf {
    private DbConfig dbConfig;
    private String table;
    private UpdateConfig updateConfig;
    private QueryConfig queryConfig;
    private UpdateParamsConfig updateParamsConfig;
}
