/*
 * Builds PostgreSQL SQL text for a generic query and insert layer, plus catalog queries for
 * schema, table and column metadata. Most builders take a StringBuilder, append one clause and
 * return it: the join select, equality where, in conditions, sort and paging. Names that cannot be
 * bound as parameters are checked against IDENTIFIER, and join types and sort directions against
 * their own patterns; bad input raises IllegalArgumentException, and values become ? placeholders.
 * initInSql picks where or and by re-reading the condition map, so its output only fits after
 * initConditionMapSql has run on the same query. The join builder uses the table name as alias,
 * and the condition, in and sort builders split join keys on a dot into table and field. The
 * metadata queries escape literals by doubling quotes, and the get methods delegate to MetaUtil.
 */
package com.lorrorix.postgresql.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBInsert;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.Page;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.domain.flow.ConditionRow;
import com.lorrorix.common.domain.flow.ExpressionRowParser;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.util.tool.core.collection.CollectionUtil;
import com.lorrorix.common.util.tool.core.map.MapUtil;
import com.lorrorix.common.util.tool.core.util.StrUtil;
import com.lorrorix.lowcodedb.handle.DBHandle;
import com.lorrorix.lowcodedb.newdb.meta.MetaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * @description: pg实现类
 */
@Slf4j
@Component("postgresql")
public class PostgreSqlDBHandle extends DBHandle {
    // 表名、字段名：字母或下划线开头，由字母、数字、下划线组成，可带一对双引号
    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*|\"[\\p{L}_][\\p{L}\\p{N}_]*\"");
    // 关联类型
    private static final Pattern JOIN_TYPE = Pattern.compile("(?i)((inner|(left|right|full)(\\s+outer)?)\\s+)?join");
    // 排序方向，为空时按默认
    private static final Pattern SORT_DIRECTION = Pattern.compile("(?i)(asc|desc)?");
    // 关联查询条件中的值：'文本' 或数字
    private static final Pattern CONDITION_VALUE = Pattern.compile("'(?:[^']|'')*'|-?\\d+(\\.\\d+)?");

    @Override
    public String getName() {
        return "postgresql";
    }

    /**
     * 初始化 from 后的表名及其别名
     * @param sqlSB
     * @param table
     */
    @Override
    public StringBuilder initAppendTableSql(StringBuilder sqlSB, String table, Connection con) {
        // A space marks the "table alias" form: only the first token is double-quoted and the rest
        // is appended unchanged, so "user u" becomes "user" u; a bare name is quoted whole.
        if (table.contains(" ")) {
            String[] tables = table.split(" ");
            sqlSB.append("\"").append(tables[0]).append("\"");
            for (int i = 1; i < tables.length; i++) {
                sqlSB.append(" ").append(tables[i]);
            }
        } else {
            sqlSB.append("\"").append(table).append("\"");
        }
        return sqlSB;
    }

    /**
     * A single-row insert with a primary key name gets pkNum in the result; one without a pk name,
     * and any batch, gets count set to insertNum. Exceptions inside are logged, not rethrown, so
     * the caller can receive a result holding neither key.
     */
    @Override
    public void handleInsertResult(DBInsert insert, Connection con, PreparedStatement ps, JSONObject result, int insertNum) {
        // insertBatch 无需获取 pkNum
        if (!insert.isBatch()) {
            try {
                // 取出自增id并返回
                String pkName = insert.getPkName();
                if (StringUtil.isNotBlank(pkName)) {
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next()) {
                        Object pkNum = rs.getObject(insert.getPkName());
                        result.put("pkNum", pkNum);
                    } else {
                        Map<String, Object> insertColumns = insert.getInsertColumns();
                        if (insertColumns != null) {
                            // 如果未自增的，就输出主键的数据
                            result.put("pkNum", insertColumns.get(pkName));
                        }
                    }
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    result.put("count", insertNum);
                }
            } catch (Throwable e) {
                log.error("[DBWriteBase.insert]_exception", e);
            }
        } else {
            result.put("count", insertNum);
        }
    }

    /**
     * 拼接 select 及其 关联的子查询
     * @param sqlSB 传入sb
     * @param dbQuery 查询对象
     * @return
     */
    @Override
    public StringBuilder initJoinSql(StringBuilder sqlSB, DBQuery dbQuery, Connection con) {
        // 无关联查询时直接返回
        if (CollectionUtil.isEmpty(dbQuery.getJoin())) {
            return sqlSB;
        }
        // With joins the incoming builder is discarded and a fresh select is built, because every
        // column must be qualified by table. The main table's own name serves as its alias in the
        // column list and after from.
        sqlSB = new StringBuilder("select ");
        String tableAlias = checkIdentifier(dbQuery.getTable());
        // 保存当前表的要查询的字段名
        List<String> fieldNameList = new ArrayList<>();
        // Main-table columns come from the comma-separated columns string. Entries of * are
        // dropped and surrounding quotes are stripped before re-quoting, so "id, \"name\"" yields
        // t."id",t."name"; with no columns string, t.* is selected.
        if (StringUtil.isNotBlank(dbQuery.getColumns())) {
            String[] fields = dbQuery.getColumns().split(",");
            for (String field : fields) {
                field = field.trim();
                if ("*".equals(field)) {
                    continue;
                }
                if (field.startsWith("\"") && field.endsWith("\"")) {
                    field = field.substring(1, field.length() - 1);
                }
                fieldNameList.add(tableAlias + ".\"" + field + "\"");
            }
        } else {
            fieldNameList.add(tableAlias + ".*");
        }
        JSONArray joinArray = dbQuery.getJoin();
        // 用于保存 join 条件
        StringBuilder joinSb = new StringBuilder();

        // 遍历数组，逐个处理子查询
        if (joinArray != null) {
            for (int i = 0; i < joinArray.size(); i++) {
                JSONObject joinConf = joinArray.getJSONObject(i);
                // 查询子表的表名
                StringBuilder rightTableSelectSb = new StringBuilder(joinConf.getString("table"));
                // The right table name must pass checkIdentifier. It becomes the alias of the
                // joined source, whether that source is the bare table (giving "rt rt") or a
                // filtered subquery; the unquoted copy only feeds the column aliases below.
                String rightTable = checkIdentifier(joinConf.getString("table"));
                String rightTableUnquoted = rightTable.trim();
                if (rightTableUnquoted.startsWith("\"") && rightTableUnquoted.endsWith("\"")) {
                    rightTableUnquoted = rightTableUnquoted.substring(1, rightTableUnquoted.length() - 1);
                }
                // 子查询的查询条件
                JSONObject joinQueryParams = joinConf.getJSONObject("queryParams");
                // 处理where条件
                if (MapUtil.isNotEmpty(joinQueryParams)) {
                    // Non-empty queryParams turn the join source into a subquery over the right
                    // table, with a where clause built from an optional condition string followed
                    // by equality placeholders.
                    rightTableSelectSb = new StringBuilder("(select * from " + rightTable + " where ");
                    String joinCondition = joinQueryParams.getString("condition");
                    if (StrUtil.isNotBlank(joinCondition)) {
                        // 条件中的值作为参数，排在其余查询参数之前
                        JSONObject boundParams = new JSONObject(true);
                        rightTableSelectSb.append(initJoinConditionSql(joinCondition, boundParams)).append(" and ");
                        joinQueryParams.remove("condition");
                        boundParams.putAll(joinQueryParams);
                        joinConf.put("queryParams", boundParams);
                    }
                    // Null or blank values add no placeholder, e.g. {status: "1", type: ""} adds
                    // only "status"=?.
                    for (Map.Entry<String, Object> entry : joinQueryParams.entrySet()) {
                        Object value = entry.getValue();
                        if (value == null || StringUtil.isBlank(value.toString())) {
                            continue;
                        }
                        rightTableSelectSb.append("\"").append(entry.getKey()).append("\"=?").append(" and ");
                    }
                    // 去除末尾的 and 字符串
                    if (rightTableSelectSb.substring(rightTableSelectSb.length() - 5).equals(" and ")) {
                        rightTableSelectSb = new StringBuilder(rightTableSelectSb.substring(0, rightTableSelectSb.length() - 5));
                    }
                    // 去除末尾的 where 字符串
                    if (rightTableSelectSb.substring(rightTableSelectSb.length() - 7).equals(" where ")) {
                        rightTableSelectSb = new StringBuilder(rightTableSelectSb.substring(0, rightTableSelectSb.length() - 7));
                    }
                    // 追加括号
                    rightTableSelectSb.append(")");
                }
                String joinKey = joinConf.getString("joinKey");
                String beJoinedKey = joinConf.getString("beJoinedKey");
                String joinType = joinConf.getString("joinType");
                if (StrUtil.isNotEmpty(joinType)) {
                    // joinType must be join, optionally preceded by inner, left, right or full
                    // (the last three with optional outer), case-insensitive. It is appended as
                    // given, and a missing type defaults to JOIN.
                    if (!JOIN_TYPE.matcher(joinType.trim()).matches()) {
                        throw new IllegalArgumentException("不支持的关联类型：" + joinType);
                    }
                    joinSb.append(" " + joinType + " ");
                } else {
                    joinSb.append(" JOIN ");
                }
                // Produces e.g. " LEFT JOIN (select ...) rt ON t.jk = rt.bjk"; both key names pass
                // checkIdentifier, so a null key throws.
                joinSb.append(rightTableSelectSb).append(" ")
                        .append(rightTable).append(" ON ")
                        .append(tableAlias).append(".").append(checkIdentifier(joinKey)).append(" = ").append(rightTable).append(".").append(checkIdentifier(beJoinedKey));
                // 处理join表中的字段，加上表名做前缀，并加上字段别名
                String rightTableColumns = joinConf.getString("columns");
                if (StrUtil.isNotEmpty(rightTableColumns)) {
                    String[] rightTableFields = rightTableColumns.split(",");
                    for (String rightTableField : rightTableFields) {
                        rightTableField = rightTableField.trim();
                        // Every whitespace-separated part of a right-table column must be an
                        // identifier, so expressions or dotted names throw.
                        String[] rightTableFieldParts = rightTableField.split("\\s+");
                        for (String rightTableFieldPart : rightTableFieldParts) {
                            checkIdentifier(rightTableFieldPart);
                        }
                        String rightTableFieldName;
                        // A single-part column gets the alias table_column, and a quoted column
                        // also gets a trailing underscore. For table orders, amount becomes
                        // orders.amount orders_amount and "amount" becomes orders."amount"
                        // orders_amount_.
                        if (rightTableFieldParts.length <= 1) {
                            rightTableFieldName = rightTableUnquoted + "_";
                            if (rightTableField.startsWith("\"") && rightTableField.endsWith("\"")) {
                                rightTableFieldName += rightTableField.substring(1, rightTableField.length() - 1);
                                rightTableFieldName += "_";
                            } else {
                                rightTableFieldName += rightTableField;
                            }
                        } else {
                            // With several parts, the first is the column and the rest is kept as
                            // alias text: "amount total" gives orders.amount  total. replaceFirst
                            // reads the part as a regex, but identifier characters and quotes have
                            // no special meaning there.
                            rightTableFieldName = rightTableField.replaceFirst(rightTableFieldParts[0], "");
                        }
                        fieldNameList.add(rightTable + "." + rightTableFieldParts[0] + " " + rightTableFieldName);
                    }
                }
            }
        }
        // Main-table columns come first, then each join's columns in join order, separated by
        // commas.
        for (int i = 0; i < fieldNameList.size(); i++) {
            sqlSB = sqlSB.append(fieldNameList.get(i));
            if (i < fieldNameList.size() - 1) {
                sqlSB = sqlSB.append(",");
            }
        }
        // The from clause quotes the raw table name and repeats it unquoted as the alias, e.g.
        // from "orders" orders, followed by all join clauses.
        sqlSB.append(" from \"" + dbQuery.getTable()).append("\" ").append(tableAlias);
        sqlSB.append(joinSb);
        // 由于增加了别名的设定，所以查询之前需要添加前缀处理
        this.handleFieldPrefixForJoin(dbQuery);
        return sqlSB;
    }

    @Override
    public StringBuilder initConditionMapSql(StringBuilder sqlSB, DBQuery dbQuery) {
        // Placeholders follow the condition map's iteration order and skip null or blank values.
        // For example, {a: 1, b: ""} gives " where a=?", and a map holding only blank values
        // leaves no where at all after trimming. Keys are appended as given.
        Map<String, Object> conditionMap = dbQuery.getConditionMap();
        if (conditionMap != null && conditionMap.size() != 0) {
            sqlSB.append(" where ");
            for (Map.Entry<String, Object> entry : conditionMap.entrySet()) {
                Object value = entry.getValue();
                if (value == null || StringUtil.isBlank(value.toString())) {
                    // 如果为null 或者 是空字符串，则 跳过当前字段
                    continue;
                }
                if (dbQuery.getJoin() != null) {
                    // Only the first two dot-separated parts are rejoined, so a join query key
                    // must have the table.field form; a key without a dot has no keys[1] and
                    // throws.
                    String[] keys = entry.getKey().split("\\.");
                    sqlSB.append(keys[0]).append(".").append(keys[1]).append("=?").append(" and ");
                } else {
                    sqlSB.append(entry.getKey()).append("=?").append(" and ");

                }
            }
            // 去除末尾的 and 字符串
            if (sqlSB.substring(sqlSB.length() - 5).equals(" and ")) {
                sqlSB = new StringBuilder(sqlSB.substring(0, sqlSB.length() - 5));
            }
            // 去除末尾的 where 字符串
            if (sqlSB.substring(sqlSB.length() - 7).equals(" where ")) {
                sqlSB = new StringBuilder(sqlSB.substring(0, sqlSB.length() - 7));
            }
        }
        return sqlSB;
    }

    @Override
    public StringBuilder initInSql(StringBuilder sqlSB, DBQuery dbQuery) {
        // Each entry builds a "key" in (?,...) condition, and the conditions are joined by and. A
        // null entry or blank key returns the builder untouched, which also drops any conditions
        // built for earlier entries.
        List<In> inList = dbQuery.getIn();
        if (inList != null && inList.size() != 0) {
            StringBuilder inCondition = new StringBuilder();
            for (In in : inList) {
                if (in == null) {
                    return sqlSB;
                }
                List values = in.getValue();
                String key = in.getKey();
                // 是否过滤空列表
                boolean filterEmptyInValue = in.isFilterEmptyValue();
                if (StringUtil.isBlank(key)) {
                    return sqlSB;
                }

                // An empty value list yields 1 = 0, which matches no rows, unless the entry asks
                // for empty lists to be filtered; then the condition is left out entirely.
                if (CollectionUtil.isEmpty(values)) {
                    // 过滤空列表时跳过该条件
                    if (!filterEmptyInValue) {
                        inCondition.append("1 = 0 and ");
                    }
                    continue;
                }

                // A join key in table.field form becomes table."field"; a plain key is quoted
                // whole.
                if (dbQuery.getJoin() != null) {
                    String[] inKeys = key.split("\\.");
                    inCondition.append(inKeys[0]).append(".\"").append(inKeys[1]).append("\"");
                } else {
                    inCondition.append("\"").append(key).append("\"");
                }
                inCondition.append(" in (");
                // Null elements get no placeholder, so [1, null, 2] gives in (?,?); the trailing
                // comma is cut before the closing parenthesis.
                for (Object value : values) {
                    if (value == null) {
                        continue;
                    }
                    inCondition.append("?,");
                }
                inCondition = new StringBuilder(inCondition.substring(0, inCondition.length() - 1));
                inCondition.append(") and ");
            }
            if (!"".contentEquals(inCondition) && inCondition.toString().endsWith(" and ")) {
                // 等值条件全为空时没有 where（关联子查询中的 where 不算）
                Map<String, Object> conditionMap = dbQuery.getConditionMap();
                // The choice mirrors initConditionMapSql: when that method left no where because
                // the map was null or all its values were blank, this method opens the where;
                // otherwise it continues with and.
                if (conditionMap == null || conditionMap.values().stream().allMatch(v -> v == null || StringUtil.isBlank(v.toString()))) {
                    sqlSB.append(" where ");
                } else {
                    sqlSB.append(" and ");
                }
                return sqlSB.append(inCondition.substring(0, inCondition.length() - 5));
            }
            return sqlSB;
        }
        return sqlSB;
    }

    @Override
    public StringBuilder initSortSql(StringBuilder sqlSB, DBQuery dbQuery) {
        // Each direction must be empty, asc or desc, case-insensitive; a null direction becomes
        // the string "null" and throws. {name: "desc"} gives order by "name" desc, and with a join
        // {t.name: "asc"} gives t."name"asc; the last comma is deleted afterwards.
        Map<String, Object> sortMap = dbQuery.getSort();
        if (sortMap == null || sortMap.size() <= 0) {
            return sqlSB;
        }
        sqlSB.append(" order by ");
        for (String sortKey : sortMap.keySet()) {
            if (!SORT_DIRECTION.matcher(String.valueOf(sortMap.get(sortKey)).trim()).matches()) {
                throw new IllegalArgumentException("不支持的排序方向：" + sortMap.get(sortKey));
            }
            if (dbQuery.getJoin() != null) {
                String[] sortKeys = sortKey.split("\\.");
                sqlSB.append(checkIdentifier(sortKeys[0])).append(".").append("\"").append(checkIdentifier(sortKeys[1])).append("\"")
                        .append(sortMap.get(sortKey)).append(",");
            } else {
                sqlSB.append("\"").append(checkIdentifier(sortKey)).append("\" ").append(sortMap.get(sortKey)).append(",");
            }
        }
        sqlSB.deleteCharAt(sqlSB.lastIndexOf(","));
        return sqlSB;
    }

    /**
     * 表名、字段名无法作为参数，只接受 IDENTIFIER
     */
    private static String checkIdentifier(String name) {
        // The whole name must match: a letter or underscore, then letters, digits or underscores,
        // optionally inside one pair of double quotes. So my_col and "MyCol" pass, while a.b, 1col
        // and names with spaces throw. The name is returned so callers can check it inline.
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("不合法的表名或字段名：" + name);
        }
        return name;
    }

    /**
     * 关联子查询的条件：仅支持 and 连接的 字段 比较符 值（'文本' 或数字，in 为其列表），值改为 ? 并依次放入 params
     */
    private static String initJoinConditionSql(String condition, Map<String, Object> params) {
        StringBuilder conditionSb = new StringBuilder();
        // Each parsed row must be joined by and and must not be a raw fallback. Its shape must
        // also agree: a symbol ending in in needs a parenthesised value, and any other symbol must
        // not have one. The symbol is written through as parsed.
        for (ConditionRow row : ExpressionRowParser.parse(condition)) {
            String value = row.getFieldValue();
            boolean isList = value.startsWith("(") && value.endsWith(")");
            if (row.isRawFallback() || "or".equals(row.getCondition()) || row.getSymbol().endsWith("in") != isList) {
                throw new IllegalArgumentException("关联查询条件仅支持 and 连接的 字段 比较符 值：" + condition);
            }
            // Every value is wrapped in parentheses, so a row with field age, symbol >= and value
            // 18 becomes age >= (?), and an in row with two items becomes city in (?,?).
            conditionSb.append(checkIdentifier(row.getFieldName())).append(" ").append(row.getSymbol()).append(" (");
            // List items are split on StrSplit.QUOTED_D. Each item must be a single-quoted string,
            // with '' standing for a quote, or an optionally negative integer or decimal.
            for (String item : isList ? value.substring(1, value.length() - 1).split(StrSplit.QUOTED_D) : new String[]{value}) {
                item = item.trim();
                if (!CONDITION_VALUE.matcher(item).matches()) {
                    throw new IllegalArgumentException("关联查询条件的值仅支持 '文本' 或数字：" + condition);
                }
                // Quoted text is unwrapped and '' is turned back into ', so 'O''Neil' binds
                // O'Neil; numbers are bound as their string text.
                item = item.startsWith("'") ? item.substring(1, item.length() - 1).replace("''", "'") : item;
                if (StringUtil.isBlank(item)) {
                    // 空值不绑定参数（与其余查询参数一样会被跳过），直接写为字面量
                    conditionSb.append("'").append(item).append("',");
                } else {
                    // Keys are condition. plus the current map size. Starting from an empty map,
                    // the first three values become condition.0, condition.1 and condition.2, in
                    // placeholder order.
                    params.put("condition." + params.size(), item);
                    conditionSb.append("?,");
                }
            }
            // Drops the trailing comma of the value list before the closing parenthesis.
            conditionSb.setLength(conditionSb.length() - 1);
            conditionSb.append(") and ");
        }
        return conditionSb.substring(0, conditionSb.length() - 5);
    }

    // 转义字符串字面量中的单引号
    private static String escapeSqlLiteral(String value) {
        // Doubling single quotes keeps a value inside its quoted literal in the metadata queries;
        // null passes through, and StringBuilder appends it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

// --------------------------------------------------------------------------------------------
// -----------------------------------数据库表信息加载-----------------------------------------------
// --------------------------------------------------------------------------------------------

    /**
     * @description 获取所有数据库模式
     */
    @Override
    public StringBuilder initSchemaSql(Connection con, StringBuilder sqlSb, String schema) {
        // Lists distinct schema names from pg_tables, skipping tables whose names start with pg,
        // or with sql followed by any one character, since _ is a LIKE wildcard. The optional
        // schema filter is a substring LIKE, so % and _ in it still act as wildcards.
        sqlSb.append("SELECT DISTINCT schemaname AS table_schema " +
                "FROM pg_tables WHERE tablename NOT LIKE'pg%' AND tablename NOT LIKE'sql_%' ");
        if (StringUtil.isNotBlank(schema)) {
            sqlSb.append("AND schemaname LIKE ").append("'%").append(escapeSqlLiteral(schema)).append("%'");
        }
        return sqlSb;
    }

    /**
     * @description 根据表名模糊匹配从指定数据库模式中得到列信息
     */
    @Override
    public StringBuilder initTablesSql(Connection con, StringBuilder sqlSb, String table, String schema) {
        // Returns table and column names for at most 10 matching tables, taken alphabetically. The
        // table filter is a substring LIKE and the schema filter an exact match; attnum > 0 leaves
        // out system columns, and attisdropped excludes dropped ones.
        sqlSb.append("SELECT C.relname AS table_name, A.attname AS column_name ");
        sqlSb.append("from pg_class AS C, pg_attribute AS A ");
        sqlSb.append("where C.relname IN ( ");
        // 表名从第一个开始，且只查10个
        sqlSb.append("SELECT tablename FROM pg_tables WHERE tablename NOT LIKE'pg%' AND tablename NOT LIKE'sql_%' ");
        if (StringUtil.isNotBlank(table)) {
            sqlSb.append("AND tablename LIKE ").append("'%").append(escapeSqlLiteral(table)).append("%' ");
        }
        if (StringUtil.isNotBlank(schema)) {
            sqlSb.append("AND schemaname = '").append(escapeSqlLiteral(schema)).append("' ");
        }
        sqlSb.append("ORDER BY tablename limit 10 offset 0 ");
        sqlSb.append(") AND A.attrelid = C.oid AND A.attnum > 0 AND NOT A.attisdropped ");
        // Rows are ordered only by column position, so columns of different tables interleave.
        sqlSb.append("order by A.attnum ");
        return sqlSb;
    }

    /**
     * @description 根据给定的列表和数据库模式名称获取列信息
     */
    @Override
    public StringBuilder initTableNameListSql(Connection con, StringBuilder sqlSb, List<String> tableNameList, String schema) {
        // Gives the same columns, limited to the given names through an escaped literal in list
        // and without the limit of 10; the last comma of the list is removed.
        sqlSb.append("SELECT C.relname as table_name, A.attname AS column_name ");
        sqlSb.append("from pg_class AS C, pg_attribute AS A ");
        sqlSb.append("where C.relname IN ( ");
        sqlSb.append("SELECT tablename FROM pg_tables WHERE tablename NOT LIKE'pg%' AND tablename NOT LIKE'sql_%' ");
        if (StringUtil.isNotBlank(schema)) {
            sqlSb.append("AND schemaname = '").append(escapeSqlLiteral(schema)).append("' ");
        }
        sqlSb.append("ORDER BY tablename ");
        sqlSb.append(") AND A.attrelid = C.oid AND C.relname in (");
        for (String s : tableNameList) {
            sqlSb.append("'").append(escapeSqlLiteral(s)).append("',");
        }
        sqlSb.delete(sqlSb.length() - 1, sqlSb.length());
        sqlSb.append(") and A.attnum > 0");
        return sqlSb;
    }

    @Override
    public StringBuilder initPageSql(StringBuilder sqlSB, DBQuery dbQuery) {
        // Paging needs both pageNum and pageSize, with pageNum counted from 1: pageNum 3 and
        // pageSize 20 give limit 20 offset 40. If either is null, nothing is added.
        Page page = dbQuery.getPage();
        if (page == null) {
            return sqlSB;
        }
        Integer pageNum = page.getPageNum();
        Integer pageSize = page.getPageSize();
        Integer skip = null;
        if (pageNum != null && pageSize != null) {
            skip = (pageNum - 1) * pageSize;
        }
        // 目前支持 limit
        if (skip != null) {
            // limit pageSize offset skip
            sqlSB.append(" limit ").append(pageSize).append(" offset ").append(skip);
        }
        return sqlSB;
    }

    @Override
    public StringBuilder initInsertConditionSql(DBInsert insert, Connection con) {
        // Columns come from insertColumns, or from the first batch row when that is null; keys are
        // written into the SQL as given.
        String insertType = insert.getInsertType();
        StringBuilder paramSb = new StringBuilder();
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("insert into \"").append(insert.getTable()).append("\"");
        paramSb.append(" (");
        Map<String, Object> insertColumns = insert.getInsertColumns();
        if (insertColumns == null) {
            insertColumns = insert.getInsertColumnsBatch().get(0);
        }
        // 留下一位用于最后删除逗号
        StringBuilder valueSb = new StringBuilder();
        StringBuilder replaceParams = new StringBuilder();
        Map<String, Object> newInsertColumns = new LinkedHashMap<>(insertColumns.size());
        for (Map.Entry<String, Object> entry : insertColumns.entrySet()) {
            // 若不是批量插入，则插入时 去除null值字段
            if (!insert.isBatch()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
            }
            paramSb.append(entry.getKey()).append(StrSplit.D);
            valueSb.append("?,");
            // For replace, each column gets col=excluded.col, PostgreSQL's reference to the row
            // proposed for insertion.
            if ("replace".equalsIgnoreCase(insertType)) {
                replaceParams.append(entry.getKey()).append("=excluded.").append(entry.getKey()).append(",");
            }
            String columnName = entry.getKey();
            // The copied map stores names without surrounding quotes and replaces the insert's
            // column map at the end. Later steps therefore see those names and, for a single row,
            // no null columns.
            if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
                columnName = columnName.substring(1, columnName.length() - 1);
            }
            newInsertColumns.put(columnName, entry.getValue());
        }
        paramSb.delete(paramSb.length() - 1, paramSb.length());
        paramSb.append(") values ");
        sqlSb.append(paramSb);

        // 移除多余的逗号
        valueSb.delete(valueSb.length() - 1, valueSb.length());
        StringBuilder batchValueSb = new StringBuilder();
        batchValueSb.append("(").append(valueSb).append("),");
        List<Map<String, Object>> insertBatchColumns = insert.getInsertColumnsBatch();

        // A batch repeats the placeholder group once per batch row: 2 columns and 3 rows give
        // (?,?),(?,?),(?,?). valueSb and batchValueSb are the same builder here, so each append
        // grows it in place. A single row keeps one group without its trailing comma.
        if (insert.isBatch()) {
            String valuesSql = batchValueSb.toString();
            valueSb = batchValueSb;
            for (int i = 1; i < insertBatchColumns.size(); i++) {
                valueSb = batchValueSb.append(valuesSql);
            }
            // 移除多余的逗号
            if (valueSb.toString().endsWith(",")) {
                valueSb.delete(valueSb.length() - 1, valueSb.length());
            }
        } else {
            valueSb = batchValueSb.delete(batchValueSb.length() - 1, batchValueSb.length());
        }
        insert.setInsertColumns(newInsertColumns);
        sqlSb.append(valueSb);

        // ignore adds on conflict do nothing. replace targets a conflict on the quoted primary-key
        // column and updates every inserted column. Any other insert type adds nothing.
        if ("ignore".equalsIgnoreCase(insertType)) {
            sqlSb.append(" on conflict do nothing");
        } else if ("replace".equalsIgnoreCase(insertType)) {
            replaceParams.delete(replaceParams.length() - 1, replaceParams.length());
            sqlSb.append(" on conflict (\"").append(insert.getPkName()).append("\") do update set ");
            sqlSb.append(replaceParams);
        }
        return sqlSb;
    }

    /**
     * 处理参数字段，非数字的字段名需要加上""
     * @param queryParams 查询参数
     * @return 新参数
     */
    @Override
    public Map<String, Object> initParamsSql(Map<String, Object> queryParams, String dbName, String tableName) {
        // Non-numeric keys get double quotes to match the quoted column names in the SQL: name
        // becomes "name", while 1 stays 1. The result is a new HashMap, so it does not keep the
        // input's key order.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> param : queryParams.entrySet()) {
            if (NumberUtils.isNumber(param.getKey())) {
                result.put(param.getKey(), param.getValue());
            } else {
                result.put("\"" + param.getKey() + "\"", param.getValue());
            }
        }
        return result;
    }

    @Override
    public JSONArray initInSql(JSONArray jsonArray, String dbName, String tableName) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject in = jsonArray.getJSONObject(i);
            // Each entry's key is wrapped in double quotes, e.g. name becomes "name".
            in.put("key", "\"" + in.getString("key") + "\"");
            result.add(in);
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // ---------------------------------- postgresql获取信息的方法 ------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * @description 得到数据库中所有模式
     */
    @Override
    public List<String> getSchemas(Connection conn) {
        return MetaUtil.getSchemas(conn);
    }

    /**
     * @description 从指定数据库模式中得到表名模式匹配的所有表
     */
    @Override
    public List<String> getTablesBySchema(Connection conn, String schema, String tableName) throws SQLException {
        // A blank schema falls back to the connection's current schema; the catalog argument is
        // always null.
        if (StringUtil.isBlank(schema)) {
            schema = conn.getSchema();
        }
        return MetaUtil.getTablesBySchema(conn, null, schema, tableName);
    }

    @Override
    public List<String> getColumnNamesBySchemaAndTable(Connection conn, String schema, String tableName) {
        // The schema is passed on unchanged, even when blank.
        return MetaUtil.getColumnNamesBySchemaAndTable(conn, null, schema, tableName);
    }
}
