/*
 * Single-row query step. It builds the select from tableConfig and selectConfigQueryOne, limits
 * the query to one row, and publishes the first row or null.
 */
package com.lorrorix.lowcodedb.process;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.Page;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.process.domain.ProcessContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 查询单条组件，配置同 QueryOneComponentConf：tableConfig{table, columns, conditions}、selectConfigQueryOne{sort, join, returnKey}；
 * 无结果时输出 null
 */
@Component("lorrorixQueryOneProcess")
public class LorrorixQueryOneProcess extends BaseDbProcess {

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        JSONObject selectConfig = conf.getJSONObject("selectConfigQueryOne");
        try (Connection con = DbClient.use().getConnection()) {
            DBQuery dbQuery = buildSelect(content, conf, selectConfig);
            // Page(1, 1) requests page 1 with one row per page; how page 1 maps to an offset is
            // decided by the DBHandle.
            dbQuery.setPage(new Page(1, 1));
            List<JSONObject> list = getDbHandle(con).select(con, dbQuery);
            // Without selectConfigQueryOne there is no returnKey, so the row is only set as the
            // step response.
            putResult(content, selectConfig == null ? null : selectConfig.getString("returnKey"), list.isEmpty() ? null : list.get(0));
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    @Override
    public String getName() {
        return "lorrorixQueryOneProcess";
    }
}
