/*
 * Integration tests that drive the workflow only through low-code modules.
 * ModularityManager.executionModule runs codes such as bpmDeploy, bpmStart, bpmComplete,
 * bpmWithdraw, bpmReturnTo or bpmGetJson for project 8001; results are checked with Camunda's
 * services, LorrorixTaskService and JDBC. Before each test, modules are reloaded from
 * camunda/modules.json and flow.json is deployed as camundaTestFlow. As the assertions show, that
 * flow runs alice's initiator task, node_a1 (u1) and node_a2 (u2). It then splits into node_b1
 * (u3) → node_b2 (u4) and node_c1 (u5), which join at node_d1 (u6).
 */
package com.lorrorix.camunda;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.camunda.process.service.LorrorixTaskService;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.tool.crypto.SecureUtil;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 工作流（com.lorrorix.camunda）的作业：通过低代码模块（bpmnModelCreatorProcess、runMethodProcess）部署流程图、执行任务、取回、退回
 */
@SpringBootTest
class CamundaModuleTest {

    /**
     * Project under which modules are stored and executed; setup deletes and reloads its module
     * rows.
     */
    private static final long PROJECT = 8001L;
    private static final String FLOW = "camundaTestFlow";
    private static final String FULL = "camundaTestFull";

    @Autowired
    private ModularityManager modularityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TaskService taskService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private LorrorixTaskService lorrorixTaskService;

    @BeforeEach
    void modules() throws IOException {
        // Created if missing; the flow-chart test reads a row back from it by the id process
        // variable.
        jdbcTemplate.execute("create table if not exists camunda_test_order (id bigserial primary key, amount int, initiator varchar(64))");
        jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
        // Each top-level key of modules.json becomes a module_code, and its value, re-serialized,
        // becomes the process_conf, stored with valid 0.
        JSON.parseObject(read("modules.json")).forEach((code, steps) -> jdbcTemplate.update(
                "insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
                PROJECT, code, JSON.toJSONString(steps)));
        // Deployed before every test, so FLOW can always be started.
        deploy(read("flow.json"), FLOW);
    }

    @Test
    void deploysDesignerJsonAndReadsItBack() throws IOException {
        String json = read("full.json");
        String deploymentId = deploy(json, FULL);
        // Round trip: the JSON read back by deployment id and by key must both equal the deployed
        // designer JSON; comparing parsed objects ignores key order and whitespace.
        assertEquals(JSON.parseObject(json), JSON.parseObject((String) ok("bpmGetJson", "deploymentId", deploymentId)));
        assertEquals(JSON.parseObject(json), JSON.parseObject((String) ok("bpmGetJson", "key", FULL)));
    }

    @Test
    void unknownNodeTypeIsAConfError() {
        // An unknown nodeType ('robot') makes bpmDeploy fail with CONF_ERROR and this message.
        ModularityResult result = module("bpmDeploy", "bpmn", JSON.parseObject("{'id':'s','childNode':{'nodeType':'robot','id':'r'}}"),
                "name", "bad", "key", "camundaTestBad");
        assertFalse(result.isSuccess());
        assertEquals(ResultCode.CONF_ERROR.getCode(), result.getCode());
        assertEquals("升级引擎版本", result.getMsg());
    }

    @Test
    void flowChartServiceTaskRunsItsModuleAndCountersignSplits() throws IOException {
        deploy(read("full.json"), FULL);
        // The countersign assignee list is passed under the variable named md5("u3,u4") +
        // "_collection"; after node_a2, one node_cs task opens per list entry.
        String pid = start(FULL, params("amount", 50, SecureUtil.md5("u3,u4") + "_collection", List.of("u3", "u4")));
        complete(pid, null);
        complete(pid, "node_a1");
        complete(pid, "node_a2");
        assertEquals(List.of("node_cs/u3", "node_cs/u4"), active(pid));
        // The process variable id selects the order row, whose amount must equal the 50 the
        // instance was started with.
        long id = ((Number) runtimeService.getVariable(pid, "id")).longValue();
        assertEquals(50, jdbcTemplate.queryForObject("select amount from camunda_test_order where id = ?", Integer.class, id));
    }

