/*
 * Values for an insert: one JSON object, a JSON array for several rows, and a syntax-type string,
 * all held as given.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 插入参数配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertParamsConfig {
    private JSONObject insertParams;
    private JSONArray insertParamsArray;
    private String syntaxTypeInsertParams;
}
