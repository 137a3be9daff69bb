/*
 * All tests share one project, which @BeforeAll copies from classpath resources into a temp
 * directory and parses through the /biz/parse task API. PER_CLASS lifecycle lets that setup be
 * non-static and keep mockMvc, projectDir and projectId in fields. Every request goes through
 * call(), which parses the response body as JSON and does not check the status. Write-back edits
 * the copied sources in place, so later reparses see them. Small builders (node, javaStep, edges,
 * labelledEdges, flowNode) assemble graph JSON by hand, and graphModel() fetches the parsed graph
 * for editing.
 */
package com.lorrorix.visualization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.lorrorix.visualization.aop.MethodReplaceInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 代码可视化的编辑作业：修改版本的生命周期与运行时绑定、发布版本作为模块运行、写回源码（部分/全量范式）、
 * 由画布单元格批量生成源码。工程由目录解析（vis-sample 加全量范式的 vis-full，复制到临时目录，写回会改动它）。
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodeVisualizationEditJobsTest {

    /**
     * Method keys are the class name, '#', the method name and its parameter types.
     */
    private static final String API = "/biz/parse";
    private static final String CONTROLLER_KEY = "com.example.shop.controller.OrderController#create(java.lang.Long,java.lang.Integer)";
    private static final String PRICE_KEY = "com.example.shop.service.impl.PriceServiceImpl#quote(com.lorrorix.process.domain.ProcessContent)";

    @Autowired
    private WebApplicationContext webApplicationContext;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private MockMvc mockMvc;
    private Path projectDir;
    private long projectId;

    @BeforeAll
    void parseProjectFromDirectory() throws Exception {
        mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
        // Both resource trees are copied into one temp directory; write-back changes only that
        // copy.
        projectDir = Files.createTempDirectory("vis-edit");
        FileSystemUtils.copyRecursively(new ClassPathResource("vis-sample").getFile(), projectDir.toFile());
        FileSystemUtils.copyRecursively(new ClassPathResource("vis-full").getFile(), projectDir.toFile());
        // Time-based, so the project differs from earlier runs and rows they left don't match.
        projectId = System.currentTimeMillis() + 100;
        parseDirectory();
    }

    private void parseDirectory() throws Exception {
        JSONObject command = new JSONObject();
        command.put("projectId", projectId);
        command.put("sourceRootPath", projectDir.toString());
        // Creates the parse task and polls its status every 100 ms while it is in a working state,
        // at most 300 times, about 30 s; leaving the loop on timeout does not fail.
        long taskId = call(post(API + "/parse-task/create").contentType(MediaType.APPLICATION_JSON)
                .content(command.toJSONString())).getJSONObject("data").getLongValue("id");
        for (int i = 0; i < 300 && List.of("INIT", "INDEXING", "PARSING", "ASSEMBLING")
                .contains(call(get(API + "/parse-task/" + taskId)).getJSONObject("data").getString("taskStatus")); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void editVersionLifecycleDrivesTheRuntimeBinding() throws Exception {
        // The first version is created from the current parsed graph; it starts as DRAFT and
        // UNPUBLISHED.
        JSONObject version = createVersion(CONTROLLER_KEY, graphModel(CONTROLLER_KEY).toJSONString());
        long id = version.getLongValue("id");
        assertEquals("DRAFT", version.getString("editStatus"));
        assertEquals("UNPUBLISHED", version.getString("publishStatus"));
        // 没有 BEGIN/END 的图不能发布
        update(id, graph(List.of(javaStep("s", "return 1;", "", "one"))));
        // The controller's exception passes out of MockMvc wrapped in NestedServletException; its
        // cause carries the publish error.
        NestedServletException refused = assertThrows(NestedServletException.class, () -> command("publish", id));
        assertTrue(refused.getCause().getMessage().contains("missing BEGIN node"), refused.getCause().getMessage());

        // sumGraph has BEGIN and END, so this publish goes through.
        update(id, sumGraph());
        command("publish", id);
        // Lists versions for the method and picks this one by id.
        JSONObject listed = call(get(API + "/edit-versions/list").param("projectId", str(projectId))
                .param("methodKey", CONTROLLER_KEY)).getJSONArray("data").stream().map(v -> (JSONObject) v)
                .filter(v -> v.getLongValue("id") == id).findFirst().orElseThrow();
        assertEquals("PUBLISHED", listed.getString("editStatus"));
        // "v2" was written by update().
        assertEquals("v2", listed.getString("versionDesc"));
        // After publishing, the binding reports this version's editedVersion and dispatches to its
        // id.
        assertEquals(version.getString("editedVersion"), binding("enabled").getString("enabledEditedVersion"));
        assertEquals(id, binding("dispatch").getLongValue("id"));

        command("disable", id);
        assertFalse(binding("enabled").getBooleanValue("hasEnabledVersion"));
        command("enable", id);
        assertTrue(binding("enabled").getBooleanValue("hasEnabledVersion"));
        // 绕过服务改表后，缓存仍答旧值，刷新后重读
        jdbcTemplate.update("update lowcode_code_visual_edit_version set enabled_flag = 1 - enabled_flag where id = ?", id);
        // Still true, because the binding answers from its cache until refreshed.
        assertTrue(binding("enabled").getBooleanValue("hasEnabledVersion"));
        call(post(API + "/runtime-binding/refresh").contentType(MediaType.APPLICATION_JSON)
                .content("{\"projectId\":" + projectId + ",\"methodKey\":\"" + CONTROLLER_KEY + "\"}"));
        assertFalse(binding("enabled").getBooleanValue("hasEnabledVersion"));
    }

    @Test
    void publishedVersionRunsAsTheModuleOfItsCodeInEdgeOrder() throws Exception {
        // Published under PRICE_KEY, then run as a module whose code is the editedVersion.
        JSONObject version = createVersion(PRICE_KEY, sumGraph());
        command("publish", version.getLongValue("id"));
        JSONObject result = call(post("/biz/module/" + projectId + "/" + version.getString("editedVersion"))
                .contentType(MediaType.APPLICATION_JSON).content("{\"x\":40,\"y\":2}"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // x=40, y=2 gives sum 42 and total 420; nodes and edges are listed backwards, so this only
        // passes if the run follows the edges.
        assertEquals(420, result.getJSONObject("data").getIntValue("total"));
        // 拦截器未开启时不存在
        assertTrue(webApplicationContext.getBeansOfType(MethodReplaceInterceptor.class).isEmpty());
    }

    @Test
    void publishingANonDraftIsRefused() throws Exception {
        // The first publish moves the version out of DRAFT; the second is refused with
        // IllegalStateException.
        long id = createVersion(PRICE_KEY, sumGraph()).getLongValue("id");
        command("publish", id);
        NestedServletException e = assertThrows(NestedServletException.class, () -> command("publish", id));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    void writeBackOfTheEndpointGraphChangesTheServiceMethodAndIsRecorded() throws Exception {
        Path controller = projectDir.resolve("src/main/java/com/example/shop/controller/OrderController.java");
        // Kept to show that write-back leaves the controller untouched and changes only the
        // service it calls.
        String controllerBefore = Files.readString(controller);
        JSONObject graph = graphModel(CONTROLLER_KEY);
        for (Object node : graph.getJSONArray("nodes")) {
            JSONObject meta = ((JSONObject) node).getJSONObject("processNodeMeta");
            // Gives the paramCheck node new settings in both stepConfJson and stepConf.
            if (meta != null && "paramCheck".equals(meta.getString("componentType"))) {
                meta.put("stepConfJson", "{\"paramsKey\":\"customerId\"}");
                meta.put("stepConf", JSON.parse("{\"paramsKey\":\"customerId\"}"));
            }
            // if 中的组件调用
            if (meta != null && String.valueOf(meta.getString("stepConfJson")).contains("return 1;")) {
                meta.put("stepConf", JSON.parse("{\"jsCode\":\"return 5;\",\"valueTo\":\"amount\"}"));
            }
        }
        JSONObject result = writeBack(CONTROLLER_KEY, graph);
        assertTrue(result.getBooleanValue("success"), result.getString("errorMessage"));
        Path serviceFile = projectDir.resolve("src/main/java/com/example/shop/service/impl/OrderServiceImpl.java");
        String service = Files.readString(serviceFile);
        assertTrue(service.contains("conf.setParamsKey(\"customerId\");"), service);
        assertTrue(service.contains("if (content.getValue(\"amount\") == null) {"), service);
        assertTrue(service.contains("conf.setJsCode(\"return 5;\");"), service);
        assertTrue(service.contains("public class OrderServiceImpl implements OrderService"), service);
        // The controller file is byte for byte what it was before the write-back.
        assertEquals(controllerBefore, Files.readString(controller));
        assertEquals("PARADIGM_PARTIAL", writeBackType(CONTROLLER_KEY));
        // 重新解析后，写回的组件块（含 if 中的）仍是带新配置的节点
        parseDirectory();
        String reparsed = graphModel(CONTROLLER_KEY).toJSONString();
        assertTrue(reparsed.contains("customerId") && reparsed.contains("return 5;"), reparsed);
        assertTrue(reparsed.contains("LORRORIX_INSERT_PROCESS"), reparsed);
        // 由新图再改再写回：替换已写回的块，不嵌套
        JSONObject again = JSON.parseObject(reparsed.replace("customerId", "orderId"));
        assertTrue(writeBack(CONTROLLER_KEY, again).getBooleanValue("success"));
        service = Files.readString(serviceFile);
        assertTrue(service.contains("conf.setParamsKey(\"orderId\");") && !service.contains("customerId"), service);
        // 配置中的嵌套列表按 setter 的类型写回，不丢弃整个修改
        parseDirectory();
        JSONObject nested = graphModel(CONTROLLER_KEY);
        // The check list must come out as a setter call with a typed parse; CHECK_LIST_SETTER
        // holds the expected prefix.
        paramCheckNode(nested).getJSONObject("processNodeMeta")
                .put("stepConf", JSON.parse("{\"paramsKey\":\"orderNo\",\"check\":[{\"resultMsg\":\"缺少订单号\"}]}"));
        assertTrue(writeBack(CONTROLLER_KEY, nested).getBooleanValue("success"));
        service = Files.readString(serviceFile);
        assertTrue(service.contains(CHECK_LIST_SETTER), service);
        // 没有起始行的节点按组件名找到已写回的块，同样整块替换（带嵌套列表）
        parseDirectory();
        JSONObject lineless = graphModel(CONTROLLER_KEY);
        JSONObject node = paramCheckNode(lineless);
        // A startLine of 0 forces the block to be found by component instead of by line.
        node.put("startLine", 0);
        node.getJSONObject("processNodeMeta").put("stepConf", JSON.parse("{\"paramsKey\":\"accountId\",\"check\":[{\"resultMsg\":\"缺少账户\"}]}"));
        assertTrue(writeBack(CONTROLLER_KEY, lineless).getBooleanValue("success"));
        service = Files.readString(serviceFile);
        assertTrue(service.contains("conf.setParamsKey(\"accountId\");") && !service.contains("orderNo"), service);
    }

    @Test
    void writeBackOfAFullParadigmGraphReplacesTheMethodBodyInItsFile() throws Exception {
        // Keeps only BEGIN, END, PARAM_CHECK and JS_PROCESS nodes, dropping the rest of the parsed
        // body.
        JSONObject graph = graphModel(PRICE_KEY);
        // 删去 if 与 return：BEGIN → paramCheck → jsProcess → END
        graph.put("nodes", graph.getJSONArray("nodes").stream().map(n -> (JSONObject) n)
                .filter(n -> List.of("BEGIN", "END", "PARAM_CHECK", "JS_PROCESS").contains(n.getString("nodeType")))
                .collect(JSONArray::new, JSONArray::add, JSONArray::addAll));
        List<String> ids = new ArrayList<>();
        graph.getJSONArray("nodes").forEach(n -> ids.add(((JSONObject) n).getString("id")));
        // Moves the id "n2" to the end of the list, so the chain built by edges() ends at n2.
        ids.add(ids.remove(ids.indexOf("n2")));
        graph.put("edges", edges(ids));
        JSONObject result = writeBack(PRICE_KEY, graph);
        assertTrue(result.getBooleanValue("success"), result.getString("errorMessage"));
        String source = Files.readString(projectDir.resolve("src/main/java/com/example/shop/service/impl/PriceServiceImpl.java"));
        assertTrue(source.startsWith("package com.example.shop.service.impl;"), source);
        // The Javadoc and signature of quote stay as they were; only the body is replaced.
        assertTrue(source.contains("/** 报价：只由组件调用组成（PARADIGM_FULL） */\n    public Object quote(ProcessContent content)"), source);
        assertTrue(source.contains("componentService.get(\"jsComponent\");\n        component1.execute(conf1, content);"), source);
        assertFalse(source.contains("if (content.getValue"), source);
        assertEquals("PARADIGM_FULL", writeBackType(PRICE_KEY));

        // 组件节点带 stepConfJson：方法体调用原子方法，原子方法写入本类与它所指的 DAO 类，带上编辑后的配置
        graph = graphModel(PRICE_KEY);
        Map<String, String> confs = Map.of("PARAM_CHECK", "{\"paramsKey\":\"sku\",\"check\":[{\"resultMsg\":\"缺少订单号\"}]}",
                "JS_PROCESS", "{\"jsCode\":\"return 7;\"}",
                "LORRORIX_INSERT_PROCESS", "{\"table\":\"t_price\"}");
        for (Object node : graph.getJSONArray("nodes")) {
            String conf = confs.get(((JSONObject) node).getString("nodeType"));
            if (conf != null) {
                ((JSONObject) node).getJSONObject("processNodeMeta").put("stepConfJson", conf);
            }
        }
        result = writeBack(PRICE_KEY, graph);
        assertTrue(result.getBooleanValue("success"), result.getString("errorMessage"));
        ClassOrInterfaceDeclaration service = StaticJavaParser.parse(projectDir.resolve(
                "src/main/java/com/example/shop/service/impl/PriceServiceImpl.java")).getClassByName("PriceServiceImpl").get();
        ClassOrInterfaceDeclaration dao = StaticJavaParser.parse(projectDir.resolve(
                "src/main/java/com/example/shop/dao/PriceServiceImplDao.java")).getClassByName("PriceServiceImplDao").get();
        // Collects calls in quote scoped to this or to the DAO field; three are expected, one per
        // edited component.
        List<MethodCallExpr> calls = service.getMethodsByName("quote").get(0).findAll(MethodCallExpr.class,
                c -> c.getScope().map(s -> s.toString().equals("this") || s.toString().equals("priceServiceImplDao")).orElse(false));
        assertEquals(3, calls.size());
        for (MethodCallExpr call : calls) {
            ClassOrInterfaceDeclaration owner = call.getScope().get().toString().equals("this") ? service : dao;
            // Each called method must exist exactly once in its owner, so repeated write-backs
            // don't add copies.
            assertEquals(1, owner.getMethodsByName(call.getNameAsString()).size(), call.toString());
        }
        assertTrue(service.getFieldByName("priceServiceImplDao").isPresent());
        assertTrue(service.toString().contains("conf.setParamsKey(\"sku\");") && service.toString().contains("conf.setJsCode(\"return 7;\");"));
        assertTrue(service.toString().contains(CHECK_LIST_SETTER), service.toString());
        assertTrue(dao.toString().contains("conf.setTable(\"t_price\");"), dao.toString());

        // 控制流：含内层 if 的外层 if 之后的语句、else-if 链末尾的 else、跨行的语句都写回
        graph = graphModel(PRICE_KEY);
        // Keeps only BEGIN and END and remembers their ids for the hand-built edges.
        JSONArray nodes = graph.getJSONArray("nodes").stream().map(n -> (JSONObject) n)
                .filter(n -> List.of("BEGIN", "END").contains(n.getString("nodeType"))).collect(JSONArray::new, JSONArray::add, JSONArray::addAll);
        Map<String, String> ends = new HashMap<>();
        nodes.forEach(n -> ends.put(((JSONObject) n).getString("nodeType"), ((JSONObject) n).getString("id")));
        nodes.add(flowNode("i1", "IF", "conditionExpr", "content.getValue(\"a\") != null"));
        nodes.add(flowNode("i2", "IF", "conditionExpr", "content.getValue(\"b\") != null"));
        nodes.add(flowNode("i3", "IF", "conditionExpr", "content.getValue(\"c\") != null"));
        nodes.add(flowNode("ei", "ELSE_IF", "conditionExpr", "content.getValue(\"d\") != null"));
        nodes.add(flowNode("el", "ELSE", null, null));
        for (String id : List.of("e1", "e2", "e3")) {
            // IF_END nodes close a branch: e2 ends the inner if, e1 the outer one, e3 the second
            // if/else-if/else chain.
            nodes.add(flowNode(id, "IF_END", null, null));
        }
        for (String id : List.of("s1", "s2", "s3", "s4", "s5")) {
            nodes.add(flowNode(id, "TRY", "codeSnippet", "content.setValue(\"" + id + "\", 1);"));
        }
        // s6's statement spans two lines and must be written back whole.
        nodes.add(flowNode("s6", "TRY", "codeSnippet", "content.setValue(\"s6\",\n        content.getValue(\"amount\"));"));
        graph.put("nodes", nodes);
        // "true"/"false" labels pick the branch. i1 true goes to i2, whose true branch is s1; i1
        // false runs s2 then s3. After e1, i3 true runs s4, else-if ei true runs s5, and the final
        // else runs s6.
        graph.put("edges", labelledEdges(ends.get("BEGIN") + ">i1", "i1>i2:true", "i2>s1:true", "s1>e2", "i2>e2:false", "e2>e1",
                "i1>s2:false", "s2>s3", "s3>e1", "e1>i3", "i3>s4:true", "s4>e3", "i3>ei:false", "ei>s5:true", "s5>e3", "ei>el:false",
                "el>s6", "s6>e3", "e3>" + ends.get("END")));
        result = writeBack(PRICE_KEY, graph);
        assertTrue(result.getBooleanValue("success"), result.getString("errorMessage"));
        String body = StaticJavaParser.parse(projectDir.resolve("src/main/java/com/example/shop/service/impl/PriceServiceImpl.java"))
                .getClassByName("PriceServiceImpl").get().getMethodsByName("quote").get(0).getBody().get().toString();
        // Both sides go through JavaParser's printer, so the comparison ignores formatting.
        assertEquals(StaticJavaParser.parseBlock("{ if (content.getValue(\"a\") != null) { if (content.getValue(\"b\") != null) {"
                + " content.setValue(\"s1\", 1); } } else { content.setValue(\"s2\", 1); content.setValue(\"s3\", 1); }"
                + " if (content.getValue(\"c\") != null) { content.setValue(\"s4\", 1); } else if (content.getValue(\"d\") != null) {"
                + " content.setValue(\"s5\", 1); } else { content.setValue(\"s6\", content.getValue(\"amount\")); } }").toString(), body);
    }

    @Test
    void nonParadigmWriteBackWithRewiredEdgesIsRefused() throws Exception {
        JSONObject graph = graphModel(PRICE_KEY);
        graph.put("paradigmLevel", "NON_PARADIGM");
        // 边数不变，两条边互换终点
        JSONArray edges = graph.getJSONArray("edges");
        Object target = edges.getJSONObject(0).get("targetId");
        edges.getJSONObject(0).put("targetId", edges.getJSONObject(1).get("targetId"));
        edges.getJSONObject(1).put("targetId", target);
        JSONObject result = writeBack(PRICE_KEY, graph);
        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("errorMessage").contains("NON_PARADIGM 级别不允许任何编辑操作"), result.getString("errorMessage"));
    }

    @Test
    void batchGenerateTurnsGraphCellsIntoServiceImplAndDao() throws Exception {
        JSONObject graph = call(get(API + "/graphs/by-method-key").param("projectId", str(projectId))
                .param("methodKey", CONTROLLER_KEY)).getJSONObject("data");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Packs the parsed graph JSON as a single zip entry under graphs/.
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("graphs/OrderService_createOrder.json"));
            zos.write(graph.getString("graphJson").getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        MockHttpServletResponse response = mockMvc.perform(multipart(API + "/write-back/batch-generate")
                .file(new MockMultipartFile("file", "graphs.zip", "application/zip", bos.toByteArray()))
                .param("projectId", str(projectId))).andReturn().getResponse();
        assertEquals("application/zip", response.getContentType());
        Map<String, String> files = new HashMap<>();
        // Reads every entry of the returned zip into a name-to-text map.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                files.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        String base = "src/main/java/com/lorrorix/generated/";
        // Sorted names: exactly a DAO, a service interface and its implementation under the
        // generated package.
        assertEquals(List.of(base + "dao/OrderDao.java", base + "service/OrderService.java",
                base + "service/impl/OrderServiceImpl.java"), files.keySet().stream().sorted().toList());
        String impl = files.get(base + "service/impl/OrderServiceImpl.java");
        assertTrue(impl.contains("public class OrderServiceImpl implements OrderService"), impl);
        assertTrue(impl.contains("conf.setParamsKey(\"userId\");"), impl);
        assertTrue(impl.contains("conf.setJsCode(\"return 1;\");\n        conf.setValueTo(\"amount\");"), impl);
        assertTrue(impl.contains("try {\n            orderDao.process3(content);\n        } catch (Exception e) {"), impl);
        assertTrue(impl.contains("}\n        return orderDao.queryOrders(content);\n    }"), impl);
        assertTrue(files.get(base + "dao/OrderDao.java").contains("conf.setTable(\"t_order\");"));
    }

    @Test
    void batchGenerateWithoutAFileIsRefused() throws Exception {
        // No file part is sent at all; the answer is a 400 with a message instead of an exception.
        MockHttpServletResponse response = mockMvc.perform(multipart(API + "/write-back/batch-generate")
                .param("projectId", str(projectId))).andReturn().getResponse();
        assertEquals(400, response.getStatus());
        assertEquals("上传文件不能为空", JSON.parseObject(response.getContentAsString(StandardCharsets.UTF_8)).getString("msg"));
    }

    // ==================== 辅助 ====================

    /** 嵌套列表配置 check 写成按 setter 参数类型解析的 JSON */
    private static final String CHECK_LIST_SETTER = "conf.setCheck(com.alibaba.fastjson.JSON.parseObject(\"[{\\\"resultMsg\\\":\\\"缺少订单号\\\"}]\", "
            + "new com.alibaba.fastjson.TypeReference<java.util.List<com.lorrorix.common.domain.flow.CheckItem>>()";

    private static JSONObject paramCheckNode(JSONObject graph) {
        // Returns the first node whose processNodeMeta names paramCheck and throws if there is
        // none.
        return graph.getJSONArray("nodes").stream().map(n -> (JSONObject) n).filter(n -> n.getJSONObject("processNodeMeta") != null
                && "paramCheck".equals(n.getJSONObject("processNodeMeta").getString("componentType"))).findFirst().orElseThrow();
    }

    /** 连线 "起点>终点" 或 "起点>终点:标签" */
    private static JSONArray labelledEdges(String... specs) {
        JSONArray edges = new JSONArray();
        for (String spec : specs) {
            // Splits on '>' and ':'; "i1>i2:true" gives [i1, i2, true], and "s1>e2" leaves the
            // label null. Ids may contain neither sign.
            String[] parts = spec.split("[>:]");
            JSONObject edge = new JSONObject();
            edge.put("sourceId", parts[0]);
            edge.put("targetId", parts[1]);
            edge.put("label", parts.length > 2 ? parts[2] : null);
            edges.add(edge);
        }
        return edges;
    }

    private static JSONObject flowNode(String id, String nodeType, String field, String value) {
        JSONObject node = node(id, nodeType);
        // A null field adds nothing, as for IF_END and ELSE nodes.
        if (field != null) {
            node.put(field, value);
        }
        return node;
    }

    /** 两步 javaCodeInterpreter，节点与连线都倒序列出：x + y → sum，sum * 10 → total */
    private static String sumGraph() {
        // Nodes are listed END first and linked b→s→t→e by edges(); x and y feed sum, and sum
        // feeds total.
        List<JSONObject> nodes = List.of(node("e", "END"), javaStep("t", "return sum * 10;", "sum", "total"),
                javaStep("s", "return x + y;", "x,y", "sum"), node("b", "BEGIN"));
        return graph(nodes, "b", "s", "t", "e");
    }

    private static String graph(List<JSONObject> nodes, String... path) {
        JSONObject graph = new JSONObject();
        graph.put("nodes", nodes);
        graph.put("edges", edges(List.of(path)));
        return graph.toJSONString();
    }

    /**
     * Adds edges last pair first; [b, s, t, e] gives t→e, s→t, b→s, and a path of one id gives no
     * edge.
     */
    private static JSONArray edges(List<String> path) {
        JSONArray edges = new JSONArray();
        for (int i = path.size() - 1; i > 0; i--) {
            edges.add(JSON.parseObject("{\"sourceId\":\"" + path.get(i - 1) + "\",\"targetId\":\"" + path.get(i) + "\"}"));
        }
        return edges;
    }

    private static JSONObject node(String id, String nodeType) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("nodeType", nodeType);
        return node;
    }

    /** 未登记的组件翻译为 JS_PROCESS 节点，步骤名在 processNodeMeta.componentType */
    private static JSONObject javaStep(String id, String javaCode, String inputKeys, String outputKeys) {
        JSONObject conf = new JSONObject();
        conf.put("javaCode", javaCode);
        conf.put("inputKeys", inputKeys);
        conf.put("outputKeys", outputKeys);
        JSONObject meta = new JSONObject();
        meta.put("componentType", "javaCodeInterpreter");
        meta.put("stepConfJson", conf.toJSONString());
        JSONObject node = node(id, "JS_PROCESS");
        node.put("processNodeMeta", meta);
        return node;
    }

    /**
     * The base graph id is looked up from the currently parsed graph for the method.
     */
    private JSONObject createVersion(String methodKey, String editedGraphJson) throws Exception {
        JSONObject command = new JSONObject();
        command.put("projectId", projectId);
        command.put("methodKey", methodKey);
        command.put("baseGraphId", call(get(API + "/graphs/by-method-key").param("projectId", str(projectId))
                .param("methodKey", methodKey)).getJSONObject("data").getString("graphId"));
        command.put("editedGraphJson", editedGraphJson);
        return call(post(API + "/edit-versions/create").contentType(MediaType.APPLICATION_JSON)
                .content(command.toJSONString())).getJSONObject("data");
    }

    /**
     * Every update also sets versionDesc to "v2".
     */
    private void update(long id, String editedGraphJson) throws Exception {
        JSONObject command = new JSONObject();
        command.put("id", id);
        command.put("editedGraphJson", editedGraphJson);
        command.put("versionDesc", "v2");
        call(post(API + "/edit-versions/update").contentType(MediaType.APPLICATION_JSON).content(command.toJSONString()));
    }

    /**
     * action is one of publish, disable or enable and becomes the last path segment.
     */
    private void command(String action, long id) throws Exception {
        call(post(API + "/edit-versions/" + action).contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + "}"));
    }

    /**
     * Always asks about CONTROLLER_KEY, whatever the version under test.
     */
    private JSONObject binding(String action) throws Exception {
        return call(get(API + "/runtime-binding/" + action).param("projectId", str(projectId))
                .param("methodKey", CONTROLLER_KEY)).getJSONObject("data");
    }

    /**
     * graphModelJson arrives as a string inside data, so it is parsed a second time.
     */
    private JSONObject graphModel(String methodKey) throws Exception {
        return JSON.parseObject(call(get(API + "/graphs/by-method-key").param("projectId", str(projectId))
                .param("methodKey", methodKey)).getJSONObject("data").getString("graphModelJson"));
    }

    private JSONObject writeBack(String methodKey, JSONObject editedGraph) throws Exception {
        JSONObject command = new JSONObject();
        command.put("projectId", projectId);
        command.put("methodKey", methodKey);
        command.put("editedGraphJson", editedGraph.toJSONString());
        command.put("userId", 7);
        return call(post(API + "/write-back/execute").contentType(MediaType.APPLICATION_JSON)
                .content(command.toJSONString())).getJSONObject("data");
    }

    /**
     * queryForObject requires exactly one SUCCESS row for the method and throws if there are none
     * or several.
     */
    private String writeBackType(String methodKey) {
        return jdbcTemplate.queryForObject("select write_back_type from lowcode_code_visual_write_back_record"
                + " where project_id = ? and method_key = ? and write_back_status = 'SUCCESS'", String.class, projectId, methodKey);
    }

    /**
     * Exceptions thrown by a controller come out of perform as NestedServletException, which the
     * refusal tests catch.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private static String str(long value) {
        return String.valueOf(value);
    }
}
