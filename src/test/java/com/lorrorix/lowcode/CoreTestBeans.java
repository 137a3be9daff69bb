/*
 * Supplies the Spring beans the core tests rely on: a startup hook that creates table
 * core_test_item when it is absent, two built-in modules made of runMethodProcess steps, and the
 * coreTestService bean those steps call. In coreTestGreet the steps pass a value between them: the
 * first call's result is stored under greeting, and the second step reads it.
 */
package com.lorrorix.lowcode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.baseModule.init.BaseModuleInit;
import com.lorrorix.lowcode.baseModule.init.InitBase;
import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;

import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 测试用 Bean：启动初始化（建表 core_test_item）、内置模块、供 runMethodProcess 调用的服务
 */
public class CoreTestBeans {

    @Component
    public static class TestInitBase implements InitBase {

        @Resource
        private BaseModuleUtil baseModuleUtil;

        @Override
        public void init() {
            // The existence check lets the hook run on every startup without initialising the
            // table twice.
            if (!baseModuleUtil.isExistTable("core_test_item")) {
                baseModuleUtil.initBaseTable("core_test_item");
            }
        }
    }

    @Component
    public static class TestBaseModules implements BaseModuleInit {

        @Override
        public Map<String, JSONObject> initBaseMoudle() {
            // Example: person {name a, age 3} gives the greeting "hello a (3)", so readText gets
            // the prefix "hello a (3): ". coreTestFail runs one step that always throws.
            return Map.of(
                    "coreTestGreet", module("[{'name':'runMethodProcess','conf':{'bean':'coreTestService','method':'greet',"
                            + "'args':['${person}'],'returnKey':'greeting'}},{'name':'runMethodProcess','conf':{'bean':'coreTestService',"
                            + "'method':'readText','args':['${path}','${greeting}: ']}}]"),
                    "coreTestFail", module("[{'name':'runMethodProcess','conf':{'bean':'coreTestService','method':'fail','args':['${reason}']}}]"));
        }

        private static JSONObject module(String processConf) {
            // Passing true makes the JSONObject keep insertion order, and OrderedField keeps the
            // step order inside the parsed array.
            JSONObject module = new JSONObject(true);
            module.put("processConf", JSON.parse(processConf, Feature.OrderedField));
            return module;
        }
    }

    @Component("coreTestService")
    public static class TestService {

        public String greet(Person person) {
            // A missing name or age prints as null inside the text.
            return "hello " + person.getName() + " (" + person.getAge() + ")";
        }

        public String readText(InputStream in, String prefix) throws IOException {
            // Reads the whole stream as UTF-8 text and places it after the prefix.
            return prefix + StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }

        public void fail(String reason) throws BizException {
            throw new BizException(ResultCode.BIZ_ERROR, reason);
        }
    }

    @Data
    public static class Person {
        private String name;
        private Integer age;
    }
}
