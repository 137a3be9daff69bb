/*
 * Shared base for database step components. It picks the DBHandle bean that matches the
 * connection's database product. It also turns step configuration, with variables resolved against
 * the process context, into DBQuery objects and column maps. Subclasses read config with
 * getRequired, build queries with buildQuery or buildSelect, run them through the handle from
 * getDbHandle, and publish the outcome with putResult. Condition expressions are limited to
 * and-joined = and in rows.
 */
package com.lorrorix.lowcodedb.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.domain.flow.ConditionRow;
import com.lorrorix.common.domain.flow.ExpressionRowParser;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.lowcodedb.handle.DBHandle;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * 数据库组件的公共部分：按连接的数据库选择 DBHandle，将配置（变量已替换）转为查询条件与字段值
 */
public abstract class BaseDbProcess implements IProcess {

    /**
     * Spring injects every DBHandle bean, keyed by bean name; lookups use the lowercased database
     * product name as the key.
     */
    @Resource
    private Map<String, DBHandle> dbHandleMap;

    /**
     * 连接所属数据库的 DBHandle（Bean 名称为小写的数据库名，如 postgresql）
     */
    protected DBHandle getDbHandle(Connection con) throws SQLException, BizException {
        // Example: a product name of "PostgreSQL" lowercases to "postgresql". The lookup is exact,
        // so a bean registered under any other spelling is never found.
        String name = con.getMetaData().getDatabaseProductName().toLowerCase();
        DBHandle dbHandle = dbHandleMap.get(name);
        if (dbHandle == null) {
            throw new BizException(ResultCode.CONF_ERROR, "不支持的数据库：" + name);
        }
        return dbHandle;
    }

    /**
     * 读取必填的配置项（变量已替换）
     */
    protected String getRequired(ProcessContent content, JSONObject conf, String key) throws BizException {
        // A null conf block counts as missing. The raw value is variable-resolved and then turned
        // into text, so a variable that resolves to blank also fails the check.
        String value = conf == null ? null : VariableUtil.toText(VariableUtil.resolve(content, conf.get(key)));
        if (StringUtil.isBlank(value)) {
            throw new BizException(ResultCode.CONF_ERROR, "配置项[" + key + "]不能为空");
        }
        return value;
    }

