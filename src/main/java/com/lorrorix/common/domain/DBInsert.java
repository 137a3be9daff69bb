package com.lorrorix.common.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 插入对象：由 DBHandle 拼接成 insert 语句
 */
@Data
public class DBInsert {
    /** 表名 */
    private String table;
    /** 插入类型：ignore / replace / 其他为普通插入 */
    private String insertType;
    /** 是否批量插入 */
    private boolean batch;
    /** 主键名 */
    private String pkName;
    /** 单条插入的字段 */
    private Map<String, Object> insertColumns;
    /** 批量插入的字段 */
    private List<Map<String, Object>> insertColumnsBatch;
}
