/*
 * Row filter used by the count, delete and update settings: condition items, a JSON array of
 * in-conditions, and whether empty in-lists are filtered.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 条件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryConfig {
    private List<ConditionItem> conditions;
    private JSONArray in;
    private Boolean filterEmptyInValue;
}
