/*
 * Lists database schemas, tables and column names through JDBC DatabaseMetaData, reading one named
 * column from each metadata row into a list of strings. Each metadata result set is closed by
 * try-with-resources. The schema and column lookups wrap SQLException in Hutool's
 * DbRuntimeException, while the table lookup lets it propagate to the caller.
 */
package com.lorrorix.lowcodedb.newdb.meta;

import cn.hutool.db.DbRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库元数据：模式、表、列
 */
public class MetaUtil {

    /**
     * 所有模式
     */
    public static List<String> getSchemas(Connection conn) {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getSchemas()) {
            while (rs.next()) {
                // TABLE_SCHEM is the standard JDBC metadata column that holds the schema name.
                result.add(rs.getString("TABLE_SCHEM"));
            }
        } catch (SQLException e) {
            throw new DbRuntimeException(e);
        }
        return result;
    }

    /**
     * 模式下表名匹配 tableName（可含 % ，为空时为全部）的表
     */
    public static List<String> getTablesBySchema(Connection conn, String catalog, String schema, String tableName) throws SQLException {
        List<String> result = new ArrayList<>();
        // Only type TABLE is requested, so views are excluded; a null catalog or schema means the
        // driver does not filter on it.
        try (ResultSet rs = conn.getMetaData().getTables(catalog, schema, tableName, new String[]{"TABLE"})) {
            while (rs.next()) {
                result.add(rs.getString("TABLE_NAME"));
            }
        }
        return result;
    }

    /**
     * 表的所有列名
     */
    public static List<String> getColumnNamesBySchemaAndTable(Connection conn, String catalog, String schema, String tableName) {
        List<String> result = new ArrayList<>();
        // A null column-name pattern matches every column of the table.
        try (ResultSet rs = conn.getMetaData().getColumns(catalog, schema, tableName, null)) {
            while (rs.next()) {
                result.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new DbRuntimeException(e);
        }
        return result;
    }
}
