/*
 * Insert step. It builds a DBInsert from the step config: either one row of resolved column
 * values, or a batch of rows read from a context variable. It then runs the insert through the
 * DBHandle that matches the connection's database and publishes the handle's return value via
 * putResult. All config validation happens before a connection is opened.
 */
package com.lorrorix.lowcodedb.process;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBInsert;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.process.domain.ProcessContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 插入组件，配置同 InsertComponentConf：table、insertConfig{insertType, isBatch, paramsKey, pkName}、
 * insertParamsConfig{insertParams, insertParamsArray}，以及 returnKey；
 * 输出 {pkNum}（配置了 pkName）或 {count}
 */
@Component("lorrorixInsertProcess")
public class LorrorixInsertProcess extends BaseDbProcess {

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        JSONObject insertConfig = conf.getJSONObject("insertConfig");
        // A missing insertConfig is treated as empty, so insert type and pk name default to null
        // and batch mode is off.
        if (insertConfig == null) {
            insertConfig = new JSONObject();
        }
        DBInsert insert = new DBInsert();
        insert.setTable(getRequired(content, conf, "table"));
        insert.setInsertType(insertConfig.getString("insertType"));
        insert.setPkName(insertConfig.getString("pkName"));
        if (insertConfig.getBooleanValue("isBatch")) {
            // 批量插入：paramsKey 指定的上下文变量为行列表
            insert.setBatch(true);
            // paramsKey is variable-resolved and then used as a context path through getValue, so
            // a dotted path like a.b also works.
            insert.setInsertColumnsBatch((List<Map<String, Object>>) content.getValue(getRequired(content, insertConfig, "paramsKey")));
            if (insert.getInsertColumnsBatch() == null || insert.getInsertColumnsBatch().isEmpty()) {
                throw new BizException(ResultCode.PARAM_IS_ERROR, "批量插入的数据为空");
            }
        } else {
            insert.setInsertColumns(getColumns(content, conf.getJSONObject("insertParamsConfig"), "insertParams", "insertParamsArray"));
            // Empty columns arise when insertParamsConfig is absent or yields no entries.
            if (insert.getInsertColumns().isEmpty()) {
                throw new BizException(ResultCode.CONF_ERROR, "配置项[insertParamsConfig]不能为空");
            }
        }
        // Try-with-resources closes the connection after the result is stored, or when the insert
        // fails.
        try (Connection con = DbClient.use().getConnection()) {
            putResult(content, conf.getString("returnKey"), getDbHandle(con).insert(con, insert));
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    @Override
    public String getName() {
        return "lorrorixInsertProcess";
    }
}
