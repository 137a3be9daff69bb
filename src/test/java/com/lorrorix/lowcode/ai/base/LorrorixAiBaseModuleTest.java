/*
 * Runs the AI built-in modules through ModularityManager under a project id taken from the clock,
 * so each run works on fresh rows. Small helpers turn each module call into either a success
 * assertion that returns the data as JSON or a rejection assertion, and they build the usual
 * model, template and paged-list requests. Tests cover model configs and their cache, the OCR
 * config cache, plan templates with drafts, published versions, deletion, batch edits and agent
 * tools, and saving and reading chat history.
 */
package com.lorrorix.lowcode.ai.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.ai.conversation.ConversationDao;
import com.lorrorix.lowcode.ai.conversation.entity.ConversationEntity;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.plan.PlanLoader;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.plan.service.OcrConfigService;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AI 的 16 个内置模块，经模块引擎执行；每个模块一次正常输入、一次模块拒绝的错误输入
 */
@SpringBootTest
class LorrorixAiBaseModuleTest {

    /** 每次运行使用新的项目与编码，测试库中的旧数据不影响结果 */
    private static final long P = System.currentTimeMillis();

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private AiModelConfigService aiModelConfigService;

    @Autowired
    private PlanLoader planLoader;

    @Autowired
    private OcrConfigService ocrConfigService;

    @Autowired
    private ConversationDao conversationDao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private ModularityResult run(String module, String params) {
        return modularityManager.executionModule(P, module, JSON.parseObject(params), null);
    }

    /**
     * JSON.toJSON converts the data, so callers get a JSONObject, a JSONArray or null, as the
     * deletion test shows.
     */
    private Object ok(String module, String params) {
        ModularityResult result = run(module, params);
        assertTrue(result.isSuccess(), module + ": " + result.getMsg());
        return JSON.toJSON(result.getData());
    }

    private void fails(String module, String params) {
        ModularityResult result = run(module, params);
        assertFalse(result.isSuccess(), module + " accepted " + params);
        assertNotNull(result.getMsg());
    }

    /**
     * Returns the new row id that the save module reports as pkNum; the update test later expects
     * the timeout of 30 to survive.
     */
    private long saveModel(String name, String type) {
        return ((JSONObject) ok("saveAiModelsForWangfa", "{'baseUrl':'http://127.0.0.1:18080/v1','apiKey':'sk-test',"
                + "'modelName':'" + name + "','type':'" + type + "','timeout':30}")).getLongValue("pkNum");
    }

    /**
     * toolName null is written as JSON null; planJson is a JSON string whose one step holds the
     * {{who}} placeholder.
     */
    private long saveTemplate(String code, String toolName, long project) {
        return ((JSONObject) ok("saveAiPlanTemplateForWangfa", "{'planTemplateCode':'" + code + "','title':'T " + code
                + "','toolName':" + (toolName == null ? "null" : "'" + toolName + "'") + ",'projectId':" + project
                + ",'packageId':1,'isEnabled':1,'planJson':'{\"steps\":[{\"stepRequirement\":\"You help {{who}}\"}]}'}"))
                .getLongValue("pkNum");
    }

    /**
     * Appends pageNum 1 and pageSize 50 by replacing every closing brace, so params must be flat
     * JSON with a single brace pair.
     */
    private JSONArray list(String module, String params) {
        return (JSONArray) ok(module, params.replace("}", ",'pageNum':1,'pageSize':50}"));
    }

    @Test
    void queryAiModelsFiltersByNameAndType() {
        saveModel("q-" + P, "custom");
        assertEquals(1, list("queryAiModelsForWangfa", "{'modelName':'q-" + P + "','type':'custom'}").size());
        assertEquals(0, list("queryAiModelsForWangfa", "{'modelName':'q-" + P + "','type':'openai'}").size());
        // Rejected because the paging fields are missing: the deletion test queries by name alone
        // with paging and succeeds.
        fails("queryAiModelsForWangfa", "{'modelName':'q-" + P + "'}");
    }

