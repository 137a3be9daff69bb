/*
 * Reads only the first row of a JDBC result set into a DbEntity, using the row conversion shared
 * with LorrorixListHandler, and returns null when there are no rows.
 */
package com.lorrorix.lowcodedb.newdb.handler;

import cn.hutool.db.handler.RsHandler;
import com.lorrorix.lowcodedb.newdb.DbEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 结果集处理：返回第一行，无结果时返回 null
 */
public class LorrorixEntityHandler implements RsHandler<DbEntity> {

    public static LorrorixEntityHandler create() {
        return new LorrorixEntityHandler();
    }

    @Override
    public DbEntity handle(ResultSet rs) throws SQLException {
        return rs.next() ? LorrorixListHandler.toDbEntity(rs) : null;
    }
}
