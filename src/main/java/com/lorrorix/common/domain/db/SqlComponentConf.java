/*
 * Settings for a raw SQL component: the data source, plus free-form JSON objects for the SQL and
 * for result handling.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL 组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlComponentConf {
    private DbConfig dbConfig;
    private JSONObject sqlConfig;
    private JSONObject resultConfig;
}
