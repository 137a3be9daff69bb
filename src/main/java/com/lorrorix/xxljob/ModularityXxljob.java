/*
 * Runs a module as an XXL-JOB task: it parses the job parameter as JSON, requires projectId and
 * code, and passes them with the optional params and headers objects to ModularityManager, logging
 * the result.
 */
package com.lorrorix.xxljob;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.JSONUtils;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModularityXxljob {

  @Autowired
  private ModularityManager modularityManager;

  @XxlJob(value = "modularityJobHandler")
  public void modularityJobHandler() throws BizException {
    String param = XxlJobHelper.getJobParam();
    XxlJobHelper.log(param);
    // Non-JSON input fails here as a BizException, before parsing.
    if (!JSONUtils.isJson(param)) {
      throw new BizException(ResultCode.SYSTEM_ERROR, "params is not json");
    }
    JSONObject jsonObject = JSONObject.parseObject(param);
    Long projectId = jsonObject.getLong("projectId");
    String code = jsonObject.getString("code");
    // params and headers are not checked and are null when absent, e.g. for
    // {"projectId":1,"code":"x"}.
    if (projectId == null || code == null) {
      throw new BizException(ResultCode.SYSTEM_ERROR, "projectId or code is null");
    }
    JSONObject params = jsonObject.getJSONObject("params");
    JSONObject headers = jsonObject.getJSONObject("headers");
    ModularityResult modularityResult = modularityManager.executionModule(projectId, code, params, headers);
    // The result goes only to the job log; the handler returns nothing.
    XxlJobHelper.log(JSONObject.toJSONString(modularityResult));
  }
}
