/*
 * Update step. It collects resolved column values, builds the WHERE query from queryConfig's
 * conditions and in lists, runs the update on the matching DBHandle, and publishes {count}.
 * Columns and query are both built before a connection is opened, so config errors never reach the
 * database.
 */
package com.lorrorix.lowcodedb.process;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.process.domain.ProcessContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 修改组件，配置同 UpdateComponentConf：table、queryConfig{conditions, in, filterEmptyInValue}、
 * updateParamsConfig{updateParams, updateParamsArray}，以及 returnKey；输出 {count}
 */
@Component("lorrorixUpdateProcess")
public class LorrorixUpdateProcess extends BaseDbProcess {

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        // The table is required and is used both as the update target and inside the WHERE query.
        String table = getRequired(content, conf, "table");
        Map<String, Object> columns = getColumns(content, conf.getJSONObject("updateParamsConfig"), "updateParams", "updateParamsArray");
        if (columns.isEmpty()) {
            throw new BizException(ResultCode.CONF_ERROR, "配置项[updateParamsConfig]不能为空");
        }
        JSONObject queryConfig = conf.getJSONObject("queryConfig");
        if (queryConfig == null) {
            // A missing queryConfig becomes empty, which gives a query with no equality or in
            // filters.
            queryConfig = new JSONObject();
        }
        DBQuery where = buildQuery(content, table, queryConfig.getJSONArray("conditions"), queryConfig.getJSONArray("in"),
                queryConfig.getBooleanValue("filterEmptyInValue"));
        try (Connection con = DbClient.use().getConnection()) {
            // The ordered JSONObject keeps insertion order; the result holds only count.
            JSONObject result = new JSONObject(true);
            result.put("count", getDbHandle(con).update(con, table, columns, where));
            putResult(content, conf.getString("returnKey"), result);
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    @Override
    public String getName() {
        return "lorrorixUpdateProcess";
    }
}
