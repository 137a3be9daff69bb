/*
 * Runs stored low-code modules end to end, both over HTTP at /biz/module/{project}/{code} and
 * directly through ModularityManager.executionModule. Each module is a row in lowcode_base_module
 * whose process_conf is a JSON array of steps. Steps read request values through ${name}, request
 * headers through ${headers.x}, and earlier step results through the returnKey they were saved
 * under. Before every test, the rows for one project id are wiped and three modules are stored
 * again, so no test depends on another's leftovers. The failure cases check both the code and the
 * message of the returned ModularityResult.
 */
package com.lorrorix.lowcode.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

@SpringBootTest
class ModularityManagerTest {

    /**
     * Scopes every module row and core_test_item row these tests write, so the cleanup deletes
     * only this test's data.
     */
    private static final long PROJECT = 9001L;

    /** 插入一行，按插入的主键（returnKey + ${saved.pkNum}）修改，再按名称查询 */
    private static final String SAVE_ITEM = "["
            + "{'name':'lorrorixInsertProcess','conf':{'table':'core_test_item','insertConfig':{'pkName':'id'},"
            + "'insertParamsConfig':{'insertParamsArray':[{'params':'project_id','fieldValue':'${headers.project}'},"
            + "{'params':'name','fieldValue':'${name}'},{'params':'amount','fieldValue':'${amount}'}]},'returnKey':'saved'}},"
            + "{'name':'lorrorixUpdateProcess','conf':{'table':'core_test_item','queryConfig':{'conditions':[{'params':'id = ${saved.pkNum}'}]},"
            + "'updateParamsConfig':{'updateParams':{'amount':'${newAmount}'}}}},"
            + "{'name':'lorrorixQueryProcess','conf':{'tableConfig':{'table':'core_test_item','columns':'id,name,amount',"
            + "'conditions':[{'params':'name = ${name} and project_id = ${headers.project}'}]},"
            + "'pageConfig':{'controlled':true,'pageNum':'1','pageSize':'10','totalControlled':true,'totalCountReturnKey':'total'},"
            + "'selectConfig':{'sort':{'id':'desc'},'returnKey':'rows'}}}]";

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private WebApplicationContext webApplicationContext;

    @BeforeEach
    void modules() {
        // Deleting before storing makes the insert below safe to repeat, since each test run would
        // otherwise add a second row per module code.
        jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
        // Clears items left by earlier runs, such as the 'cap' row from the error-path test, so a
        // query by name finds only the row just inserted.
        jdbcTemplate.update("delete from core_test_item where project_id = ?", PROJECT);
        store("saveItem", SAVE_ITEM);
        // An empty table name is expected to come back as conf_error rather than reach the
        // database.
        store("noTable", "[{'name':'lorrorixQueryOneProcess','conf':{'tableConfig':{'table':''}}}]");
        // A table that does not exist passes configuration checks and fails in SQL, which the
        // error test expects as system_error.
        store("badSql", "[{'name':'lorrorixQueryOneProcess','conf':{'tableConfig':{'table':'no_such_table'}}}]");
    }

    private void store(String code, String processConf) {
        // JSON.parse followed by toString turns the single-quoted literals into standard JSON text
        // before it is stored.
        jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
                PROJECT, code, JSON.parse(processConf).toString());
    }

    @Test
    void storedModuleInsertsUpdatesAndQueriesOverHttp() throws Exception {
        // Built on the whole web context, so requests go through the real controller and its JSON
        // response format.
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
        // Each triple is name, amount, newAmount; for {"pen","1","2"} the row is inserted with
        // amount 1, updated to 2, then read back.
        for (String[] input : new String[][]{{"pen", "1", "2"}, {"ink", "5", "8"}}) {
            String body = "{\"name\":\"" + input[0] + "\",\"amount\":" + input[1] + ",\"newAmount\":" + input[2] + "}";
            // The project header feeds ${headers.project}, so the inserted project_id and the
            // query filter both become 9001.
            String answer = mockMvc.perform(post("/biz/module/" + PROJECT + "/saveItem").header("project", PROJECT)
                    .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString();
            JSONObject result = JSON.parseObject(answer);
            assertTrue(result.getBooleanValue("success"), answer);
            // data is the query step's row list; filtering on the name just sent keeps it at one
            // row even on the second pass with 'ink'.
            JSONArray rows = result.getJSONArray("data");
            assertEquals(1, rows.size());
            assertEquals(input[0], rows.getJSONObject(0).getString("name"));
            // Seeing newAmount rather than amount proves the update step found the row through
            // ${saved.pkNum} from the insert step.
            assertEquals(Integer.valueOf(input[2]), rows.getJSONObject(0).getInteger("amount"));
        }
    }

    @Test
    void runMethodPassesDtoAndInputStreamArguments(@TempDir Path dir) throws Exception {
        // The file's path, not its content, goes into the parameters; the expected answer shows
        // the text read from it.
        Path file = dir.resolve("note.txt");
        Files.write(file, "from file".getBytes(StandardCharsets.UTF_8));
        // The nested person object is expected to be bound to a method argument, and name and age
        // appear in the answer.
        JSONObject params = JSON.parseObject("{'person':{'name':'amy','age':7}}");
        params.put("path", file.toString());
        // coreTestGreet is not one of the rows stored in modules(); headers are passed as null.
        ModularityResult result = modularityManager.executionModule(PROJECT, "coreTestGreet", params, null);
        assertTrue(result.isSuccess(), result.getMsg());
        assertEquals("hello amy (7): from file", result.getData());
    }

    @Test
    void errorPathsAnswerFailureAndEngineGoesOn() {
        // An unknown module code fails with param_is_error and names the missing code.
        assertFailure("param_is_error", "模块不存在：nope", modularityManager.executionModule(PROJECT, "nope", new JSONObject(), null));
        // Parameters may be null here; the empty table name alone decides the failure.
        assertFailure("conf_error", "配置项[table]不能为空", modularityManager.executionModule(PROJECT, "noTable", null, null));
        // The failure message is the reason taken from the parameters, under code biz_error.
        assertFailure("biz_error", "refused", modularityManager.executionModule(PROJECT, "coreTestFail", JSON.parseObject("{'reason':'refused'}"), null));
        ModularityResult sqlError = modularityManager.executionModule(PROJECT, "badSql", null, null);
        // The database message is not fixed, so the message is compared with itself and only the
        // code is really checked.
        assertFailure("system_error", sqlError.getMsg(), sqlError);
        assertTrue(sqlError.getMsg().contains("no_such_table"));
        // Headers are passed as a JSONObject here instead of HTTP headers; they supply
        // ${headers.project} the same way.
        JSONObject headers = JSON.parseObject("{'project':" + PROJECT + "}");
        ModularityResult ok = modularityManager.executionModule(PROJECT, "saveItem", JSON.parseObject("{'name':'cap','amount':1,'newAmount':3}"), headers);
        // Runs after four failures to show that a failed module leaves the manager able to run the
        // next one.
        assertTrue(ok.isSuccess(), ok.getMsg());
    }

    /**
     * Checks success, code and message together, so a failure with the right code but a different
     * message still fails the test.
     */
    private static void assertFailure(String code, String msg, ModularityResult result) {
        assertFalse(result.isSuccess());
        assertEquals(code, result.getCode());
        assertEquals(msg, result.getMsg());
    }
}