    /**
     * 由条件项（params 为条件表达式，仅支持 and 连接的 = 与 in）及 in 配置构建查询条件
     */
    protected DBQuery buildQuery(ProcessContent content, String table, JSONArray conditions, JSONArray inArray,
                                 boolean filterEmptyInValue) throws BizException {
        // LinkedHashMap keeps equality conditions in config order; a field repeated with = keeps
        // only its last value.
        Map<String, Object> conditionMap = new LinkedHashMap<>();
        List<In> inList = new ArrayList<>();
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject item = conditions.getJSONObject(i);
            String params = item.getString("params");
            // One params string may hold several rows, and every row must be an and-joined = or
            // in; any other row rejects the whole query.
            for (ConditionRow row : ExpressionRowParser.parse(params)) {
                // Rejects rows flagged isRawFallback, rows whose condition is exactly "or", and
                // items whose own condition field is or in any letter case.
                if (row.isRawFallback() || "or".equals(row.getCondition()) || "or".equalsIgnoreCase(item.getString("condition"))) {
                    throw new BizException(ResultCode.CONF_ERROR, "条件仅支持 and 连接的 = 与 in：" + params);
                }
                // The value is computed before the operator check, so quoting and list syntax
                // apply to both = and in.
                Object value = getConditionValue(content, row.getFieldValue());
                if ("=".equals(row.getSymbol()) || "==".equals(row.getSymbol())) {
                    conditionMap.put(row.getFieldName(), value);
                } else if ("in".equals(row.getSymbol())) {
                    // The value goes through toList, so the scalar "1,2" becomes ["1", "2"], and a
                    // parenthesised list stays a list.
                    inList.add(new In(row.getFieldName(), toList(value), filterEmptyInValue));
                } else {
                    throw new BizException(ResultCode.CONF_ERROR, "条件仅支持 and 连接的 = 与 in：" + params);
                }
            }
        }
        // Extra in conditions come from the in config: key names the field, and value is
        // variable-resolved and then normalised by toList.
        for (int i = 0; inArray != null && i < inArray.size(); i++) {
            JSONObject item = inArray.getJSONObject(i);
            inList.add(new In(item.getString("key"), toList(VariableUtil.resolve(content, item.get("value"))), filterEmptyInValue));
        }
        // 过滤空列表
        inList.removeIf(in -> in.isFilterEmptyValue() && in.getValue().isEmpty());
        DBQuery dbQuery = new DBQuery();
        dbQuery.setTable(table);
        dbQuery.setConditionMap(conditionMap);
        dbQuery.setIn(inList);
        return dbQuery;
    }

    /**
     * 查询条件：tableConfig 的表、字段、条件，以及 selectConfig 的排序与关联
     */
    protected DBQuery buildSelect(ProcessContent content, JSONObject conf, JSONObject selectConfig) throws BizException {
        JSONObject tableConfig = conf.getJSONObject("tableConfig");
        // When tableConfig is absent, getRequired runs first among these arguments and reports
        // table as missing.
        DBQuery dbQuery = buildQuery(content, getRequired(content, tableConfig, "table"),
                tableConfig.getJSONArray("conditions"), null, false);
        dbQuery.setColumns(tableConfig.getString("columns"));
        if (selectConfig != null) {
            dbQuery.setSort((JSONObject) VariableUtil.resolve(content, selectConfig.getJSONObject("sort")));
            dbQuery.setJoin((JSONArray) VariableUtil.resolve(content, selectConfig.getJSONArray("join")));
        }
        return dbQuery;
    }

    /**
     * 条件值：'文本'、"文本"、(a, b) 列表，其余替换变量
     */
    private static Object getConditionValue(ProcessContent content, String text) {
        // Single-quoted text is unwrapped and doubled quotes are unescaped, so 'it''s' becomes
        // it's; no variables are resolved inside quotes.
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        // Each trimmed item is parsed recursively and blank items are skipped, so (1, 'a,b') gives
        // [resolve("1"), "a,b"] and () gives an empty list.
        if (text.startsWith("(") && text.endsWith(")")) {
            List<Object> values = new ArrayList<>();
            // 按引号外的逗号拆分
            for (String item : text.substring(1, text.length() - 1).split(StrSplit.QUOTED_D)) {
                if (!item.trim().isEmpty()) {
                    values.add(getConditionValue(content, item.trim()));
                }
            }
            return values;
        }
        return VariableUtil.resolve(content, text);
    }

    /**
     * Normalises an in value. Null or blank text gives an empty list, and a collection is copied.
     * Other values are split on commas without trimming, so "a, b" yields the fixed-size list
     * ["a", " b"].
     */
    private static List toList(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value.toString().trim().isEmpty() ? new ArrayList<>() : Arrays.asList(value.toString().split(","));
    }

    /**
     * 字段值：paramsArray [{params: 字段, fieldValue: 值}]，为空时取 params 对象，变量已替换
     */
    protected Map<String, Object> getColumns(ProcessContent content, JSONObject paramsConfig, String mapKey, String arrayKey) {
        Map<String, Object> columns = new LinkedHashMap<>();
        if (paramsConfig == null) {
            return columns;
        }
        JSONArray array = paramsConfig.getJSONArray(arrayKey);
        // The array form wins whenever it has entries; the map form is read only when the array is
        // missing or empty.
        if (array != null && !array.isEmpty()) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Column names are taken verbatim from params. Only the value is
                // variable-resolved, and a repeated name keeps the last value.
                columns.put(item.getString("params"), VariableUtil.resolve(content, item.get("fieldValue")));
            }
        } else {
            Object params = VariableUtil.resolve(content, paramsConfig.get(mapKey));
            // A map key that resolves to anything other than a Map yields no columns, and callers
            // reject the empty result.
            if (params instanceof Map) {
                ((Map<?, ?>) params).forEach((k, v) -> columns.put(String.valueOf(k), v));
            }
        }
        return columns;
    }

    /**
     * 输出：存入 returnKey 指定的上下文变量（若有），并作为当前步骤的响应
     */
    protected void putResult(ProcessContent content, String returnKey, Object data) {
        // A blank returnKey skips the context write, but the response is still set.
        if (StringUtil.isNotBlank(returnKey)) {
            content.getContext().put(returnKey, data);
        }
        content.setResponse(data);
    }

    protected BizException sqlError(SQLException e) {
        // Wraps the failure as SYSTEM_ERROR, keeping the SQLException as the cause and its message
        // in the text.
        return new BizException(ResultCode.SYSTEM_ERROR, "数据库操作失败：" + e.getMessage(), e);
    }
}
