/*
 * Drives the parse-and-publish workflow over HTTP through MockMvc, then calls MinioManager
 * directly and expects the answer of the published graph. It copies the real MinioManager.java
 * into a temporary source tree and starts a parse task. It polls the task until it leaves the
 * in-progress states, looks up the graph of uploadFile by method key, and creates an edit version
 * whose graph is BEGIN, one javaCodeInterpreter step, END. Order matters: the parsed graph must
 * exist before the version names it as base, and the version must be published before uploadFile
 * is called. Each HTTP reply is parsed as JSON and read through its data field.
 */
package com.lorrorix.visualization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.LorrorixApplication;
import com.lorrorix.lowcode.manager.MinioManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 开启方法拦截（需要 lorrorix.visualization.intercept.* 配置，所以是单独的上下文）：由目录解析 MinioManager 的源码，
 * 为 uploadFile 发布修改版本后，调用该方法得到的是版本步骤的计算结果，不再访问对象存储。
 */
@SpringBootTest(classes = {LorrorixApplication.class, MethodReplaceInterceptorTest.WithoutXxlJobExecutor.class}, properties = {
        "lorrorix.visualization.intercept.enabled=true",
        "lorrorix.visualization.intercept.project-id=" + MethodReplaceInterceptorTest.PROJECT_ID,
        "spring.main.allow-bean-definition-overriding=true"})
class MethodReplaceInterceptorTest {

    // Bound to the interceptor through the intercept.project-id property above, and reused for the
    // parse task, the graph lookup and the edit version, so all of them must agree on this value.
    static final long PROJECT_ID = 12_000_000_012L;
    private static final String API = "/biz/parse";
    // Key of the seven-argument uploadFile: qualified class, '#', method name, then the qualified
    // parameter types in declaration order. The lookup by method key must use the exact form the
    // parser produced.
    private static final String UPLOAD_KEY = "com.lorrorix.lowcode.manager.MinioManager#uploadFile(java.lang.String,"
            + "java.io.InputStream,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean,java.lang.String)";

    @Autowired
    private WebApplicationContext webApplicationContext;

    @Autowired
    private MinioManager minioManager;

    private MockMvc mockMvc;

    /**
     * 本上下文不启动 xxl-job 执行器（覆盖同名 Bean）：执行器把 @XxlJob 处理器登记在静态表中，
     * 与同一 JVM 里共享上下文的执行器同名冲突。不加注解，免得被组件扫描带进其他上下文。
     */
    static class WithoutXxlJobExecutor {

        /**
         * The method name fixes the bean name; replacing an existing definition only works because
         * the test properties allow bean definition overriding.
         */
        @Bean
        Object xxlJobExecutor() {
            return new Object();
        }
    }

    @Test
    void callOfTheInterceptedMethodAnswersThePublishedVersion(@TempDir Path root) throws Exception {
        // Built here, not injected; it dispatches requests straight to the context's controllers
        // without starting a server.
        mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
        JSONObject parse = new JSONObject();
        parse.put("projectId", PROJECT_ID);
        // 只解析 MinioManager：复制到临时工程的 src/main/java 下
        Path managerDir = Files.createDirectories(root.resolve("src/main/java/com/lorrorix/lowcode/manager"));
        // The relative source path resolves against the JVM working directory, so the test must
        // run from the module root.
        Files.copy(Paths.get("src/main/java/com/lorrorix/lowcode/manager/MinioManager.java"), managerDir.resolve("MinioManager.java"));
        parse.put("sourceRootPath", root.toString());
        // The new task's id is read from data.id; fastjson's getLongValue yields 0 when the key is
        // absent.
        long taskId = call(post(API + "/parse-task/create").contentType(MediaType.APPLICATION_JSON)
                .content(parse.toJSONString())).getJSONObject("data").getLongValue("id");
        // At most 300 polls, 100 ms apart, so roughly 30 seconds. The loop stops on the first
        // status outside the four in-progress ones, and after the last poll it ends whatever the
        // status; the lookup below then runs regardless.
        for (int i = 0; i < 300 && List.of("INIT", "INDEXING", "PARSING", "ASSEMBLING")
                .contains(call(get(API + "/parse-task/" + taskId)).getJSONObject("data").getString("taskStatus")); i++) {
            Thread.sleep(100);
        }
        String graphId = call(get(API + "/graphs/by-method-key").param("projectId", String.valueOf(PROJECT_ID))
                .param("methodKey", UPLOAD_KEY)).getJSONObject("data").getString("graphId");

        JSONObject conf = new JSONObject();
        // Joins three uploadFile arguments with '/'. The call below passes "a.txt", "lorrorix" and
        // "docs", and the expected "lorrorix/docs/a.txt" shows they land in fileName, bucketName
        // and folder.
        conf.put("javaCode", "return bucketName + \"/\" + folder + \"/\" + fileName;");
        // inputKeys name the method arguments the step reads; outputKeys name the single value it
        // yields, which the test later reads as url from the returned JSONObject.
        conf.put("inputKeys", "bucketName,folder,fileName");
        conf.put("outputKeys", "url");
        // stepConfJson is a string inside the graph, so the conf is serialized twice: toJSONString
        // gives the object text, and JSON.toJSONString of that text quotes and escapes it. The two
        // edges chain b to s to e.
        String graph = "{\"nodes\":[{\"id\":\"b\",\"nodeType\":\"BEGIN\"},{\"id\":\"s\",\"nodeType\":\"JS_PROCESS\","
                + "\"processNodeMeta\":{\"componentType\":\"javaCodeInterpreter\",\"stepConfJson\":" + JSON.toJSONString(conf.toJSONString())
                + "}},{\"id\":\"e\",\"nodeType\":\"END\"}],\"edges\":[{\"sourceId\":\"b\",\"targetId\":\"s\"},{\"sourceId\":\"s\",\"targetId\":\"e\"}]}";
        JSONObject create = new JSONObject();
        create.put("projectId", PROJECT_ID);
        create.put("methodKey", UPLOAD_KEY);
        // Ties the version to the parsed graph of uploadFile found above.
        create.put("baseGraphId", graphId);
        create.put("editedGraphJson", graph);
        long id = call(post(API + "/edit-versions/create").contentType(MediaType.APPLICATION_JSON)
                .content(create.toJSONString())).getJSONObject("data").getLongValue("id");
        // The reply is parsed but not checked; a failed publish shows up only as a wrong url in
        // the assertion.
        call(post(API + "/edit-versions/publish").contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + "}"));

        // The injected bean is the container's instance, so the call passes through whatever the
        // context wraps around it. An empty stream is enough because the step reads only the three
        // named arguments.
        JSONObject answer = minioManager.uploadFile("a.txt", new ByteArrayInputStream(new byte[0]), "lorrorix", "docs",
                false, false, null);
        assertEquals("lorrorix/docs/a.txt", answer.getString("url"));
    }

    // The body is read as UTF-8 and parsed whatever the HTTP status; callers read its data field.
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
