/*
 * Base class for database dialects that builds and runs parameterized SQL. Subclasses supply the
 * text fragments (table, join, equality, in, sort, page, insert) and map field names through
 * initParamsSql. The shared select, count, insert and update methods call those hooks in a fixed
 * order and gather the bound values in a separate list. The key invariant is that this list
 * follows the order of the ? markers. addConditionParams and addInParams must skip exactly the
 * values the fragment builders skip, or every later parameter shifts. The DBQuery passed in is
 * changed in place.
 */
package com.lorrorix.lowcodedb.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBInsert;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.util.tool.core.collection.CollectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * 数据库方言：各数据库实现 SQL 片段的拼接（Bean 名称为数据库名，如 postgresql），
 * 本类将片段组装为 select / count / insert / update 语句，并按 ? 的书写顺序绑定参数执行
 */
@Slf4j
public abstract class DBHandle {

    public abstract String getName();

    /** 拼接 from 后的表名 */
    public abstract StringBuilder initAppendTableSql(StringBuilder sqlSB, String table, Connection con);

    /** 处理插入结果：pkNum 或 count */
    public abstract void handleInsertResult(DBInsert insert, Connection con, PreparedStatement ps, JSONObject result, int insertNum);

    /** 拼接关联查询 */
    public abstract StringBuilder initJoinSql(StringBuilder sqlSB, DBQuery dbQuery, Connection con);

    /** 拼接等值条件 */
    public abstract StringBuilder initConditionMapSql(StringBuilder sqlSB, DBQuery dbQuery);

    /** 拼接 in 条件 */
    public abstract StringBuilder initInSql(StringBuilder sqlSB, DBQuery dbQuery);

    /** 拼接排序 */
    public abstract StringBuilder initSortSql(StringBuilder sqlSB, DBQuery dbQuery);

    /** 拼接分页 */
    public abstract StringBuilder initPageSql(StringBuilder sqlSB, DBQuery dbQuery);

    /** 查询数据库模式的 SQL */
    public abstract StringBuilder initSchemaSql(Connection con, StringBuilder sqlSb, String schema);

    /** 按表名模糊查询表及其列的 SQL */
    public abstract StringBuilder initTablesSql(Connection con, StringBuilder sqlSb, String table, String schema);

    /** 按表名列表查询表及其列的 SQL */
    public abstract StringBuilder initTableNameListSql(Connection con, StringBuilder sqlSb, List<String> tableNameList, String schema);

    /** 拼接 insert 语句 */
    public abstract StringBuilder initInsertConditionSql(DBInsert insert, Connection con);

    /** 处理参数字段名 */
    public abstract Map<String, Object> initParamsSql(Map<String, Object> queryParams, String dbName, String tableName);

    /** 处理 in 条件的字段名 */
    public abstract JSONArray initInSql(JSONArray jsonArray, String dbName, String tableName);

    public abstract List<String> getSchemas(Connection conn);

    public abstract List<String> getTablesBySchema(Connection conn, String schema, String tableName) throws SQLException;

    public abstract List<String> getColumnNamesBySchemaAndTable(Connection conn, String schema, String tableName);

    /**
     * 关联查询时，条件、in、排序的字段加上主表名前缀
     */
    public void handleFieldPrefixForJoin(DBQuery dbQuery) {
        // Each key becomes the table name, then StrSplit.P, then the key. The condition and sort
        // maps are replaced by new ordered copies, null maps stay null, and null In entries are
        // skipped. Calling this twice adds the prefix twice.
        String prefix = dbQuery.getTable() + StrSplit.P;
        dbQuery.setConditionMap(prefixKeys(prefix, dbQuery.getConditionMap()));
        dbQuery.setSort(prefixKeys(prefix, dbQuery.getSort()));
        if (dbQuery.getIn() != null) {
            for (In in : dbQuery.getIn()) {
                if (in != null) {
                    in.setKey(prefix + in.getKey());
                }
            }
        }
    }

