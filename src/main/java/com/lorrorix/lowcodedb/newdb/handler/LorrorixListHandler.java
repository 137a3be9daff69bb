/*
 * Turns every row of a JDBC result set, in cursor order, into a DbEntity and collects them into a
 * list. The per-row conversion is package-visible so the single-row handler can reuse it.
 */
package com.lorrorix.lowcodedb.newdb.handler;

import cn.hutool.db.handler.HandleHelper;
import cn.hutool.db.handler.RsHandler;
import com.lorrorix.lowcodedb.newdb.DbEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 结果集处理：返回所有行
 */
public class LorrorixListHandler implements RsHandler<List<DbEntity>> {

    public static LorrorixListHandler create() {
        return new LorrorixListHandler();
    }

    @Override
    public List<DbEntity> handle(ResultSet rs) throws SQLException {
        // An empty result set yields an empty list, never null.
        List<DbEntity> result = new ArrayList<>();
        while (rs.next()) {
            result.add(toDbEntity(rs));
        }
        return result;
    }

    /**
     * 当前行转为 DbEntity，时间字段为 java.util.Date（Timestamp）
     */
    static DbEntity toDbEntity(ResultSet rs) throws SQLException {
        // The entity is created with a null argument, then filled with the column-to-value map
        // that Hutool's HandleHelper builds for the current row.
        DbEntity entity = DbEntity.create(null);
        entity.putAll(HandleHelper.handleRow(rs));
        return entity;
    }
}
