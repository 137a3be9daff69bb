/*
 * Drives the chat endpoints over MockMvc against a Python LLM server that the test starts as a
 * child process. Setup runs once because of the per-class lifecycle: it picks a free port, starts
 * the server, stores a model row pointing at it and publishes four plans through the AI modules.
 * Teardown deletes those plans and ends the process. Each test posts a request, waits for the
 * asynchronous stream to finish and reads the echo text from the data lines, whose turn number,
 * previous message and system prompt show how sessions, metadata and plan selection were applied.
 */
package com.lorrorix.lowcode.ai.protocol.openai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.ai.server.llm.LlmService;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.util.GlobalConf;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * OpenAI 兼容接口：计划由 AI 模块保存，模型行指向测试启动的 LLM 替身（stubs/llm/server.py）
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LorrorixOpenAiEndpointsTest {

    /**
     * Unique per run; it serves as the project id and as the suffix of every code, tool, model and
     * session name, so rows from earlier runs do not match.
     */
    private static final long P = System.currentTimeMillis();

    /**
     * Plan whose prompt uses {{company}} and {{region}} and whose step may call TOOL.
     */
    private static final String DEMO = "demo" + P;

    /**
     * Tool name under which the translator plan is published.
     */
    private static final String TOOL = "translate_" + P;

    /**
     * Model name; one test also sends it as the plan header to chat with the model directly.
     */
    private static final String MODEL = "stub-" + P;

    private static final String TWO_STEPS = "two" + P;

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private WebApplicationContext webApplicationContext;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private LlmService llmService;

    private MockMvc mockMvc;

    /**
     * Child process running the Python server; teardown destroys it.
     */
    private Process llm;

    /**
     * Ids of the published templates, deleted in teardown.
     */
    private final List<Long> templates = new ArrayList<>();

    private JSONObject module(String code, String params) {
        ModularityResult result = modularityManager.executionModule(P, code, JSON.parseObject(params), null);
        assertTrue(result.isSuccess(), code + ": " + result.getMsg());
        return (JSONObject) JSON.toJSON(result.getData());
    }

    /**
     * Saves, then publishes, a plan; the single quotes in planJson become double quotes so that it
     * stays a valid JSON string inside the single-quoted request.
     */
    private void publish(String code, String toolName, long project, String planJson) {
        long id = module("saveAiPlanTemplateForWangfa", "{'planTemplateCode':'" + code + "','title':'Plan " + code + "','toolName':"
                + (toolName == null ? "null" : "'" + toolName + "'") + ",'projectId':" + project + ",'isEnabled':1,'planJson':'"
                + planJson.replace("'", "\"") + "'}").getLongValue("pkNum");
        module("publishAiPlanTemplateForWangfa", "{'id':" + id + "}");
        templates.add(id);
    }

    @BeforeAll
    void startLlmStandInAndSavePlans() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket closes at once so the server
        // can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        llm = new ProcessBuilder("python3", "stubs/llm/server.py", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server writes its first line of output, which setup takes as the sign
        // that it is listening before the model row points at it.
        new BufferedReader(new InputStreamReader(llm.getInputStream(), StandardCharsets.UTF_8)).readLine();
        long modelId = module("saveAiModelsForWangfa", "{'baseUrl':'http://127.0.0.1:" + port + "/v1','apiKey':'sk-test','modelName':'"
                + MODEL + "','type':'openai','timeout':30}").getLongValue("pkNum");
        // Request metadata sets only company, so answers keep {{region}} as written;
        // selectedToolKeys lets this step call the translator plan.
        publish(DEMO, null, P, "{'modelId':" + modelId + ",'steps':[{'stepRequirement':'You serve {{company}} {{region}}.',"
                + "'selectedToolKeys':['" + TOOL + "']}]}");
        publish("translator" + P, TOOL, P, "{'modelId':" + modelId + ",'steps':[{'stepRequirement':'You translate to French.'}]}");
        publish(TWO_STEPS, null, P, "{'modelId':" + modelId + ",'steps':[{'stepRequirement':'First.'},{'stepRequirement':'Second.'}]}");
        // Project 0 with a serviceGroup and no modelId; the tools endpoint lists plans like this
        // one.
        publish("tool0" + P, "tool0_" + P, 0, "{'serviceGroup':'text','steps':[{'stepRequirement':'You count words.'}]}");
        mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
    }

    @AfterAll
    void stop() {
        templates.forEach(id -> module("deleteAiPlanTemplateByIdForWangfa", "{'id':" + id + "}"));
        llm.destroy();
    }

    private String stream(MockHttpServletRequestBuilder request) throws Exception {
        MvcResult result = mockMvc.perform(request).andReturn();
        // perform returns once the async handler has started; getAsyncResult waits up to 30
        // seconds for it to end, so the body holds the whole stream.
        result.getAsyncResult(30000);
        return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * The plan header carries a template code or a model name, metadata fills company, and
     * sessionId keeps the turns of one conversation together.
     */
    private MockHttpServletRequestBuilder chat(String path, String plan, String session, String text) {
        return post(path).header("X-Lorrorix-Plan-Template-Id", plan).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sessionId\":\"" + session + "\",\"projectId\":" + P + ",\"metadata\":{\"company\":\"ACME\"},"
                        + "\"messages\":[{\"role\":\"user\",\"content\":\"" + text + "\"}]}");
    }

    /** 流中各 data 行的 JSON */
    private static List<JSONObject> events(String body) {
        // Keeps only data: lines and parses the text after the five-character prefix; event: lines
        // are dropped.
        return body.lines().filter(l -> l.startsWith("data:")).map(l -> JSON.parseObject(l.substring(5))).collect(Collectors.toList());
    }

    private static String answer(String body) {
        // Joins the content of each chunk's first-choice delta and skips chunks that have no
        // content.
        return events(body).stream().map(e -> e.getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"))
                .filter(c -> c != null).collect(Collectors.joining());
    }

    @Test
    void chatCompletionsKeepsTheSessionAndReplacesMetadata() throws Exception {
        String first = stream(chat("/v1/chat/completions", DEMO, "s-" + P, "hi"));
        // Turn 1 has no previous message; company is filled from metadata and region stays
        // literal.
        assertEquals("Echo: hi [turn 1; system: You serve ACME {{region}}.]", answer(first));
        List<JSONObject> chunks = events(first);
        // The last chunk closes the stream with a fixed id, finish_reason stop and the configured
        // model name.
        JSONObject done = chunks.get(chunks.size() - 1);
        assertEquals("chatcmpl-done", done.getString("id"));
        assertEquals("stop", done.getJSONArray("choices").getJSONObject(0).getString("finish_reason"));
        assertEquals(MODEL, done.getString("model"));

        String second = answer(stream(chat("/v1/chat/completions", DEMO, "s-" + P, "again")));
        // Same session, so this is turn 2 and the first user message appears as previous.
        assertEquals("Echo: again [turn 2; previous: hi; system: You serve ACME {{region}}.]", second);
    }

    @Test
    void chatCompletionsWithoutASessionStartNewConversations() throws Exception {
        // Without sessionId each request starts a new conversation, so both replies are turn 1.
        for (int i = 0; i < 2; i++) {
            String body = stream(post("/v1/chat/completions").header("X-Lorrorix-Plan-Template-Id", DEMO).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"metadata\":{\"company\":\"ACME\"},\"messages\":[{\"role\":\"user\",\"content\":\"alone\"}]}"));
            assertEquals("Echo: alone [turn 1; system: You serve ACME {{region}}.]", answer(body));
        }
    }

    @Test
    void theToolNameHeaderAloneSelectsThePlan() throws Exception {
        String body = "{\"sessionId\":\"n-" + P + "\",\"projectId\":" + P + ",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
        // Only the tool-name header is sent, and it picks the translator plan; the details call
        // below uses another session, so its reply is also turn 1.
        String chat = stream(post("/v1/chat/completions").header("X-Lorrorix-Tool-Name", TOOL).contentType(MediaType.APPLICATION_JSON).content(body));
        assertEquals("Echo: hi [turn 1; system: You translate to French.]", answer(chat));
        List<JSONObject> records = events(stream(post("/biz/details/v1/chat/completions").header("X-Lorrorix-Tool-Name", TOOL)
                .contentType(MediaType.APPLICATION_JSON).content(body.replace("n-", "nd-"))));
        assertEquals("Echo: hi [turn 1; system: You translate to French.]", records.get(records.size() - 1).getString("summary"));
    }

    @Test
    void foreignOriginsGetNoCredentialedAccess() throws Exception {
        for (String path : List.of("/v1/chat/completions", "/v1/responses", "/biz/details/v1/chat/completions", "/biz/v1/files")) {
            // A preflight from another origin gets that origin echoed back but no
            // Allow-Credentials header, on each of the four paths.
            MvcResult preflight = mockMvc.perform(options(path).header("Origin", "http://other.example")
                    .header("Access-Control-Request-Method", "POST")).andReturn();
            assertEquals("http://other.example", preflight.getResponse().getHeader("Access-Control-Allow-Origin"), path);
            assertNull(preflight.getResponse().getHeader("Access-Control-Allow-Credentials"), path);
        }
    }

    @Test
    void aModelIdWithoutConfigFallsBackToTheDefaultModel() {
        // 默认模型尚未缓存；其中一些 ID 的缓存键与 "default" 落在同一个桶里
        for (long id = 1; id <= 32; id++) {
            // The cache is emptied before each id so the fallback runs with nothing cached;
            // assertSame requires the fallback and the default lookup to hand out one identical
            // instance.
            llmService.clearCache();
            Object chatModel = llmService.getChatModelById(-id);
            Object streamingModel = llmService.getStreamingChatModelById(-id);
            assertSame(llmService.getDefaultChatModel(), chatModel);
            assertSame(llmService.getDefaultStreamingChatModel(), streamingModel);
        }
    }

    @Test
    void aStepCallsAnotherPlanAsATool() throws Exception {
        // The message names the tool, and the reply shows the translator plan's answer wrapped as
        // the tool result.
        String body = stream(chat("/v1/chat/completions", DEMO, "t-" + P, "please " + TOOL + " good morning"));
        assertEquals("Tool " + TOOL + " returned: Echo: good morning [turn 1; system: You translate to French.]", answer(body));
    }

    @Test
    void responsesSendsNamedEvents() throws Exception {
        String body = stream(post("/v1/responses").header("X-Lorrorix-Plan-Template-Id", DEMO).header("X-Lorrorix-Conversation-Id", "r-" + P)
                .contentType(MediaType.APPLICATION_JSON).content("{\"prompt\":\"hello\",\"metadata\":{\"company\":\"Initech\"}}"));
        // Named events: response.created opens the stream and response.completed closes it, and
        // the text comes from the delta field of each data line.
        List<String> names = body.lines().filter(l -> l.startsWith("event:")).collect(Collectors.toList());
        assertEquals("event:response.created", names.get(0));
        assertEquals("event:response.completed", names.get(names.size() - 1));
        String text = events(body).stream().map(e -> e.getString("delta")).filter(d -> d != null).collect(Collectors.joining());
        assertEquals("Echo: hello [turn 1; system: You serve Initech {{region}}.]", text);

        // Same conversation id header, so this is turn 2 with hello as previous.
        body = stream(post("/v1/responses").header("X-Lorrorix-Plan-Template-Id", DEMO).header("X-Lorrorix-Conversation-Id", "r-" + P)
                .contentType(MediaType.APPLICATION_JSON).content("{\"prompt\":\"again\",\"metadata\":{\"company\":\"Initech\"}}"));
        text = events(body).stream().map(e -> e.getString("delta")).filter(d -> d != null).collect(Collectors.joining());
        assertEquals("Echo: again [turn 2; previous: hello; system: You serve Initech {{region}}.]", text);
    }

    @Test
    void detailsStreamsRecordsAndStoresTheConversation() throws Exception {
        String session = "d-" + P;
        List<JSONObject> records = events(stream(chat("/biz/details/v1/chat/completions", DEMO, session, TOOL + " thanks")));
        assertTrue(records.size() > 2);
        JSONObject last = records.get(records.size() - 1);
        assertTrue(last.getBooleanValue("completed"));
        assertEquals("Tool " + TOOL + " returned: Echo: thanks [turn 1; system: You translate to French.]", last.getString("summary"));
        // In the first agent, round 0 is the tool call and round 1 is the finished step.
        JSONArray rounds = last.getJSONArray("agentExecutionSequence").getJSONObject(0).getJSONArray("thinkActSteps");
        assertEquals(TOOL, rounds.getJSONObject(0).getString("toolName"));
        assertEquals("FINISHED", rounds.getJSONObject(1).getString("status"));

        // The conversation is stored as COMPLETED, with the user message and one assistant message
        // that holds the execution record.
        assertEquals("COMPLETED", jdbcTemplate.queryForObject(
                "select conversation_status from lowcode_ai_conversations where conversation_id = ?", String.class, session));
        List<String> types = jdbcTemplate.queryForList("select message_type from lowcode_ai_messages where conversation_id = ? "
                + "and (message_type = 'USER' or plan_execution_record like '%thinkActSteps%') order by id", String.class, session);
        assertEquals(List.of("USER", "ASSISTANT"), types);
    }

    @Test
    void detailsNumbersATurnAfterTheStoredMessages() throws Exception {
        String session = "h-" + P;
        stream(chat("/biz/details/v1/chat/completions", DEMO, session, "one"));
        stream(chat("/biz/details/v1/chat/completions", DEMO, session, "two"));
        JSONArray history = (JSONArray) JSON.toJSON(modularityManager.executionModule(P, "getChatHistoryForWangfa",
                JSON.parseObject("{'conversationId':'" + session + "'}"), null).getData());
        // Stored history alternates user and assistant across the two turns; the second reply
        // counts turn 2 with "one" as previous, and message_count is 4.
        assertEquals(List.of("user:one", "assistant", "user:two", "assistant"), history.stream().map(m -> (JSONObject) m)
                .map(m -> m.getString("role") + ("user".equals(m.getString("role")) ? ":" + m.getString("content") : "")).collect(Collectors.toList()));
        assertTrue(history.getJSONObject(3).getString("content").startsWith("Echo: two [turn 2; previous: one"));
        assertEquals(4, jdbcTemplate.queryForObject("select message_count from lowcode_ai_conversations where conversation_id = ?", Integer.class, session));
    }

    @Test
    void detailsUpdatesAreSnapshotsOfTheRecord() throws Exception {
        List<JSONObject> records = events(stream(chat("/biz/details/v1/chat/completions", TWO_STEPS, "u-" + P, "go")));
        // 只有最后一个 update 与 completed 事件是完成的记录
        assertEquals(records.size() - 2, records.stream().filter(r -> !r.getBooleanValue("completed")).count());
        assertTrue(records.get(records.size() - 2).getBooleanValue("completed"));
        // Folds the records into the sequence of step status strings and skips repeats: empty
        // before any agent, then the first step running and finished, then the second.
        List<String> steps = new ArrayList<>();
        for (JSONObject record : records) {
            String statuses = record.getJSONArray("agentExecutionSequence").stream()
                    .map(a -> ((JSONObject) a).getString("status")).collect(Collectors.joining(","));
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(statuses)) {
                steps.add(statuses);
            }
        }
        assertEquals(List.of("", "RUNNING", "FINISHED", "FINISHED,RUNNING", "FINISHED,FINISHED"), steps);
    }

    @Test
    void detailsChatsDirectlyWithAModelByName() throws Exception {
        // The header holds a model name rather than a plan, so the answer has no system prompt and
        // the plan id is direct-chat; one user message and one assistant message are stored.
        List<JSONObject> records = events(stream(chat("/biz/details/v1/chat/completions", MODEL, "dc-" + P, "direct")));
        JSONObject last = records.get(records.size() - 1);
        assertEquals("direct-chat", last.getString("currentPlanId"));
        assertEquals("Echo: direct [turn 1]", last.getString("summary"));
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from lowcode_ai_messages where conversation_id = ?", Integer.class, "dc-" + P));
        records = events(stream(chat("/biz/details/v1/chat/completions", MODEL, "dc-" + P, "again")));
        assertEquals("Echo: again [turn 2; previous: direct]", records.get(records.size() - 1).getString("summary"));
    }

    @Test
    void errorAnswers() throws Exception {
        // A 513-character metadata value gets status 400.
        String metadata = "{\"company\":\"" + "x".repeat(513) + "\"}";
        assertEquals(400, mockMvc.perform(chat("/v1/chat/completions", DEMO, "e-" + P, "hi").content(
                "{\"metadata\":" + metadata + ",\"messages\":[{\"role\":\"user\",\"content\":\"x\"}]}")).andReturn().getResponse().getStatus());
        // For an unknown plan code, the chat completions request throws and the cause names the
        // code; on the details endpoint the async result is an exception whose message begins with
        // the prefix checked here.
        Exception unknown = assertThrows(Exception.class, () -> mockMvc.perform(chat("/v1/chat/completions", "none-" + P, "e-" + P, "hi")));
        assertTrue(unknown.getCause().getMessage().contains("none-" + P));
        Object error = mockMvc.perform(chat("/biz/details/v1/chat/completions", "none-" + P, "e-" + P, "hi")).andReturn().getAsyncResult(30000);
        assertTrue(((Exception) error).getMessage().startsWith("获取模型配置失败"));
    }

    @Test
    void toolsListsProjectZerosPublishedPlans() throws Exception {
        // The tool for the project-0 plan uses the plan title as its description and carries its
        // serviceGroup.
        JSONArray tools = JSON.parseArray(mockMvc.perform(get("/api/tools")).andReturn().getResponse().getContentAsString());
        JSONObject tool = tools.stream().map(t -> (JSONObject) t).filter(t -> ("tool0_" + P).equals(t.getString("key"))).findFirst().get();
        assertEquals("Plan tool0" + P, tool.getString("description"));
        assertEquals("text", tool.getString("serviceGroup"));
    }

    @Test
    void filesAreUploadedUnderTheSessionWithNewNames() throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", "hello".getBytes());
        // sessionId travels as a multipart part, so both uploads land in the same session folder.
        MockMultipartFile session = new MockMultipartFile("sessionId", "", "text/plain", ("f-" + P).getBytes());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JSONObject data = JSON.parseObject(mockMvc.perform(multipart("/biz/v1/files").file(file).file(session))
                    .andReturn().getResponse().getContentAsString()).getJSONObject("data");
            assertEquals("hello", Files.readString(Paths.get(data.getString("path"))));
            names.add(data.getString("filename"));
        }
        // The second upload of note.txt is renamed note_1.txt and sits under
        // TEMP_DIRECTORY/<session>/.
        assertEquals(List.of("note.txt", "note_1.txt"), names);
        assertTrue(Files.exists(Paths.get(GlobalConf.TEMP_DIRECTORY, "f-" + P, "note_1.txt")));
    }
}
