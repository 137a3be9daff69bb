/*
 * New values for an update, shaped like InsertParamsConfig: a single JSON object, a JSON array and
 * a syntax-type string.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改参数配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateParamsConfig {
    private JSONObject updateParams;
    private JSONArray updateParamsArray;
    private String syntaxTypeUpdateParams;
}