    @Test
    void failingFlowChartModuleLeavesTheTaskOpen() throws IOException {
        // The chart's module reference is swapped for a module that does not exist.
        deploy(read("full.json").replace("camundaFlowChart", "noSuchModule"), "camundaTestNoModule");
        String pid = start("camundaTestNoModule", params("amount", 50, SecureUtil.md5("u3,u4") + "_collection", List.of("u3")));
        complete(pid, null);
        complete(pid, "node_a1");
        // Completing node_a2 runs the missing module: the call fails with a message naming it, and
        // the node_a2 task stays open with u2.
        ModularityResult result = module("bpmComplete", "taskId", task(pid, "node_a2"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMsg().contains("noSuchModule"), result.getMsg());
        assertEquals(List.of("node_a2/u2"), active(pid));
    }

    @Test
    void endEventEndsItsBranchAndARoleListIsOfferedToTheRoles() {
        // Inline chart: an exclusive gateway sends amount > 100 to approver big (boss) and then an
        // endEvent. Amount <= 100 goes straight on to the role approver d1 (roles r1,r2, orSign).
        // Task keys appear as "node_" plus the node id.
        deploy("{'id':'start','config':{'initiator':'initiator'},'childNode':{'nodeType':'exclusive','id':'ex','conditionNodeList':["
                + "{'name':'大额','config':{'condition':'${amount > 100}'},'childNode':{'nodeType':'approver','id':'big','name':'大额审批',"
                + "'config':{'assignee':'boss','groupType':'userId'},'childNode':{'nodeType':'endEvent','id':'stop'}}},"
                + "{'name':'小额','config':{'condition':'${amount <= 100}'}}],'childNode':{'nodeType':'approver','id':'d1','name':'角色审批',"
                + "'config':{'assignee':'r1,r2','groupType':'role','approverType':'orSign'}}}}", "camundaTestEnd");
        String big = start("camundaTestEnd", params("amount", 500));
        complete(big, null);
        complete(big, "node_big");
        // On the large-amount branch the endEvent finishes the whole instance, so none remains.
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceId(big).count());

        String small = start("camundaTestEnd", params("amount", 50));
        complete(small, null);
        // The role task has no assignee (rendered "null") and is offered to role r2 as a candidate
        // group.
        assertEquals(List.of("node_d1/null"), active(small));
        assertEquals(1, taskService.createTaskQuery().processInstanceId(small).taskCandidateGroup("r2").count());
    }

