/*
 * Runs the dubboxConsumer flow step end to end through ModularityManager against
 * StubDubboProvider, which is started before each test and stopped once after all of them. Before
 * each test the module table is cleared for one fixed project and three module configs are
 * written: a generic call with typed arguments and attachments, the lowcode form that names a
 * remote project and module, and a config without an interface name. Each test executes one module
 * by its code and reads either the provider's answer or the error code from the result.
 */
package com.lorrorix.dubbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;
import com.lorrorix.stubs.dubbo.StubDubboProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * dubboxConsumer 步骤：经 Redis 注册中心泛化调用 provider 替身（stubs/dubbo-provider）
 */
@SpringBootTest
class DubboXConsumerProcessTest {

    private static final long PROJECT = 9002L;

    /**
     * Service fragment spliced into the single-quoted JSON configs of the first two modules; the
     * third config leaves it out, so it has no interfaceName.
     */
    private static final String SERVICE = "'interfaceName':'com.lorrorix.stubs.dubbo.StubDubboService','version':'1.0.0','protocol':'dubbo'";

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @AfterAll
    static void stopProvider() {
        StubDubboProvider.stop();
    }

    @BeforeEach
    void modules() {
        // 在 Spring 上下文（日志配置）之后启动，已启动时不重复
        StubDubboProvider.start();
        // Clearing the project first keeps reruns from stacking duplicate rows under the same
        // module codes.
        jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
        // Each arg is a placeholder filled from the request params, parameterTypes gives its Java
        // type, and each additionalInformation entry becomes an attachment; with times 3 the trace
        // value is "t-3", and tenant is read from the headers argument.
        store("repeat", "[{'name':'dubboxConsumer','conf':{" + SERVICE + ",'method':'repeat',"
                + "'args':{'text':'${text}','times':'${times}'},'parameterTypes':{'text':'java.lang.String','times':'java.lang.Integer'},"
                + "'additionalInformation':[{'key':'tenant','val':'${headers.tenant}'},{'key':'trace','val':'t-${times}'}]}}]");
        store("lowcode", "[{'name':'dubboxConsumer','conf':{" + SERVICE + ",'method':'executionModule',"
                + "'lowcodeProjectId':'${remoteProject}','lowcodeModule':'saveOrder','args':{'item':'${item}','qty':'${qty}'}}}]");
        store("noInterface", "[{'name':'dubboxConsumer','conf':{'version':'1.0.0','method':'repeat','protocol':'dubbo','args':{'text':'a'}}}]");
    }

    private void store(String code, String processConf) {
        // Parsing with OrderedField and printing again turns the single-quoted text into standard
        // JSON and keeps the keys in written order.
        jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
                PROJECT, code, JSON.parse(processConf, Feature.OrderedField).toString());
    }

    @Test
    void genericCallReturnsProviderAnswerWithAttachments() {
        // The fourth argument supplies the headers that ${headers.tenant} reads.
        ModularityResult result = modularityManager.executionModule(PROJECT, "repeat",
                JSON.parseObject("{'text':'hi','times':3}"), JSON.parseObject("{'tenant':'acme'}"));
        assertTrue(result.isSuccess(), result.getMsg());
        JSONObject data = (JSONObject) JSON.toJSON(result.getData());
        // Worked numbers: "hi" three times joined by spaces is "hi hi hi", and 2 × 3 letters plus
        // 2 spaces gives a length of 8.
        assertEquals("hi hi hi", data.getString("text"));
        assertEquals(8, data.getIntValue("length"));
        assertEquals("acme", data.getJSONObject("attachments").getString("tenant"));
        assertEquals("t-3", data.getJSONObject("attachments").getString("trace"));
    }

    @Test
    void lowcodeFormSendsProjectCodeAndParams() {
        ModularityResult result = modularityManager.executionModule(PROJECT, "lowcode",
                JSON.parseObject("{'remoteProject':77,'item':'pen','qty':2}"), null);
        assertTrue(result.isSuccess(), result.getMsg());
        JSONObject data = (JSONObject) JSON.toJSON(result.getData());
        // The numeric param 77 fills lowcodeProjectId, and the item and qty args arrive together
        // as params.
        assertEquals(77L, data.getLongValue("projectId"));
        assertEquals("saveOrder", data.getString("code"));
        assertEquals(JSON.parseObject("{'item':'pen','qty':2}"), data.getJSONObject("params"));
    }

    @Test
    void missingInterfaceNameIsConfError() {
        ModularityResult result = modularityManager.executionModule(PROJECT, "noInterface", new JSONObject(), null);
        assertFalse(result.isSuccess());
        assertEquals("conf_error", result.getCode());
    }
}