    @Test
    void saveAiModelsInsertsUpdatesAndRefreshesTheCache() {
        long id = saveModel("s-" + P, "openai");
        assertEquals(id, aiModelConfigService.getModelConfigByName("s-" + P).getId());
        // The update sends only id, name and type; the timeout of 30 saved earlier remains, and
        // the old name no longer resolves from the cache.
        ok("saveAiModelsForWangfa", "{'id':" + id + ",'modelName':'s2-" + P + "','type':'azure'}");
        assertNull(aiModelConfigService.getModelConfigByName("s-" + P));
        assertEquals(30, aiModelConfigService.getModelConfigByName("s2-" + P).getTimeout());
        fails("saveAiModelsForWangfa", "{'modelName':'no-type-" + P + "'}");
    }

    @Test
    void theModelFlaggedDefaultIsTheDefaultModel() {
        saveModel("n-" + P, "openai");
        long flagged = ((JSONObject) ok("saveAiModelsForWangfa", "{'baseUrl':'http://127.0.0.1:18080/v1','apiKey':'sk-test',"
                + "'modelName':'y-" + P + "','type':'openai','isDefault':1}")).getLongValue("pkNum");
        // The finally block removes the flagged model so that a later test does not find it as the
        // default.
        try {
            assertEquals(flagged, aiModelConfigService.getDefaultModelConfig().getId());
        } finally {
            ok("deleteAiModelsForWangfa", "{'id':[" + flagged + "]}");
        }
    }

    @Test
    void theOcrCacheIsEmptiedWhenNoConfigIsLeft() {
        // The row is written straight to the table with valid 0; forceRefresh makes the service
        // reload instead of keeping its cached state.
        jdbcTemplate.update("insert into lowcode_ai_ocr_config(provider, is_default, valid) values (?, 1, 0)", "ocr-" + P);
        ocrConfigService.forceRefresh();
        assertEquals("ocr-" + P, ocrConfigService.getDefaultOcrConfig().getProvider());
        // Setting valid 1 on every row leaves no config for the service to load, so after the next
        // refresh both the default and the full list are empty.
        jdbcTemplate.update("update lowcode_ai_ocr_config set valid = 1");
        ocrConfigService.forceRefresh();
        assertNull(ocrConfigService.getDefaultOcrConfig());
        assertEquals(0, ocrConfigService.findAll().size());
    }

    @Test
    void deleteAiModelsSoftDeletes() {
        long id = saveModel("d-" + P, "openai");
        // count reports how many rows the delete touched; afterwards a paged name query returns
        // nothing.
        assertEquals(1, ((JSONObject) ok("deleteAiModelsForWangfa", "{'id':[" + id + "]}")).getIntValue("count"));
        assertEquals(0, list("queryAiModelsForWangfa", "{'modelName':'d-" + P + "'}").size());
        fails("deleteAiModelsForWangfa", "{'id':'abc'}");
    }

    @Test
    void queryAiPlanTemplateListsAProjectByPackageAndTitle() {
        // A separate project keeps the listing to exactly the two templates saved here.
        long project = P + 1;
        saveTemplate("qa" + P, null, project);
        saveTemplate("qb" + P, null, project);
        assertEquals(2, list("queryAiPlanTemplateForWangfa", "{'projectId':" + project + "}").size());
        JSONArray byTitle = list("queryAiPlanTemplateForWangfa", "{'projectId':" + project + ",'title':'T qb" + P + "'}");
        assertEquals("qb" + P, byTitle.getJSONObject(0).getString("plan_template_code"));
        // The same project without paging fields is rejected.
        fails("queryAiPlanTemplateForWangfa", "{'projectId':" + project + "}");
    }

