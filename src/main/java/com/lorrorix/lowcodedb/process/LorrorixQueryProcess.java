/*
 * List query step. It builds a select from tableConfig and selectConfig, optionally pages it, and
 * publishes the rows. When totalControlled is set, it also counts matches with a freshly built,
 * unpaged query. The total and page count are then stored in the context under their configured
 * keys.
 */
package com.lorrorix.lowcodedb.process;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.Page;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcodedb.handle.DBHandle;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.process.domain.ProcessContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 查询列表组件，配置同 QueryComponentConf：
 * tableConfig{table, columns, conditions}、pageConfig{controlled, pageNum, pageSize, totalControlled,
 * totalCountReturnKey, totalPageReturnKey}、selectConfig{sort, join, returnKey}
 */
@Component("lorrorixQueryProcess")
public class LorrorixQueryProcess extends BaseDbProcess {

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        JSONObject selectConfig = conf.getJSONObject("selectConfig");
        JSONObject pageConfig = conf.getJSONObject("pageConfig");
        try (Connection con = DbClient.use().getConnection()) {
            DBHandle dbHandle = getDbHandle(con);
            DBQuery dbQuery = buildSelect(content, conf, selectConfig);
            // Paging applies only when controlled is true. In that case pageNum and pageSize are
            // required and must parse as integers, or NumberFormatException escapes.
            if (pageConfig != null && pageConfig.getBooleanValue("controlled")) {
                dbQuery.setPage(new Page(getInt(content, pageConfig, "pageNum"), getInt(content, pageConfig, "pageSize")));
            }
            List<JSONObject> list = dbHandle.select(con, dbQuery);
            if (pageConfig != null && pageConfig.getBooleanValue("totalControlled")) {
                // The count query is rebuilt rather than reusing dbQuery, so it carries no page
                // setting and its variables are resolved again.
                long total = dbHandle.count(con, buildSelect(content, conf, selectConfig));
                if (StringUtil.isNotBlank(pageConfig.getString("totalCountReturnKey"))) {
                    content.getContext().put(pageConfig.getString("totalCountReturnKey"), total);
                }
                // The page count is stored only when paging is on, because the page size is read
                // from the query's Page.
                if (StringUtil.isNotBlank(pageConfig.getString("totalPageReturnKey")) && dbQuery.getPage() != null) {
                    long pageSize = dbQuery.getPage().getPageSize();
                    // Ceiling division: a total of 45 with page size 10 gives (45 + 9) / 10 = 5
                    // pages, and a total of 0 gives 0.
                    content.getContext().put(pageConfig.getString("totalPageReturnKey"), (total + pageSize - 1) / pageSize);
                }
            }
            putResult(content, selectConfig == null ? null : selectConfig.getString("returnKey"), list);
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    /**
     * Reads a required config value after variable resolution and parses it with Integer.valueOf.
     */
    private Integer getInt(ProcessContent content, JSONObject conf, String key) throws BizException {
        return Integer.valueOf(getRequired(content, conf, key));
    }

    @Override
    public String getName() {
        return "lorrorixQueryProcess";
    }
}
