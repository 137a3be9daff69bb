/*
 * Integration tests that run the parse API through MockMvc against the full Spring context,
 * checking results in the JSON responses and directly in the database tables via JdbcTemplate.
 * With the per-class lifecycle, the @BeforeAll method parses the vis-sample classpath directory
 * once and keeps projectId, taskId and graphId for the browsing tests. Other tests build project
 * ids by adding small offsets to projectId. createTask posts a task and polls it until it leaves
 * the in-progress states, syncUpload sends a zip of the sample to the synchronous endpoint, and
 * call parses every response body as JSON. Module tests insert module rows with SQL and run them
 * through /biz/module.
 */
package com.lorrorix.visualization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.manager.SymbolResolveManager;
import com.lorrorix.visualization.parser.SourceIndexContext;
import com.lorrorix.visualization.validator.GraphJsonValidator;
import com.lorrorix.visualization.validator.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.lorrorix.visualization.util.IdUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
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
 * 代码可视化的作业：解析样例工程（vis-sample：Controller、调用组件的 Service、DAO）并浏览结果，
 * 以及在模块中运行 javaCodeInterpreter。
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodeVisualizationJobsTest {

    private static final String API = "/biz/parse";
    /**
     * The key is the full class name, then '#', the method name and the comma-separated parameter
     * type names with no spaces, the same form the tests read from method_key.
     */
    private static final String CONTROLLER_KEY = "com.example.shop.controller.OrderController#create(java.lang.Long,java.lang.Integer)";

    @Autowired
    private WebApplicationContext webApplicationContext;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private MockMvc mockMvc;
    /**
     * getFile only works while the vis-sample resource is a real directory on the filesystem;
     * zipSample and the tar test both walk it.
     */
    private File sampleDir;
    /** 由目录解析一次的工程，供浏览类测试共用 */
    private long projectId;
    /**
     * The finished directory-parse task, read again by the warnings, graph and paradigm tests.
     */
    private long taskId;
    /**
     * Id of the first entry graph of the setup project; the graph, package-tree and paradigm tests
     * compare against it.
     */
    private String graphId;

    /**
     * This setup method can be non-static only because the class uses the PER_CLASS lifecycle; it
     * runs once before all tests.
     */
    @BeforeAll
    void parseSampleFromDirectory() throws Exception {
        mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
        sampleDir = new ClassPathResource("vis-sample").getFile();
        // A millisecond timestamp as project id keeps this run's rows apart from rows left by
        // earlier runs in the same database.
        projectId = System.currentTimeMillis();
        // createTask returns only after the task leaves the in-progress states, so the entry-graph
        // query that follows sees the finished graph.
        taskId = createTask(projectId, sampleDir.getAbsolutePath(), null);
        // Takes the first entry graph; setup fails with an exception if the project has no entry
        // graphs.
        graphId = call(get(API + "/graphs/entry").param("projectId", str(projectId))).getJSONArray("data")
                .getJSONObject(0).getString("graphId");
    }

    @Test
    void parseFromDirectoryTranslatesTheServiceBehindTheEndpoint() throws Exception {
        JSONObject task = call(get(API + "/parse-task/" + taskId)).getJSONObject("data");
        assertEquals("SUCCESS", task.getString("taskStatus"));
        assertEquals(5, task.getIntValue("totalMethodCount"));
        // Out of the five indexed methods, only one becomes a translated method.
        assertEquals(1, task.getIntValue("translatedMethodCount"));
        // DAO/Mapper 接口方法不生成图和模块，只有 Service 方法成为模块
        assertEquals("DEGRADED", jdbcTemplate.queryForObject("select parse_status from lowcode_code_visual_method_index"
                + " where project_id = ? and class_name = 'OrderMapper'", String.class, projectId));
        // Comparing the whole list also proves that exactly one module row exists for the project.
        assertEquals(List.of("order_create"), jdbcTemplate.queryForList(
                "select module_code from lowcode_base_module where project_id = ?", String.class, projectId));
    }

    @Test
    void parseFromZipOnTheServer() throws Exception {
        // The temp file gets the .zip suffix, but the server learns the format from archiveType,
        // not from the name.
        Path zip = Files.createTempFile("vis-sample", ".zip");
        Files.write(zip, zipSample());
        long otherProject = projectId + 1;
        long zipTask = createTask(otherProject, zip.toString(), "zip");
        JSONObject task = call(get(API + "/parse-task/" + zipTask)).getJSONObject("data");
        assertEquals("SUCCESS", task.getString("taskStatus"));
        assertEquals(1, task.getIntValue("translatedMethodCount"));
        // For an archive, source_root_path holds the extraction directory rather than the zip
        // path, which lets the test check the cleanup.
        String extractDir = jdbcTemplate.queryForObject("select source_root_path from lowcode_code_visual_parse_task where id = ?",
                String.class, zipTask);
        assertTrue(extractDir.contains("vis-extract-"), extractDir);
        assertFalse(new File(extractDir).exists(), "解压目录已清理");
    }

    @Test
    void methodKeyOfANestedParameterTypeIsTheReflectionSignature() throws Exception {
        Path root = Files.createTempDirectory("vis-nested");
        Path source = root.resolve("src/main/java/com/example/nested/PriceService.java");
        Files.createDirectories(source.getParent());
        // The parameters spell the same two nested types in four ways: simple, qualified, generic
        // and via an imported nested name.
        Files.writeString(source, "package com.example.nested;\nimport java.util.Map;\nimport java.util.Map.Entry;\n"
                + "public class PriceService {\n    public static class Item {}\n"
                + "    public Object quote(Item a, PriceService.Item b, Map.Entry<String, Long> c, Entry<String, Long> d) {\n"
                + "        return null;\n    }\n}\n");
        // The generic arguments of Map.Entry must not appear in the key, and the single-element
        // list also shows quote is the only method indexed for this project.
        long project = projectId + 7;
        createTask(project, root.toString(), null);
        // 与反射侧 MethodSignatureUtil.buildSignature 一致：Class.getName()，嵌套类用 $
        assertEquals(List.of("com.example.nested.PriceService#quote(com.example.nested.PriceService$Item,"
                + "com.example.nested.PriceService$Item,java.util.Map$Entry,java.util.Map$Entry)"), jdbcTemplate.queryForList(
                "select method_key from lowcode_code_visual_method_index where project_id = ?", String.class, project));
    }

    @Test
    void aPrivateSameClassHelperIsNoFailure() throws Exception {
        Path root = Files.createTempDirectory("vis-helper");
        Path source = root.resolve("src/main/java/com/example/shelf/BookService.java");
        Files.createDirectories(source.getParent());
        // lend and shelve both call the private normalize helper of the same class; no other class
        // is involved.
        Files.writeString(source, "package com.example.shelf;\nimport org.springframework.stereotype.Service;\n@Service\n"
                + "public class BookService {\n"
                + "    public String lend(String title, int days) { String label = normalize(title); return label + \":\" + days; }\n"
                + "    public String shelve(String title) { return normalize(title) + \"@A1\"; }\n"
                + "    private String normalize(String title) { return title.trim().toUpperCase(); }\n}\n");
        long project = projectId + 8;
        // 调用方透传同类方法时只标记 PARSING，等待后不算失败
        JSONObject task = call(get(API + "/parse-task/" + createTask(project, root.toString(), null))).getJSONObject("data");
        assertEquals("SUCCESS", task.getString("taskStatus"));
        // The sum must be 3, so each of lend, shelve and normalize ends up translated or reused,
        // whichever applies.
        assertEquals(3, task.getIntValue("translatedMethodCount") + task.getIntValue("reusedMethodCount"));
        assertEquals(List.of(), jdbcTemplate.queryForList("select method_key from lowcode_code_visual_method_index"
                + " where project_id = ? and parse_status = 'FAILED'", String.class, project));
    }

    @Test
    void aServiceImplementationIsNoDataAccessTerminal() {
        // A freshly constructed, empty index context, so only the simple and full class names
        // differ between the two calls.
        SourceIndexContext ctx = new SourceIndexContext();
        assertFalse(new SymbolResolveManager().isDataAccessTerminal("OrderServiceImpl",
                "com.example.shop.service.impl.OrderServiceImpl", ctx));
        assertTrue(new SymbolResolveManager().isDataAccessTerminal("OrderMapper", "com.example.shop.dao.OrderMapper", ctx));
    }

    @Test
    void aBlankGraphJsonIsAParseFailure() {
        // An empty string must fail at the parsing stage ("JSON 解析失败", JSON parse failure), not
        // with a later structural error.
        ValidationResult blank = new GraphJsonValidator().validate("");
        assertFalse(blank.isPassed());
        assertTrue(blank.getErrors().get(0).startsWith("JSON 解析失败"), blank.getErrors().toString());
    }

    @Test
    void syncParseOfAnUploadReplacesTheEarlierParse() throws Exception {
        long syncProject = projectId + 2;
        long firstTask = 0;
        // Two identical uploads into one project; the ternary keeps the first iteration's taskId
        // when i is 1.
        for (int i = 0; i < 2; i++) {
            JSONObject data = syncUpload(syncProject, "vis-sample.zip").getJSONObject("data");
            firstTask = i == 0 ? data.getLongValue("taskId") : firstTask;
            assertEquals("SUCCESS", data.getString("taskStatus"));
            // Each sync parse reports one graph in its statistics.
            assertEquals(1, data.getJSONObject("statistics").getIntValue("totalGraphs"));
        }
        // 重新解析删除旧的模块，不重复生成；入口只列出一次
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from lowcode_base_module where project_id = ?",
                Integer.class, syncProject));
        assertEquals(1, call(get(API + "/graphs/entry").param("projectId", str(syncProject))).getJSONArray("data").size());
        // 被替换的方法索引与图不再列出
        assertEquals(1, call(get(API + "/package-tree/class-graphs").param("projectId", str(syncProject))
                .param("fullClassName", "com.example.shop.controller.OrderController")).getJSONArray("data").size());
        // After the second parse, the first task's subflow links list as empty because its graphs
        // were replaced.
        assertEquals(0, call(get(API + "/graphs/subflow-links").param("projectId", str(syncProject))
                .param("taskId", str(firstTask))).getJSONArray("data").size());
        // 不支持的文件在清理之前被拒绝，之前的解析保留
        assertThrows(NestedServletException.class, () -> syncUpload(syncProject, "vis-sample.rar"));
        assertEquals(1, call(get(API + "/graphs/entry").param("projectId", str(syncProject))).getJSONArray("data").size());
    }

    @Test
    void syncParseIsRefusedWhileATaskOfTheProjectIsRunning() throws Exception {
        long busyProject = projectId + 3;
        // Inserts a task row by hand with status PARSING and valid 0; the task id equals the
        // project id to keep it simple.
        jdbcTemplate.update("insert into lowcode_code_visual_parse_task (id, project_id, task_no, task_status, valid)"
                + " values (?, ?, 'VIS-RUNNING', 'PARSING', 0)", busyProject, busyProject);
        NestedServletException e = assertThrows(NestedServletException.class,
                () -> syncUpload(busyProject, "vis-sample.zip"));
        // The controller's IllegalStateException is the cause that NestedServletException wraps.
        assertInstanceOf(IllegalStateException.class, e.getCause());
        // 已删除的任务不再拦截
        jdbcTemplate.update("update lowcode_code_visual_parse_task set valid = 1 where id = ?", busyProject);
        // Once valid is 1 the row no longer counts as a running task, and the same upload
        // succeeds.
        assertEquals("SUCCESS", syncUpload(busyProject, "vis-sample.zip").getJSONObject("data").getString("taskStatus"));
    }

    @Test
    void tarGzWithLongNamesAndAPackageNamedBuild() throws Exception {
        // GNU tar 对超过 100 个字符的路径写长文件名记录；包名 build 与构建输出目录同名
        String root = "shop-project-in-a-folder-whose-name-is-long-enough-to-pass-the-tar-name-field/";
        // Written as gzip-compressed tar; the test passes archiveType "tar.gz" explicitly.
        Path tar = Files.createTempFile("vis-sample", ".tar.gz");
        try (TarArchiveOutputStream tos = new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(tar)));
             Stream<Path> files = Files.walk(sampleDir.toPath())) {
            // Without the GNU long-file mode, entry names over 100 characters make the tar stream
            // throw instead of writing them.
            tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            // The cast turns the stream's iterator method into an Iterable so a for-each loop can
            // use it while still throwing checked exceptions.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                tarEntry(tos, root + sampleDir.toPath().relativize(file), Files.readAllBytes(file));
            }
            // An extra source file whose package path contains a directory named build.
            tarEntry(tos, root + "src/main/java/com/example/build/Builder.java",
                    "package com.example.build;\n\npublic class Builder {\n    public String name() {\n        return \"b\";\n    }\n}\n".getBytes());
        }
        // projectId + 7 is also the project of the nested-signature test.
        JSONObject task = call(get(API + "/parse-task/" + createTask(projectId + 7, tar.toString(), "tar.gz"))).getJSONObject("data");
        assertEquals("SUCCESS", task.getString("taskStatus"));
        assertEquals(7, task.getIntValue("totalFileCount"));
    }

    @Test
    void idsStayUniqueWhenAMillisecondRunsOutOfSequenceNumbers() {
        Set<Long> ids = new HashSet<>();
        // 100000 ids in a tight loop are enough to use up a millisecond's sequence numbers several
        // times over.
        for (int i = 0; i < 100000; i++) {
            ids.add(IdUtil.nextId());
        }
        // A set size equal to the count means no id repeated.
        assertEquals(100000, ids.size());
    }

    @Test
    void taskWarningsNameTheFileThatDoesNotParse() throws Exception {
        JSONArray warnings = call(get(API + "/parse-task/" + taskId + "/warnings").param("projectId", str(projectId)))
                .getJSONArray("data");
        // Exactly one warning for the setup task: the sample file Broken.java that fails to parse.
        assertEquals(1, warnings.size());
        assertEquals("PARSE_FAILED", warnings.getJSONObject(0).getString("warningType"));
        assertTrue(warnings.getJSONObject(0).getString("filePath").endsWith("Broken.java"));
    }

    @Test
    void graphsOfTheProjectAndTask() throws Exception {
        JSONObject graph = call(get(API + "/graphs/" + graphId).param("projectId", str(projectId))).getJSONObject("data");
        assertEquals(CONTROLLER_KEY, graph.getString("methodKey"));
        assertEquals("order_create", graph.getString("graphName"));
        // 布局后的单元格：链式调用 componentService.get("paramCheck").execute(..) 也是一个节点
        List<String> codes = JSON.parseObject(graph.getString("graphJson")).getJSONArray("cells").stream()
                .map(c -> (JSONObject) c).filter(c -> !"edge".equals(c.getString("shape")))
                .map(c -> c.getJSONObject("attrs").getJSONObject("text").getJSONObject("textWrap").getString("code"))
                .collect(Collectors.toList());
        // Closing nodes such as "ifProcess end" follow their blocks, so the list checks both the
        // node set and the nesting order.
        assertEquals(List.of("begin", "paramCheck", "ifProcess", "ifCondition", "jsProcess", "ifProcess end", "loopProcess",
                "jsProcess", "loopProcess end", "tryCatchProcess", "tryCatchProcess end", "lorrorixInsertProcess",
                "tryCatchProcess", "jsProcess", "returnProcess", "end"), codes);

        JSONObject byKey = call(get(API + "/graphs/by-method-key").param("projectId", str(projectId))
                .param("methodKey", CONTROLLER_KEY)).getJSONObject("data");
        assertEquals(graphId, byKey.getString("graphId"));
        // One subflow link for the setup task, matching its one translated method.
        JSONArray links = call(get(API + "/graphs/subflow-links").param("projectId", str(projectId))
                .param("taskId", str(taskId))).getJSONArray("data");
        assertEquals(1, links.size());
        // The task page uses zero-based page 0 with size 10; total counts graphs, here 1.
        JSONObject byTask = call(get(API + "/graphs/page-by-task").param("projectId", str(projectId))
                .param("taskId", str(taskId)).param("page", "0").param("pageSize", "10")).getJSONObject("data");
        assertEquals(1, byTask.getIntValue("total"));
        // With no paging parameters, the first record is still the setup graph.
        JSONObject byProject = call(get(API + "/graphs/page-by-project").param("projectId", str(projectId)))
                .getJSONObject("data");
        assertEquals(graphId, byProject.getJSONArray("records").getJSONObject(0).getString("graphId"));
    }

    @Test
    void packageTreeLeadsToTheControllerAndItsGraph() throws Exception {
        JSONObject tree = call(get(API + "/package-tree/current").param("projectId", str(projectId))).getJSONObject("data");
        JSONObject node = tree.getJSONArray("roots").getJSONObject(0);
        // Follows the first child at each level, so the first root must lead down to
        // OrderController; the loop fails with an exception if a level has no children.
        while (!"CLASS".equals(node.getString("packageType"))) {
            node = node.getJSONArray("children").getJSONObject(0);
        }
        assertEquals("com.example.shop.controller.OrderController", node.getString("fullPath"));
        // The class node's parentPackageId resolves to its enclosing package node.
        JSONObject parent = call(get(API + "/package-tree/node").param("projectId", str(projectId))
                .param("packageId", node.getString("parentPackageId"))).getJSONObject("data");
        assertEquals("com.example.shop.controller", parent.getString("fullPath"));
        JSONObject classGraph = call(get(API + "/package-tree/class-graphs").param("projectId", str(projectId))
                .param("fullClassName", node.getString("fullPath"))).getJSONArray("data").getJSONObject(0);
        assertEquals(graphId, classGraph.getString("graphId"));
        assertEquals("/order/create", classGraph.getString("entryUrl"));
        // Paging is zero-based here: with 6 entries and page size 4, page 1 is the second page and
        // holds the remaining 2 records.
        JSONObject page = call(get(API + "/package-tree/page").param("projectId", str(projectId))
                .param("page", "1").param("pageSize", "4")).getJSONObject("data");
        assertEquals(6, page.getIntValue("total"));
        assertEquals(2, page.getJSONArray("records").size());
    }

    @Test
    void paradigmConflictAndComponentTypes() throws Exception {
        JSONObject paradigm = call(get(API + "/graphs/" + graphId + "/paradigm").param("projectId", str(projectId)))
                .getJSONObject("data");
        assertEquals("PARADIGM_PARTIAL", paradigm.getString("paradigmLevel"));
        assertEquals("SERVICE", paradigm.getString("codeLayer"));
        // Compared against its own task id as base version, the method shows no conflict; against
        // base version "1" the same method is a breaking change.
        assertEquals("NO_CONFLICT", conflictCheck(projectId, CONTROLLER_KEY, String.valueOf(taskId)));
        assertEquals("BREAKING_CHANGE", conflictCheck(projectId, CONTROLLER_KEY, "1"));
        // 重新解析后，无分支、无组件的入口方法是兼容变更
        long plainProject = projectId + 6;
        String plainDir = new ClassPathResource("vis-plain").getFile().getAbsolutePath();
        // The first parse of vis-plain becomes the base version; the second parse produces the
        // version it is compared against.
        long base = createTask(plainProject, plainDir, null);
        createTask(plainProject, plainDir, null);
        assertEquals("COMPATIBLE_CHANGE", conflictCheck(plainProject,
                "com.example.plain.controller.EchoController#echo(java.lang.String)", String.valueOf(base)));
        // The component codes come back in alphabetical order, and structural codes such as begin,
        // ifProcess and returnProcess from the graph are not among them.
        assertEquals(List.of("jsProcess", "lorrorixInsertProcess", "paramCheck"),
                call(get(API + "/component-types").param("projectId", str(projectId))).getJSONArray("data")
                        .toJavaList(String.class));
    }

    @Test
    void javaCodeInterpreterRunsInAModule() throws Exception {
        long project = projectId + 4;
        // Each module maps the inputs x and y and the output out; see storeModule.
        storeModule(project, "sum", "return x + y;");
        storeModule(project, "forbidden", "return Runtime.getRuntime().availableProcessors();");
        // 70000 trailing spaces push the code past the length limit without changing what it does.
        storeModule(project, "overlong", "return 1;" + " ".repeat(70000));
        JSONObject sum = runModule(project, "sum", "{\"x\":40,\"y\":2}");
        assertTrue(sum.getBooleanValue("success"), sum.toJSONString());
        // 40 + 2 gives out = 42, read from the data map of the response.
        assertEquals(42, sum.getJSONObject("data").getIntValue("out"));
        JSONObject forbidden = runModule(project, "forbidden", "{}");
        assertFalse(forbidden.getBooleanValue("success"));
        assertTrue(forbidden.getString("msg").contains("forbidden operation"), forbidden.getString("msg"));
        JSONObject overlong = runModule(project, "overlong", "{}");
        assertFalse(overlong.getBooleanValue("success"));
        assertTrue(overlong.getString("msg").contains("code length exceeds"), overlong.getString("msg"));
        // 不写黑名单关键字的反射同样被拒绝
        storeModule(project, "reflective", "return x.getClass().getSimpleName();");
        JSONObject reflective = runModule(project, "reflective", "{\"x\":40,\"y\":2}");
        assertFalse(reflective.getBooleanValue("success"));
        assertTrue(reflective.getString("msg").contains("forbidden operation"), reflective.getString("msg"));
        // 超时的死循环脚本被结束，不留下空转的线程（Janino 脚本类名 SC）
        storeModule(project, "endless", "long n = 0; while (n >= 0) { n++; } return n;");
        JSONObject endless = runModule(project, "endless", "{}");
        assertTrue(endless.getString("msg").contains("timed out"), endless.getString("msg"));
        // Waits up to 20 × 100 ms = 2 s for the script thread to die before asserting it is gone.
        for (int i = 0; i < 20 && scriptThreadRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(scriptThreadRunning());
    }

    @Test
    void unreadableArchiveTypeAndUnknownTask() throws Exception {
        NestedServletException e = assertThrows(NestedServletException.class,
                () -> syncUpload(projectId + 5, "vis-sample.rar"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // An unknown task id is not an error: success is true and data is an empty object.
        JSONObject unknown = call(get(API + "/parse-task/42"));
        assertTrue(unknown.getBooleanValue("success"));
        assertTrue(unknown.getJSONObject("data").isEmpty());
    }

    // ==================== 辅助 ====================

    private long createTask(long project, String path, String archiveType) throws Exception {
        // archiveType is null for a plain directory and names the format for an archive path.
        JSONObject command = new JSONObject();
        command.put("projectId", project);
        command.put("projectName", "shop");
        command.put("sourceRootPath", path);
        command.put("archiveType", archiveType);
        long id = call(post(API + "/parse-task/create").contentType(MediaType.APPLICATION_JSON)
                .content(command.toJSONString())).getJSONObject("data").getLongValue("id");
        // Polls up to 300 times at 100 ms, about 30 s; any status outside the four in-progress
        // ones counts as finished, including failure, so callers assert the status themselves.
        for (int i = 0; i < 300; i++) {
            String status = call(get(API + "/parse-task/" + id)).getJSONObject("data").getString("taskStatus");
            if (!List.of("INIT", "INDEXING", "PARSING", "ASSEMBLING").contains(status)) {
                return id;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("parse task " + id + " did not finish");
    }

    private JSONObject syncUpload(long project, String fileName) throws Exception {
        // The part is always sent as application/zip with the sample's zip bytes; only the
        // original file name varies between callers.
        return call(multipart(API + "/parse-task/sync")
                .file(new MockMultipartFile("file", fileName, "application/zip", zipSample()))
                .param("projectId", str(project)).param("userId", "7"));
    }

    private String conflictCheck(long project, String methodKey, String baseParseVersion) throws Exception {
        JSONObject command = new JSONObject();
        command.put("projectId", project);
        command.put("methodKey", methodKey);
        command.put("baseParseVersion", baseParseVersion);
        // The response's data field is a bare string holding the conflict level.
        return call(post(API + "/conflict-check").contentType(MediaType.APPLICATION_JSON).content(command.toJSONString()))
                .getString("data");
    }

    private void storeModule(long project, String code, String javaCode) {
        JSONObject conf = new JSONObject();
        conf.put("javaCode", javaCode);
        conf.put("inputKeys", "x,y");
        conf.put("outputKeys", "out");
        JSONObject step = new JSONObject();
        step.put("name", "javaCodeInterpreter");
        step.put("conf", conf);
        // Writes the module directly, bypassing the API: process_conf is a JSON array with one
        // javaCodeInterpreter step, and valid is 0 as for live rows.
        jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
                project, code, JSON.toJSONString(List.of(step)));
    }

    private static boolean scriptThreadRunning() {
        // Scans a snapshot of every live thread's stack for a frame of class SC, the class name
        // Janino gives the script.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(frames -> Arrays.stream(frames).anyMatch(f -> "SC".equals(f.getClassName())));
    }

    private static void tarEntry(TarArchiveOutputStream tos, String name, byte[] content) throws Exception {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header stores the size, so it must be set before putArchiveEntry and match the
        // bytes written.
        entry.setSize(content.length);
        tos.putArchiveEntry(entry);
        tos.write(content);
        tos.closeArchiveEntry();
    }

    private JSONObject runModule(long project, String code, String body) throws Exception {
        // The body becomes the module's input map; the response carries success, msg and data.
        return call(post("/biz/module/" + project + "/" + code).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // Ignores the HTTP status and parses any body as JSON; an exception from a handler comes
        // back out of perform as NestedServletException.
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private byte[] zipSample() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> files = Files.walk(sampleDir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to sampleDir, so the sample's contents sit at the
                // archive root; Path.toString uses the platform separator in the names.
                zos.putNextEntry(new ZipEntry(sampleDir.toPath().relativize(file).toString()));
                zos.write(Files.readAllBytes(file));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * MockMvc request parameters take strings.
     */
    private static String str(long value) {
        return String.valueOf(value);
    }
}