    @Test
    void getAndSaveAiPlanTemplate() {
        long id = saveTemplate("g" + P, null, P);
        JSONObject template = (JSONObject) ok("getAiPlanTemplateByIdForWangfa", "{'id':" + id + "}");
        assertTrue(template.getString("plan_json").contains("{{who}}"));
        // A newly saved template starts as DRAFT, and rows come back with snake_case column names.
        assertEquals("DRAFT", template.getString("publish_status"));
        // Saving with an id updates that row; package_id stays 1 because the update does not send
        // it.
        ok("saveAiPlanTemplateForWangfa", "{'id':" + id + ",'planTemplateCode':'g" + P + "','title':'renamed'}");
        template = (JSONObject) ok("getAiPlanTemplateByIdForWangfa", "{'id':" + id + "}");
        assertEquals("renamed", template.getString("title"));
        assertEquals(1, template.getIntValue("package_id"));
        fails("getAiPlanTemplateByIdForWangfa", "{'id':'x'}");
        fails("saveAiPlanTemplateForWangfa", "{'title':'no code'}");
    }

    @Test
    void publishCreatesVersionsThatCanBeListedAndRead() {
        long id = saveTemplate("p" + P, null, P);
        // Each publish adds a version. The first makes version 1, and the second returns the
        // template as PUBLISHED at version 2; modifiedUser is optional.
        ok("publishAiPlanTemplateForWangfa", "{'id':" + id + "}");
        JSONObject published = (JSONObject) ok("publishAiPlanTemplateForWangfa", "{'id':" + id + ",'modifiedUser':7}");
        assertEquals("PUBLISHED", published.getString("publish_status"));
        assertEquals(2, published.getIntValue("version"));
        fails("publishAiPlanTemplateForWangfa", "{}");

        // Versions are listed newest first, so index 0 holds version 2 and index 1 holds version
        // 1.
        JSONArray versions = list("queryAiPlanVersionByPlanIdForWangfa", "{'planTemplateCode':'p" + P + "'}");
        assertEquals(2, versions.size());
        assertEquals(2, versions.getJSONObject(0).getIntValue("version"));
        fails("queryAiPlanVersionByPlanIdForWangfa", "{'planTemplateCode':'p" + P + "'}");

        JSONObject version = (JSONObject) ok("getAiPlanVersionByIdForWangfa", "{'id':" + versions.getJSONObject(1).getLong("id") + "}");
        assertEquals(1, version.getIntValue("version"));
        assertTrue(version.getString("plan_json").contains("{{who}}"));
        fails("getAiPlanVersionByIdForWangfa", "{'id':'v1'}");
    }

    @Test
    void planLoaderLoadsATemplateByIdOrCode() {
        long id = saveTemplate("l" + P, null, P);
        // loadLatestPlan accepts either the numeric id as text or the template code, and returns
        // null for an unknown code.
        Plan byId = planLoader.loadLatestPlan(String.valueOf(id));
        Plan byCode = planLoader.loadLatestPlan("l" + P);
        assertEquals("You help {{who}}", byId.getSteps().get(0).getStepRequirement());
        assertEquals("T l" + P, byCode.getTitle());
        assertEquals(P, byCode.getProjectId());
        assertNull(planLoader.loadLatestPlan("none" + P));
    }

    @Test
    void deleteAiPlanTemplateRemovesItAndItsTool() {
        long id = saveTemplate("del" + P, "tool_del" + P, P);
        ok("publishAiPlanTemplateForWangfa", "{'id':" + id + "}");
        assertEquals(1, ((JSONObject) ok("deleteAiPlanTemplateByIdForWangfa", "{'id':" + id + "}")).getIntValue("count"));
        // After deletion the get module still succeeds but returns no data, and the project's tool
        // list no longer names the tool.
        assertNull(ok("getAiPlanTemplateByIdForWangfa", "{'id':" + id + "}"));
        assertFalse(ok("getAgentToolsForWangfa", "{'projectId':" + P + "}").toString().contains("tool_del" + P));
        fails("deleteAiPlanTemplateByIdForWangfa", "{'id':'one'}");
    }