    @Test
    void withdrawAfterAddSignedTaskWhileTheJoinWaits() throws BizException {
        String pid = startInBranches();
        complete(pid, "node_c1");
        // Parent is the open node_b1 task after node_c1 is done; no node_b1 task has been
        // completed yet.
        Task parent = taskService.createTaskQuery().processInstanceId(pid).taskDefinitionKey("node_b1").singleResult();
        // 该节点还没有完成的任务：没有可恢复的后加签
        assertNull(lorrorixTaskService.addSignerBackBeforeMaterial(pid, parent));

        // Simulates an after add-sign: an empty strategy list for node_b1, a history entry on the
        // parent naming the sub-task key, and then the sub-task itself. Withdrawing as u3 cancels
        // exactly that sub-task and leaves only node_b1 with u3.
        runtimeService.setVariable(pid, "LORRORIX_TASK_ADD_SIGNER_STRATEGY:node_b1", "[]");
        taskService.setVariableLocal(parent.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO", "[{'addSignerType':'after','taskDefKey':'node_b1#addSigner:u7'}]");
        String sub = addSigner(parent, "node_b1#addSigner:u7");
        JSONObject result = (JSONObject) ok("bpmWithdraw", "user", "u3", "taskId", parent.getId(), "message", "取回");
        assertEquals(List.of(sub), result.get("addSignerCancelTaskIds"));
        assertEquals(List.of("node_b1/u3"), active(pid));
    }

    @Test
    void withdrawTakesBackACompletedTaskUntilTheNextIsDone() {
        // After node_a1 is completed, u1 withdraws it: the node_a2 task is cancelled and node_a1
        // reopens for u1.
        String pid = start(FLOW, new JSONObject());
        complete(pid, null);
        String a1 = complete(pid, "node_a1");
        JSONObject result = (JSONObject) ok("bpmWithdraw", "user", "u1", "taskId", a1, "message", "取回");
        assertEquals("node_a2", result.getJSONArray("cancelTask").getJSONObject(0).getString("taskDefKey"));
        assertEquals(List.of("node_a1/u1"), active(pid));

        // Once node_a2 is also completed, withdrawing the second node_a1 completion fails with the
        // message below.
        String again = complete(pid, "node_a1");
        complete(pid, "node_a2");
        ModularityResult late = module("bpmWithdraw", "user", "u1", "taskId", again, "message", "取回");
        assertFalse(late.isSuccess());
        assertEquals("任务无法取回,已存在完成的后续任务", late.getMsg());
    }

    @Test
    void returnToPreviousNode() {
        String pid = start(FLOW, new JSONObject());
        complete(pid, null);
        String a1 = complete(pid, "node_a1");
        // bpmReturnLast from the node_a2 task back to the completed node_a1 task reopens node_a1
        // for u1.
        ok("bpmReturnLast", "user", "u2", "pid", pid, "message", "请补充", "taskId", task(pid, "node_a2"), "targetTaskId", a1);
        assertEquals(List.of("node_a1/u1"), active(pid));
    }

    @Test
    void returnToChosenNodeOnALinearFlow() {
        // Both gateWayOpenType values behave the same on a stretch without gateways. Each run also
        // records one LORRORIX_BACK_STRATEGYS entry linking the returning node_a2 to the target
        // node_a1.
        for (int gateWayOpenType : new int[]{1, 0}) {
            String pid = start(FLOW, new JSONObject());
            complete(pid, null);
            String a1 = complete(pid, "node_a1");
            ok("bpmReturnTo", "taskId", task(pid, "node_a2"), "pid", pid, "message", "退回", "targetTaskId", a1,
                    "backType", 1, "gateWayOpenType", gateWayOpenType);
            assertEquals(List.of("node_a1/u1"), active(pid), "gateWayOpenType " + gateWayOpenType);
            assertEquals(JSON.parseArray("[{'LORRORIX_BACK_LATESTTASKID':'node_a2','LORRORIX_BACK_FIRSTTASKID':'node_a1'}]"),
                    JSON.parseArray((String) runtimeService.getVariable(pid, "LORRORIX_BACK_STRATEGYS")));
        }
    }

    @Test
    void returnToChosenNodeOnAParallelFlow() {
        String pid = startInBranches();
        // b1 is the completed node_b1 task, used as the return target from node_b2.
        String b1 = complete(pid, "node_b1");
        // 1: 其他分支保留
        ok("bpmReturnTo", "taskId", task(pid, "node_b2"), "pid", pid, "message", "退回", "targetTaskId", b1, "backType", 0, "gateWayOpenType", 1);
        assertEquals(List.of("node_b1/u3", "node_c1/u5"), active(pid));
        // 其他值: 其他分支关闭，汇聚网关只等退回的分支
        b1 = complete(pid, "node_b1");
        ok("bpmReturnTo", "taskId", task(pid, "node_b2"), "pid", pid, "message", "退回", "targetTaskId", b1, "backType", 0, "gateWayOpenType", 0);
        assertEquals(List.of("node_b1/u3"), active(pid));
        complete(pid, "node_b1");
        complete(pid, "node_b2");
        // With the other branch closed, the join fires once node_b2 is done, and node_d1 opens for
        // u6.
        assertEquals(List.of("node_d1/u6"), active(pid));

        // 另一分支已在汇聚网关等待时退回：一次修改完成，汇聚网关不提前放行
        pid = startInBranches();
        complete(pid, "node_c1");
        b1 = complete(pid, "node_b1");
        ok("bpmReturnTo", "taskId", task(pid, "node_b2"), "pid", pid, "message", "退回", "targetTaskId", b1, "backType", 0, "gateWayOpenType", 0);
        assertEquals(List.of("node_b1/u3"), active(pid));
        complete(pid, "node_b1");
        assertEquals(List.of("node_b2/u4"), active(pid));
        complete(pid, "node_b2");
        assertEquals(List.of("node_d1/u6"), active(pid));
    }

    @Test
    void rejectToBeforeAndToTargetNode() throws BizException {
        String pid = start(FLOW, new JSONObject());
        complete(pid, null);
        String a1 = complete(pid, "node_a1");
        // rejectToBeforeNode from node_a2 to the completed node_a1 task reopens node_a1.
        lorrorixTaskService.rejectToBeforeNode("u2", pid, "退回", task(pid, "node_a2"), a1);
        assertEquals(List.of("node_a1/u1"), active(pid));

        String current = task(pid, "node_a1");
        // Rejecting the open node_a1 task to its own node throws a BizException with this message.
        BizException same = assertThrows(BizException.class, () -> lorrorixTaskService.rejectToTargetNode("u1", pid, "退回", current, a1, 0));
        assertEquals("当前任务与驳回节点重复，无法驳回", same.getMessage());

        // 加签子任务不在流程定义中：删除子任务，按其父节点退回
        complete(pid, "node_a1");
        // After node_a1 is completed again, node_a2 is open; u7 then rejects its add-sign sub-task
        // back to node_a1.
        Task parent = taskService.createTaskQuery().processInstanceId(pid).taskDefinitionKey("node_a2").singleResult();
        lorrorixTaskService.rejectToTargetNode("u7", pid, "退回", addSigner(parent, "node_a2#addSigner:u7"), a1, 0);
        assertEquals(List.of("node_a1/u1"), active(pid));

        // 并行分支内退回，另一分支的任务不被完成
        String branches = startInBranches();
        String b1 = complete(branches, "node_b1");
        // Rejecting node_b2 back to node_b1 within its branch leaves node_c1 open.
        lorrorixTaskService.rejectToTargetNode("u4", branches, "退回", task(branches, "node_b2"), b1, 0);
        assertEquals(List.of("node_b1/u3", "node_c1/u5"), active(branches));
    }

    /**
     * Brings a new FLOW instance to the parallel split: the initiator task, node_a1 and node_a2
     * are completed, and node_b1 and node_c1 are open.
     */
    private String startInBranches() {
        String pid = start(FLOW, new JSONObject());
        complete(pid, null);
        complete(pid, "node_a1");
        complete(pid, "node_a2");
        return pid;
    }

    /** 加签子任务（不在流程定义中），返回任务 id */
    private String addSigner(Task parent, String taskDefKey) {
        // newTask gives a standalone task. Casting to TaskEntity allows setting instance,
        // definition, key and parent before saving, so instance queries find it even though its
        // key is not in the definition.
        TaskEntity sub = (TaskEntity) taskService.newTask();
        sub.setProcessInstanceId(parent.getProcessInstanceId());
        sub.setProcessDefinitionId(parent.getProcessDefinitionId());
        sub.setTaskDefinitionKey(taskDefKey);
        sub.setParentTaskId(parent.getId());
        taskService.saveTask(sub);
        return sub.getId();
    }

    private String deploy(String json, String key) {
        // Returns the deployment id that bpmDeploy yields; the key doubles as the name.
        return (String) ok("bpmDeploy", "bpmn", JSON.parseObject(json), "name", key, "key", key);
    }

    private String start(String key, JSONObject variables) {
        // alice starts each instance with a random business key; the id_ entry of the returned map
        // is the process instance id.
        Map<?, ?> instance = (Map<?, ?>) ok("bpmStart", "user", "alice", "key", key, "businessKey", UUID.randomUUID().toString(), "variables", variables);
        return (String) instance.get("id_");
    }

    /** 完成节点的任务（node 为 null 时为发起人任务），返回任务 id */
    private String complete(String pid, String node) {
        // A null node takes alice's task; both queries expect exactly one matching task.
        String taskId = node == null ? taskService.createTaskQuery().processInstanceId(pid).taskAssignee("alice").singleResult().getId() : task(pid, node);
        ok("bpmComplete", "taskId", taskId);
        return taskId;
    }

    private String task(String pid, String node) {
        return taskService.createTaskQuery().processInstanceId(pid).taskDefinitionKey(node).singleResult().getId();
    }

    private List<String> active(String pid) {
        // Sorted "key/assignee" strings make the assertions independent of query order; unassigned
        // tasks show "null".
        return taskService.createTaskQuery().processInstanceId(pid).list().stream()
                .map(t -> t.getTaskDefinitionKey() + "/" + t.getAssignee()).sorted().collect(Collectors.toList());
    }

    private Object ok(String code, Object... keyValues) {
        ModularityResult result = module(code, keyValues);
        // Fails the test with the module code and message unless the module succeeded.
        assertTrue(result.isSuccess(), code + ": " + result.getMsg());
        return result.getData();
    }

    private ModularityResult module(String code, Object... keyValues) {
        return modularityManager.executionModule(PROJECT, code, params(keyValues), null);
    }

    private static JSONObject params(Object... keyValues) {
        // true makes fastjson keep insertion order. Arguments alternate String key and value; an
        // odd count throws ArrayIndexOutOfBoundsException.
        JSONObject params = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static String read(String name) throws IOException {
        // Reads test resources from the classpath folder camunda/ as UTF-8.
        return StreamUtils.copyToString(new ClassPathResource("camunda/" + name).getInputStream(), StandardCharsets.UTF_8);
    }
}
