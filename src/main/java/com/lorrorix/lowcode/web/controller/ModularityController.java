/*
 * HTTP entry for running one module of a project. It merges the request parameters and an optional
 * JSON body into one ordered params object and copies the request headers. It passes both to
 * ModularityManager and returns that result as the response body. @RequestMapping names no method,
 * so every HTTP method reaches this handler.
 */
package com.lorrorix.lowcode.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.common.util.JSONUtils;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.util.Arrays;
import java.util.Collections;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 低代码模块的 HTTP 入口：入参为 JSON 请求体（或查询参数），请求头传入上下文 headers
 */
@RestController
public class ModularityController {

    @Resource
    private ModularityManager modularityManager;

    @RequestMapping("/biz/module/{projectId}/{moduleCode}")
    public ModularityResult execute(@PathVariable Long projectId, @PathVariable String moduleCode,
                                    @RequestBody(required = false) String body, HttpServletRequest request) {
        JSONObject params = new JSONObject(true);
        // A parameter sent once maps to its single string; a repeated one, such as ?id=1&id=2,
        // maps to the list ["1","2"].
        request.getParameterMap().forEach((k, v) -> params.put(k, v.length == 1 ? v[0] : Arrays.asList(v)));
        if (JSONUtils.isJson(body)) {
            // Body fields are added after the parameters, so a key present in both takes the body
            // value. A body that JSONUtils.isJson rejects, or no body at all, is ignored.
            // OrderedField keeps the body's key order.
            params.putAll(JSON.parseObject(body, Feature.OrderedField));
        }
        JSONObject headers = new JSONObject(true);
        for (String name : Collections.list(request.getHeaderNames())) {
            // getHeader returns only the first value of a repeated header.
            headers.put(name, request.getHeader(name));
        }
        return modularityManager.executionModule(projectId, moduleCode, params, headers);
    }
}