    private static Map<String, Object> prefixKeys(String prefix, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(prefix + k, v));
        return result;
    }

    /**
     * 查询列表（条件、in、关联、排序、分页）；dbQuery 在拼接时被改写，只用一次
     */
    public List<JSONObject> select(Connection con, DBQuery dbQuery) throws SQLException {
        // initSelectSql fills params. Sort and page fragments are appended afterwards and add
        // nothing to the list.
        List<Object> params = new ArrayList<>();
        StringBuilder sql = initSelectSql(con, dbQuery, params);
        sql = initSortSql(sql, dbQuery);
        sql = initPageSql(sql, dbQuery);
        return query(con, sql.toString(), params);
    }

    /**
     * 查询总数（条件、in、关联）；dbQuery 只用一次
     */
    public long count(Connection con, DBQuery dbQuery) throws SQLException {
        List<Object> params = new ArrayList<>();
        // The full select, with joins and conditions but no sort or page, is wrapped as subquery
        // t. The single row's total column is read as a Number.
        String sql = "select count(*) as total from (" + initSelectSql(con, dbQuery, params) + ") t";
        return ((Number) query(con, sql, params).get(0).get("total")).longValue();
    }

    private StringBuilder initSelectSql(Connection con, DBQuery dbQuery, List<Object> params) {
        // Condition keys are mapped by the dialect before any fragment reads them. dbQuery keeps
        // the mapped map, so the fragments and addConditionParams see the same entries.
        if (dbQuery.getConditionMap() != null) {
            dbQuery.setConditionMap(initParamsSql(dbQuery.getConditionMap(), null, dbQuery.getTable()));
        }
        // An empty join list becomes null, so the join fragment and the loop below both treat it
        // as no join.
        if (CollectionUtil.isEmpty(dbQuery.getJoin())) {
            dbQuery.setJoin(null);
        }
        StringBuilder sql = new StringBuilder("select ")
                .append(StringUtil.isBlank(dbQuery.getColumns()) ? "*" : dbQuery.getColumns()).append(" from ");
        sql = initAppendTableSql(sql, dbQuery.getTable(), con);
        sql = initJoinSql(sql, dbQuery, con);
        sql = initConditionMapSql(sql, dbQuery);
        sql = initInSql(sql, dbQuery);
        // Binding follows text order: join queryParams first, then equality conditions, then in
        // values. For example, a join with one param j, condition a=1 and in b of (2,3) binds [j,
        // 1, 2, 3].
        if (dbQuery.getJoin() != null) {
            for (int i = 0; i < dbQuery.getJoin().size(); i++) {
                addConditionParams(params, dbQuery.getJoin().getJSONObject(i).getJSONObject("queryParams"));
            }
        }
        addConditionParams(params, dbQuery.getConditionMap());
        addInParams(params, dbQuery.getIn());
        return sql;
    }

    /**
     * 插入，返回 {pkNum} 或 {count}
     */
    public JSONObject insert(Connection con, DBInsert insert) throws SQLException {
        // Only single-row columns go through initParamsSql; batch rows are used with their keys as
        // given.
        if (!insert.isBatch()) {
            insert.setInsertColumns(initParamsSql(insert.getInsertColumns(), null, insert.getTable()));
        }
        String sql = initInsertConditionSql(insert, con).toString();
        List<Object> params = new ArrayList<>();
        if (insert.isBatch()) {
            // Every row binds in the key order of the first row. Rows {a:1,b:2} and {b:4,a:3} bind
            // [1, 2, 3, 4]. A missing key binds null, keys only in later rows are ignored, and an
            // empty batch list fails at get(0).
            Set<String> keys = insert.getInsertColumnsBatch().get(0).keySet();
            for (Map<String, Object> row : insert.getInsertColumnsBatch()) {
                for (String key : keys) {
                    params.add(row.get(key));
                }
            }
        } else {
            // Values bind in map iteration order, which must match the column order written by
            // initInsertConditionSql.
            params.addAll(insert.getInsertColumns().values());
        }
        log.debug("sql: {} params: {}", sql, params);
        // Generated keys are requested so handleInsertResult can read them from ps; the statement
        // closes once result is filled.
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            setParams(ps, params);
            JSONObject result = new JSONObject(true);
            handleInsertResult(insert, con, ps, result, ps.executeUpdate());
            return result;
        }
    }

    /**
     * 按条件修改，返回影响行数
     */
    public int update(Connection con, String table, Map<String, Object> updateColumns, DBQuery dbQuery) throws SQLException {
        List<Object> params = new ArrayList<>();
        // Each update column appends name=? and StrSplit.D, with its value bound in the same
        // order. After the loop, the single trailing character is removed.
        StringBuilder sql = initAppendTableSql(new StringBuilder("update "), table, con).append(" set ");
        for (Map.Entry<String, Object> column : initParamsSql(updateColumns, null, table).entrySet()) {
            sql.append(column.getKey()).append("=?").append(StrSplit.D);
            params.add(column.getValue());
        }
        sql.deleteCharAt(sql.length() - 1);
        // Conditions are mapped against the updated table. The join is cleared so that neither the
        // fragments nor the params include join parts.
        if (dbQuery.getConditionMap() != null) {
            dbQuery.setConditionMap(initParamsSql(dbQuery.getConditionMap(), null, table));
        }
        dbQuery.setJoin(null);
        sql = initConditionMapSql(sql, dbQuery);
        sql = initInSql(sql, dbQuery);
        // SET values are already bound, so conditions then in values follow them, matching the
        // order of the text.
        addConditionParams(params, dbQuery.getConditionMap());
        addInParams(params, dbQuery.getIn());
        log.debug("sql: {} params: {}", sql, params);
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            setParams(ps, params);
            return ps.executeUpdate();
        }
    }

    /** 等值条件的参数：跳过 null 与空字符串（与拼接时一致） */
    private static void addConditionParams(List<Object> params, Map<String, Object> conditionMap) {
        if (conditionMap != null) {
            // Values bind in map iteration order, which must match the order of the condition
            // fragment.
            for (Object value : conditionMap.values()) {
                if (value != null && StringUtil.isNotBlank(value.toString())) {
                    params.add(value);
                }
            }
        }
    }

    /** in 条件的参数：跳过 null（与拼接时一致） */
    private static void addInParams(List<Object> params, List<In> inList) {
        if (inList != null) {
            for (In in : inList) {
                if (in != null && in.getValue() != null) {
                    for (Object value : in.getValue()) {
                        if (value != null) {
                            params.add(value);
                        }
                    }
                }
            }
        }
    }

    private static void setParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            // JDBC parameter indexes start at 1, hence i + 1; setObject leaves type conversion to
            // the driver.
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static List<JSONObject> query(Connection con, String sql, List<Object> params) throws SQLException {
        log.debug("sql: {} params: {}", sql, params);
        List<JSONObject> rows = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            setParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    // Rows are keyed by column label, so an alias such as total appears under that
                    // name. When joined tables share a label, the later column's value replaces
                    // the earlier one.
                    JSONObject row = new JSONObject(true);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
