/*
 * Settings for an SQL analysis component: the data source, a database type string, the SQL text
 * and a free-form JSON analysis configuration.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL 分析组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisComponentConf {
    private DbConfig dbConfig;
    private String dbType;
    private String sql;
    private JSONObject analysisConfig;
}
