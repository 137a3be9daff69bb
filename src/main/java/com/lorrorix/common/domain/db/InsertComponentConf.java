/*
 * Settings for an insert component: the data source, the target table, the insert behaviour in
 * InsertConfig and the values in InsertParamsConfig.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 插入组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertComponentConf {
    private DbConfig dbConfig;
    private String table;
    private InsertConfig insertConfig;
    private InsertParamsConfig insertParamsConfig;
}
