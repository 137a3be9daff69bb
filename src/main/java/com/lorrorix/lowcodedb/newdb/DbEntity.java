/*
 * Ordered map of column values plus a table name and an optional list of select fields; it serves
 * both as a record and as a where condition. get falls back across underscore and camel spellings.
 * The typed getters convert through Hutool Convert. toEntity and of convert to and from Hutool
 * Entity.
 */
package com.lorrorix.lowcodedb.newdb;

import cn.hutool.core.convert.Convert;
import cn.hutool.db.Entity;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.tool.core.util.StrUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 数据库记录：表名 + 字段值（值也可以是 Condition / ConditionGroup）。
 * 读取时 project_id 与 projectId 两种写法均可。
 */
public class DbEntity extends LinkedHashMap<String, Object> {

    /** 表名 */
    private String tableName;

    /** 查询字段 */
    private Set<String> fieldNames;

    public static DbEntity create(String tableName) {
        DbEntity entity = new DbEntity();
        entity.tableName = tableName;
        return entity;
    }

    /**
     * Replaces any earlier field names, while addFieldNames appends. The LinkedHashSet drops
     * duplicates and keeps first-seen order.
     */
    public DbEntity setFieldNames(String... fieldNames) {
        this.fieldNames = new LinkedHashSet<>();
        return addFieldNames(fieldNames);
    }

    public DbEntity addFieldNames(String... fieldNames) {
        if (this.fieldNames == null) {
            this.fieldNames = new LinkedHashSet<>();
        }
        Collections.addAll(this.fieldNames, fieldNames);
        return this;
    }

    /**
     * 设置字段值
     */
    public DbEntity set(String field, Object value) throws BizException {
        // A blank name throws BizException; null values are stored as given.
        if (StrUtil.isBlank(field)) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "字段名不能为空");
        }
        put(field, value);
        return this;
    }

    /**
     * 读取字段值：依次尝试原名、下划线写法、驼峰写法
     */
    @Override
    public Object get(Object key) {
        // The exact key wins even when its value is null, and keys that are not strings skip
        // conversion. For get("projectId") with only project_id stored, the underscore spelling is
        // tried next.
        if (!(key instanceof String) || containsKey(key)) {
            return super.get(key);
        }
        String underline = StrUtil.toUnderlineCase((String) key);
        if (containsKey(underline)) {
            return super.get(underline);
        }
        // If no spelling is present the result is null. Only get is overridden, so containsKey and
        // remove still need the exact key.
        return super.get(StrUtil.toCamelCase((String) key));
    }

    public String getStr(String field) {
        return Convert.toStr(get(field));
    }

    public Integer getInt(String field) {
        return Convert.toInt(get(field));
    }

    public Long getLong(String field) {
        return Convert.toLong(get(field));
    }

    public Date getDate(String field) {
        return Convert.toDate(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Convert.toBigDecimal(get(field));
    }

    /**
     * 转为 Hutool 的 Entity
     * @param ignoreNull 是否去除 null 值字段
     */
    Entity toEntity(boolean ignoreNull) {
        Entity entity = Entity.create(tableName);
        forEach((k, v) -> {
            // Insert passes true and drops null values; update and where pass false and keep them.
            if (v != null || !ignoreNull) {
                entity.put(k, v);
            }
        });
        if (fieldNames != null) {
            entity.setFieldNames(fieldNames);
        }
        return entity;
    }

    /**
     * 由查询结果的一行构建
     */
    static DbEntity of(Entity row) {
        // Copies the table name and every field, but not the select field names.
        DbEntity entity = create(row.getTableName());
        entity.putAll(row);
        return entity;
    }
}
