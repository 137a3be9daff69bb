package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 查询对象：由 DBHandle 拼接成 select 语句
 */
@Data
public class DBQuery {
    /** 表名 */
    private String table;
    /** 查询字段，逗号分隔 */
    private String columns;
    /** 关联查询 [{table, queryParams, joinKey, beJoinedKey, joinType, columns}] */
    private JSONArray join;
    /** 等值条件 字段 -> 值 */
    private Map<String, Object> conditionMap;
    /** in 条件 */
    private List<In> in;
    /** 排序 字段 -> asc/desc */
    private Map<String, Object> sort;
    /** 分页 */
    private Page page;
}
