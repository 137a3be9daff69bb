/*
 * Settings for a count component: the data source, the target table and a QueryConfig filter.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 计数组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountComponentConf {
    private DbConfig dbConfig;
    private String table;
    private QueryConfig queryConfig;
}
