/*
 * Runs the executor's modularityJobHandler end to end: a Python script posts a trigger to the
 * executor port with the access token, and the test checks the script's exit code and combined
 * output. Before each test, module "greet" of the project is rewritten with one runMethodProcess
 * step that calls coreTestService.greet. The user in its argument comes from the headers and the
 * age from the params.
 */
package com.lorrorix.xxljob;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 通过 xxl-job 调度中心替身（stubs/xxljob-admin/trigger.py）触发执行器上的 modularityJobHandler，读取任务日志
 */
@SpringBootTest
class ModularityXxljobTest {

  private static final long PROJECT = 9011L;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Value("${xxl.job.executor.port}")
  private int port;

  @Value("${xxl.job.accessToken}")
  private String accessToken;

  @BeforeEach
  void module() {
    // Deleting first keeps repeated runs from stacking duplicate rows for the same project.
    jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
    // The single-quoted text is accepted by fastjson's parse, and toString stores it again with
    // double quotes.
    jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
        PROJECT, "greet", JSON.parse("[{'name':'runMethodProcess','conf':{'bean':'coreTestService','method':'greet',"
            + "'args':[{'name':'${headers.user}','age':'${age}'}]}}]").toString());
  }

  @Test
  void triggerRunsModuleAndLogsResult() throws Exception {
    // With headers user "amy" and params age 7, the placeholders resolve so greet answers "hello
    // amy (7)".
    String[] run = trigger("{\"projectId\":" + PROJECT + ",\"code\":\"greet\",\"params\":{\"age\":7},\"headers\":{\"user\":\"amy\"}}");
    // Exit code 0 means the job succeeded; the full output serves as the failure message.
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("{\"data\":\"hello amy (7)\",\"success\":true}"), run[1]);
  }

  @Test
  void badParamsEndJobWithBizException() throws Exception {
    // "projectId=9011" is not JSON, so the job must end with exit code 1. The second call is valid
    // JSON but has no code.
    String[] notJson = trigger("projectId=" + PROJECT);
    assertEquals("1", notJson[0], notJson[1]);
    assertTrue(notJson[1].contains("BizException: params is not json"), notJson[1]);
    String[] noCode = trigger("{\"projectId\":" + PROJECT + ",\"params\":{}}");
    assertEquals("1", noCode[0], noCode[1]);
    assertTrue(noCode[1].contains("BizException: projectId or code is null"), noCode[1]);
  }

  /** 返回 {退出码, 输出（触发结果与任务日志）} */
  private String[] trigger(String param) throws IOException, InterruptedException {
    // Stderr is merged into stdout, and the output is read to its end before waitFor, so the child
    // cannot stall on a full pipe.
    Process process = new ProcessBuilder("python3", "stubs/xxljob-admin/trigger.py", "http://127.0.0.1:" + port,
        "modularityJobHandler", param, accessToken).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[]{String.valueOf(process.waitFor()), output};
  }
}
