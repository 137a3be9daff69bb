/*
 * Names the data source a component uses through optName, db and schema strings, any of which may
 * be null.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据源配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DbConfig {
    private String optName;
    private String db;
    private String schema;
}