    @Test
    void batchUpdateAndRenameAgents() {
        long a = saveTemplate("ba" + P, null, P);
        long b = saveTemplate("bb" + P, null, P);
        // fields maps column names to new values for every listed id; the later call that sends no
        // fields is rejected.
        JSONObject updated = (JSONObject) ok("batchUpdateAgentForWangfa", "{'ids':[" + a + "," + b + "],'fields':{'package_id':9,'is_enabled':0}}");
        assertEquals(2, updated.getIntValue("count"));
        assertEquals(9, ((JSONObject) ok("getAiPlanTemplateByIdForWangfa", "{'id':" + b + "}")).getIntValue("package_id"));
        fails("batchUpdateAgentForWangfa", "{'ids':[" + a + "]}");

        ok("updateAgentNameForWangfa", "{'id':" + a + ",'title':'Agent A'}");
        assertEquals("Agent A", ((JSONObject) ok("getAiPlanTemplateByIdForWangfa", "{'id':" + a + "}")).getString("title"));
        fails("updateAgentNameForWangfa", "{'id':" + a + "}");
    }

    @Test
    void getAgentToolsListsPublishedTemplates() {
        // A separate project keeps this to two templates: the draft with a tool name stays out,
        // and only the published one is listed, keyed by toolName.
        long project = P + 2;
        long id = saveTemplate("tool" + P, "tool_" + P, project);
        saveTemplate("draft" + P, "draft_" + P, project);
        ok("publishAiPlanTemplateForWangfa", "{'id':" + id + "}");
        JSONArray tools = (JSONArray) ok("getAgentToolsForWangfa", "{'projectId':" + project + "}");
        assertEquals(1, tools.size());
        assertEquals("tool_" + P, tools.getJSONObject(0).getString("toolName"));
        fails("getAgentToolsForWangfa", "{'projectId':'p1'}");
    }

    @Test
    void saveChatInfoThenListAndReadTheHistory() {
        // Format args: %1$s is a letter in the conversation id, %2$d the project and %3$d the
        // createUser, so the first save uses conversation ca-<P> and user 5. The messages are
        // given out of sequence order.
        String chat = "{'conversation':{'conversationId':'c%1$s-%2$d','planTemplateCode':'demo','conversationTitle':'hi','projectId':%2$d,"
                + "'status':'COMPLETED','createUser':%3$d},'messages':[{'conversationId':'c%1$s-%2$d','messageType':'ASSISTANT','role':'assistant',"
                + "'content':'Echo: hi','sequenceNumber':1},{'conversationId':'c%1$s-%2$d','messageType':'USER','role':'user','content':'hi','sequenceNumber':0}]}";
        JSONArray saved = (JSONArray) ok("saveChatInfoForWangfa", String.format(chat, "a", P, 5));
        ConversationEntity stored = conversationDao.findByConversationId("ca-" + P);
        assertEquals("hi", stored.getConversationTitle());
        assertEquals(P, stored.getProjectId());
        ok("saveChatInfoForWangfa", String.format(chat, "b", P, 6));
        // saved still holds the first save's reply, with two entries for its two messages.
        assertEquals(2, saved.size());
        fails("saveChatInfoForWangfa", "{'messages':[]}");

        JSONArray conversations = list("queryChatHistoryListForWangfa", "{'projectId':" + P + "}");
        // History lists the latest conversation first, and createUser 5 narrows the list to the
        // first conversation.
        assertEquals("cb-" + P, conversations.getJSONObject(0).getString("conversation_id"));
        assertEquals(1, list("queryChatHistoryListForWangfa", "{'projectId':" + P + ",'createUser':5}").size());
        fails("queryChatHistoryListForWangfa", "{'projectId':" + P + ",'pageNum':'one','pageSize':1}");

        JSONArray messages = (JSONArray) ok("getChatHistoryForWangfa", "{'conversationId':'ca-" + P + "'}");
        // Messages come back in sequenceNumber order, so the user message with sequence 0 is first
        // even though it was sent second.
        assertEquals("hi", messages.getJSONObject(0).getString("content"));
        assertEquals("ASSISTANT", messages.getJSONObject(1).getString("messageType"));
        // An unknown conversation yields an empty array, not a rejection.
        assertEquals(0, ((JSONArray) ok("getChatHistoryForWangfa", "{'conversationId':'none-" + P + "'}")).size());
    }
}
