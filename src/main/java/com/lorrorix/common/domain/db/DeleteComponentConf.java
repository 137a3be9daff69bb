/*
 * Settings for a delete component: the data source, the target table and the QueryConfig
 * conditions that select rows.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 删除组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteComponentConf {
    private DbConfig dbConfig;
    private String table;
    private QueryConfig queryConfig;
}
