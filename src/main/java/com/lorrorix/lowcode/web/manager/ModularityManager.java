/*
 * Runs a low-code module as an ordered pipeline of steps. The step list comes from
 * BaseModuleUtil's built-in modules, or else from the module row in lowcode_base_module. Each
 * entry names an IProcess bean and carries its conf. Every step shares one ProcessContent built
 * from params and headers, so earlier steps can leave values for later ones. The last non-null
 * response becomes the result data, and exceptions are turned into a failed ModularityResult
 * rather than thrown.
 */
package com.lorrorix.lowcode.web.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.iutil.IModularityManager;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixEntityHandler;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.sql.SQLException;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 低代码模块执行：按顺序执行模块的各个步骤（IProcess），返回最后一个步骤的响应
 */
@Slf4j
@Component
public class ModularityManager implements IModularityManager {

    /**
     * Table holding project-specific module definitions, looked up by project_id, module_code and
     * valid.
     */
    private static final String TABLE = "lowcode_base_module";

    @Resource
    private Map<String, IProcess> processMap;

    @Resource
    private BaseModuleUtil baseModuleUtil;

    @Override
    public ModularityResult executionModule(Long projectId, String code, Map<String, Object> params) {
        // The interface path carries no headers, so the content gets null headers; a null params
        // map is passed on as null.
        return executionModule(projectId, code, params == null ? null : new JSONObject(params), null);
    }

    public ModularityResult executionModule(Long projectId, String code, JSONObject params, JSONObject headers) {
        ModularityResult result = new ModularityResult();
        try {
            ProcessContent content = new ProcessContent(params, headers);
            Object data = null;
            for (Object item : getProcessConf(projectId, code)) {
                // Each element must be a JSON object; any other type throws ClassCastException,
                // which is reported below as SYSTEM_ERROR.
                JSONObject stepJson = (JSONObject) item;
                String name = stepJson.getString("name");
                // The current step is swapped in before each call, so the component reads its own
                // conf through the shared content.
                content.setStep(new Step(name, stepJson.getJSONObject("conf")));
                // An unknown component name throws CONF_ERROR and stops the run; effects of
                // earlier steps remain.
                getProcess(name).process(content);
                // data only changes on a non-null response, so a step with no response never
                // erases earlier output.
                if (content.getResponse() != null) {
                    data = content.getResponse();
                }
            }
            result.setSuccess(true);
            result.setData(data);
        } catch (BizException e) {
            log.warn("执行模块失败 projectId={}, code={}: [{}] {}", projectId, code, e.getCode(), e.getMessage());
            result.setCode(e.getCode());
            result.setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("执行模块异常 projectId={}, code={}", projectId, code, e);
            result.setCode(ResultCode.SYSTEM_ERROR.getCode());
            result.setMsg(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    /**
     * 模块的步骤：先找内置模块，再找 lowcode_base_module 中的模块
     */
    private JSONArray getProcessConf(Long projectId, String code) throws BizException, SQLException {
        // A built-in module wins over a project module with the same code, and projectId plays no
        // part in it.
        JSONObject baseModule = baseModuleUtil.getBaseModule(code);
        if (baseModule != null) {
            return baseModule.getJSONArray("processConf");
        }
        // set throws BizException on a blank field name, which is one reason this method declares
        // BizException.
        DbEntity where = DbEntity.create(TABLE).set("project_id", projectId).set("module_code", code).set("valid", 0);
        DbEntity module = DbClient.use().find(where, LorrorixEntityHandler.create(), null);
        if (module == null) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "模块不存在：" + code);
        }
        String processConf = module.getStr("process_conf");
        if (StringUtil.isBlank(processConf)) {
            throw new BizException(ResultCode.CONF_ERROR, "模块未配置步骤：" + code);
        }
        // OrderedField keeps the key order of each step's conf; a process_conf that parses to
        // something other than an array fails the cast.
        return (JSONArray) JSON.parse(processConf, Feature.OrderedField);
    }

    /**
     * 按 bean 名称或 getName() 查找步骤组件
     */
    private IProcess getProcess(String name) throws BizException {
        // The exact bean name is tried first; otherwise the first bean whose getName() matches is
        // used, in map iteration order.
        IProcess process = processMap.get(name);
        if (process == null) {
            process = processMap.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
        }
        if (process == null) {
            throw new BizException(ResultCode.CONF_ERROR, "组件不存在：" + name);
        }
        return process;
    }
}
