/*
 * Carries the state of one process run. The context map is seeded with request params and headers;
 * steps read variables from it and write their outputs to it. It also holds the current step and
 * that step's response. setStep clears the previous response, and getValue resolves dotted paths
 * through maps, lists and objects converted to JSON.
 */
package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 流程上下文：保存入参、请求头、各步骤输出（上下文变量），当前步骤及其响应
 */
@Data
public class ProcessContent {

    /** 上下文变量：入参、headers、各步骤输出 */
    private JSONObject context = new JSONObject(true);

    /** 当前步骤 */
    private Step step;

    /** 当前步骤的响应 */
    private Object response;

    public ProcessContent() {
    }

    public ProcessContent(Map<String, Object> params, Map<String, Object> headers) {
        if (params != null) {
            context.putAll(params);
        }
        // headers is always present as a key, as an empty ordered object when none are given, and
        // it overwrites any params entry named headers.
        context.put("headers", headers == null ? new JSONObject(true) : headers);
    }

    /**
     * 切换到新的步骤，清空上一步的响应
     */
    public void setStep(Step step) {
        this.step = step;
        this.response = null;
    }

    /**
     * 当前步骤的配置
     */
    public JSONObject getStepConf() {
        // Returns a fresh empty object when there is no config, so writes to it are not kept.
        if (step == null || step.getConf() == null) {
            return new JSONObject(true);
        }
        return step.getConf();
    }

    /**
     * 当前步骤的某个配置项（原始值）
     */
    public Object getStepConf(String key) {
        return getStepConf().get(key);
    }

    /**
     * 读取上下文变量，支持 a.b 形式的路径，不存在时返回 null
     */
    public Object getValue(String key) {
        if (key == null) {
            return null;
        }
        // An exact key match wins over path parsing, so a key that literally contains a dot is
        // found directly.
        if (context.containsKey(key)) {
            return context.get(key);
        }
        Object value = context;
        for (String part : key.split("\\.")) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(part);
            } else if (value instanceof List && part.matches("\\d+")) {
                List<?> list = (List<?>) value;
                int index = Integer.parseInt(part);
                value = index < list.size() ? list.get(index) : null;
            } else if (value != null && !(value instanceof CharSequence) && !(value instanceof Number)) {
                Object json = JSON.toJSON(value);
                value = json instanceof Map ? ((Map<?, ?>) json).get(part) : null;
            } else {
                // Reaching a string, a number or null before the path ends gives null.
                return null;
            }
        }
        return value;
    }

    /**
     * 写入上下文变量，并作为当前步骤响应的一项
     */
    public void putResponse(String key, Object value) {
        context.put(key, value);
        // A non-map response is replaced by a new ordered object, so an earlier scalar response is
        // discarded.
        if (!(response instanceof Map)) {
            response = new JSONObject(true);
        }
        ((Map<String, Object>) response).put(key, value);
    }
}
