/*
 * Runs a low-code module as a Camunda service task. The task's LORRORIX_PROJECT_ID and
 * LORRORIX_MODULE_CODE attributes, in the camunda namespace, choose the module. All process
 * variables become the module's input, and a map-shaped result is written back as process
 * variables. A failed result is raised as a ProcessEngineException to the engine.
 */
package com.lorrorix.camunda.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.model.bpmn.impl.BpmnModelConstants;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程图(flowChart)类型的服务任务：执行服务任务上 LORRORIX_PROJECT_ID / LORRORIX_MODULE_CODE 指定的低代码模块，
 * 以流程变量为入参，模块返回的数据写回流程变量。
 * 由 Camunda 按 camunda:class 反射创建，模块管理器取自 Spring 注入的静态字段。
 */
@Slf4j
@Component
public class LorrorixJavaDelegate implements JavaDelegate {

    /**
     * Static and shared by every instance; it is filled only when Spring injects the bean through
     * the setter, and execute hits a NullPointerException if it runs before that.
     */
    private static ModularityManager modularityManager;

    @Autowired
    public void setModularityManager(ModularityManager modularityManager) {
        LorrorixJavaDelegate.modularityManager = modularityManager;
    }

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        FlowElement serviceTask = execution.getBpmnModelElementInstance();
        // Long.valueOf below throws NumberFormatException when the project attribute is missing or
        // not numeric.
        String projectId = serviceTask.getAttributeValueNs(BpmnModelConstants.CAMUNDA_NS, "LORRORIX_PROJECT_ID");
        String moduleCode = serviceTask.getAttributeValueNs(BpmnModelConstants.CAMUNDA_NS, "LORRORIX_MODULE_CODE");
        // Every process variable is copied into the module input; the fourth argument is always a
        // new empty JSONObject.
        JSONObject params = new JSONObject(execution.getVariables());
        ModularityResult result = modularityManager.executionModule(Long.valueOf(projectId), moduleCode, params, new JSONObject());
        log.info("flowChart {}/{}: {}", projectId, moduleCode, JSONObject.toJSONString(result));
        if (!result.isSuccess()) {
            throw new ProcessEngineException("执行模块" + moduleCode + "失败:" + result.getMsg());
        }
        // fastjson turns a bean or map result into a JSONObject, which is a Map and is merged into
        // the variables; list or scalar results fail the instanceof check and are dropped.
        Object data = JSON.toJSON(result.getData());
        if (data instanceof Map) {
            execution.setVariables((Map<String, Object>) data);
        }
    }
}
