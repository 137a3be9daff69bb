/*
 * Implements withdrawal of a completed task and several forms of rejection for running Camunda
 * process instances, along with rebuilding of add-signer sub-tasks. Each entry point reads runtime
 * and history state through the injected engine services. It then walks the BPMN model with
 * recursive helpers that pass through exclusive and parallel gateways, and collects cancel and
 * start instructions on a ProcessInstanceModificationBuilder before calling execute(). Add-signer
 * state is kept as JSON text in process and task variables: checkNodeType reads it to classify a
 * node, and addSignerBack deletes the child tasks and recreates them. Each action writes task
 * comments with prefixes such as "withdraw@@:", "return@@:", "cancel@@:" and "autoreturn@@:".
 * Results are returned as JSON objects or maps that list the cancelled and newly created tasks.
 */
package com.lorrorix.camunda.process.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.camunda.dto.TaskDTO;
import com.lorrorix.camunda.process.constants.BpmTaskStatusEnum;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.tool.core.collection.CollUtil;
import com.lorrorix.common.util.tool.core.util.ArrayUtil;
import com.lorrorix.common.util.tool.core.util.IdUtil;
import com.lorrorix.common.util.tool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.engine.HistoryService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.history.HistoricActivityInstance;
import org.camunda.bpm.engine.history.HistoricTaskInstance;
import org.camunda.bpm.engine.history.HistoricVariableInstance;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.runtime.ActivityInstance;
import org.camunda.bpm.engine.runtime.Execution;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.runtime.ProcessInstanceModificationBuilder;
import org.camunda.bpm.engine.runtime.VariableInstance;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.Query;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.MultiInstanceLoopCharacteristics;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaProperties;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaProperty;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description 提供一些工作流中的业务操作，如任务取回、任务驳回等
 */
@Service
@Slf4j
public class LorrorixTaskService {

    /**
     * Engine services injected by Spring. The class holds no other fields, so every call reads
     * process state fresh from the engine.
     */
    @Autowired
    private IdentityService identityService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private RuntimeService runtimeService;

    @Resource
    private HistoryService historyService;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * @description 取回任务
     */
    public JSONObject withdraw(String userId, String taskId, String message) throws BizException {
        // msg becomes the comment on every following task this withdrawal cancels. closeTaskVal is
        // used both as the variable name and as its value when marking those tasks.
        String msg = "withdraw@@:" + message;
        String closeTaskVal = "withdraw@@:close";
        // The finished history record is checked first. If the task is still open, the runtime
        // query fills the same four values instead, and historicTaskInstance stays null, which
        // later rules test.
        HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery().taskId(taskId).finished().singleResult();
        String processInstanceId = "";
        String processDefinitionId = "";
        String taskDefKey = "";
        String assignee = "";
        if (historicTaskInstance == null) {
            Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
            if (task == null) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "任务不存在,请检查后重试");
            }
            processInstanceId = task.getProcessInstanceId();
            processDefinitionId = task.getProcessDefinitionId();
            taskDefKey = task.getTaskDefinitionKey();
            assignee = task.getAssignee();
        } else {
            processInstanceId = historicTaskInstance.getProcessInstanceId();
            processDefinitionId = historicTaskInstance.getProcessDefinitionId();
            taskDefKey = historicTaskInstance.getTaskDefinitionKey();
            assignee = historicTaskInstance.getAssignee();
        }
        // A null running instance means the process has ended, so there is nothing left to reopen.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new BizException(ResultCode.BIZ_ERROR, "流程已结束，无法取回");
        }
        // Refuses only when the task belongs to someone other than userId and a forward variable
        // for this node names that assignee. A blank assignee skips the check entirely.
        if (StringUtils.isNotBlank(assignee) && !userId.equals(assignee) && checkTaskIsForward(processInstanceId, taskDefKey, assignee)) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "任务已转交，无法取回");
        }
        // Codes from checkNodeType: 0 means no add-signer strategy; 1 and 2 mean "before"
        // add-signing on an inner or the outer node; 3 and 4 mean "after" add-signing on an inner
        // or the outer node.
        int nodeType = checkNodeType(processInstanceId, taskId, taskDefKey);
        // The add-signer path handles these types itself. A null result, which occurs for type 3
        // when the node is the last "after" entry, falls through to the graph-based withdrawal
        // below.
        if (nodeType == 3 || nodeType == 1 || nodeType == 4) {
            JSONObject r = addSignerCanWithdraw(processInstanceId, taskId, taskDefKey, nodeType);
            if (r != null) {
                r.put("processId", processInstanceId);
                log.info("withdraw:{}", r.toJSONString());
                return r;
            }
        }
        // A plain node whose task is still open has never been completed, so it cannot be
        // withdrawn.
        if (nodeType == 0 && historicTaskInstance == null) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "任务不存在,请检查后重试");
        }
        BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(processDefinitionId);
        // getActivityId strips any "#..." suffix, so add-signer keys such as "approve#addSigner:1"
        // resolve to the BPMN element "approve".
        FlowNode element = (FlowNode) bpmnModelInstance.getModelElementById(getActivityId(taskDefKey));
        // 获取后续所有节点（穿过网关，网关本身不计入）
        List<FlowNode> allNode = new ArrayList<>();
        // Collects every downstream non-gateway node transitively. Example: for A → X → B → C,
        // where X is a gateway, this yields [B, C], while the call below yields only [B].
        selectOutAllNode(element, allNode);
        // 只获取直接后续节点（穿过网关，网关本身不计入）
        List<FlowNode> nextNodes = new ArrayList<>();
        selectOutAllNode(element, nextNodes, false);
        List<HistoricTaskInstance> userTaskList = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(processInstanceId).finished().list();
        List<HistoricTaskInstance> unclosedFollowingTasks = userTaskList.stream().filter(userTask -> allNode.stream().anyMatch(flowNode -> flowNode.getId().equals(userTask.getTaskDefinitionKey()))).filter(task -> {
            HistoricVariableInstance historicVariableInstance = historyService.createHistoricVariableInstanceQuery().variableName(closeTaskVal).taskIdIn(task.getId()).singleResult();
            return historicVariableInstance == null;
        }).collect(Collectors.toList());
        List<Map> cancelTaskList = new ArrayList<>();
        List<JSONObject> addSignerCancelTaskList = new ArrayList<>();
        // Active tasks are split into those anywhere downstream and those directly after the
        // withdrawn node. The two lists are the same size only when no downstream work has
        // advanced beyond the first layer.
        List<Task> activeTaskList = taskService.createTaskQuery().processInstanceId(processInstanceId).active().list();
        List<Task> followingActiveTasks = activeTaskList.stream().filter(task -> allNode.stream().anyMatch(flowNode -> flowNode.getId().equals(task.getTaskDefinitionKey()))).collect(Collectors.toList());
        List<Task> nextActiveTasks = activeTaskList.stream().filter(task -> nextNodes.stream().anyMatch(flowNode -> flowNode.getId().equals(task.getTaskDefinitionKey()))).collect(Collectors.toList());
        // Any active task deeper than the direct successors means a later step was already
        // completed, so withdrawal is refused.
        if (followingActiveTasks.size() != nextActiveTasks.size()) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "任务无法取回,已存在完成的后续任务");
        }
        // 后续没有并行网关且没有活动的直接后续任务时，不允许取回
        FlowNode nextParallelGateway = getNextParallelGateway(element);
        // Without a following parallel gateway, at least one direct successor must still be open
        // for there to be anything to pull back.
        if (nextParallelGateway == null && nextActiveTasks.isEmpty()) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "任务无法取回,已存在完成的后续任务");
        }
        // 判断后续加签流程是否被执行
        for (Task task : nextActiveTasks) {
            // A direct successor that is an outer add-signer node, or an "after" inner node,
            // blocks withdrawal outright.
            int nextNodeType = checkNodeType(processInstanceId, task.getId(), task.getTaskDefinitionKey());
            if (nextNodeType == 2 || nextNodeType == 3 || nextNodeType == 4) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "任务无法取回,后续任务已执行加签操作");
            }
            if (nextNodeType == 1) {
                // For an inner "before" node, the number of "before" entries in its history info
                // must equal its current child-task count. Any difference is treated as an
                // add-signer step that has already been executed.
                List taskAddSignerHisNodeInfos = JSONObject.parseArray((String) taskService.getVariableLocal(task.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO"));
                List<JSONObject> taskNodeList = getAddSignerNodeInfos(taskAddSignerHisNodeInfos, "before");
                if (taskNodeList.size() != taskService.createTaskQuery().taskParentTaskId(task.getId()).count()) {
                    throw new BizException(ResultCode.SYSTEM_ERROR, "任务无法取回,后续任务已执行加签操作");
                }
            }
        }
        // Gathers the immediate non-gateway predecessors of each active following task. After the
        // withdrawn node itself is removed, these are the other branches feeding the same tasks.
        List<FlowNode> inNodes = new ArrayList<>();
        for (Task activeTask : followingActiveTasks) {
            FlowNode node = (FlowNode) bpmnModelInstance.getModelElementById(activeTask.getTaskDefinitionKey());
            selectInAllNode(node, inNodes, false, false);
        }
        String finalTaskDefKey = taskDefKey;
        inNodes = inNodes.stream().filter(flowNode -> !flowNode.getId().equals(finalTaskDefKey)).collect(Collectors.toList());
        // The withdrawn node is always restarted. Cancellations are queued on the same builder, so
        // everything applies in one execute().
        ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(processInstanceId);
        modification.startBeforeActivity(taskDefKey);
        if (nextParallelGateway != null) {
            // With no active following task, the token is waiting in the parallel gateway. Its
            // first unfinished activity instance is cancelled. If none exists, the flow has
            // already moved past the gateway.
            if (followingActiveTasks.isEmpty()) {
                List<HistoricActivityInstance> historicActivityInstances = historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).activityId(nextParallelGateway.getId()).unfinished().list();
                if (historicActivityInstances.isEmpty()) {
                    throw new BizException(ResultCode.SYSTEM_ERROR, "任务无法取回,已存在完成的后续任务");
                }
                modification.cancelActivityInstance(historicActivityInstances.get(0).getId());
            } else {
                // Starts the gateway once for each remaining predecessor in inNodes, not once per
                // branch of the gateway.
                inNodes.forEach(flowNode -> modification.startBeforeActivity(nextParallelGateway.getId()));
            }
        }
        // 关闭后续任务
        followingActiveTasks.forEach(task -> {
            taskService.setVariableLocal(task.getId(), closeTaskVal, closeTaskVal);
        });
        String finalProcessInstanceId = processInstanceId;
        followingActiveTasks.forEach(task -> {
            taskService.createComment(task.getId(), finalProcessInstanceId, msg);
        });
        // Each cancelled task is also recorded in cancelTaskList so the caller can report what was
        // taken back.
        followingActiveTasks.forEach(task -> {
            modification.cancelAllForActivity(task.getTaskDefinitionKey());
            Map c = new HashMap<>();
            c.put("taskId", task.getId());
            c.put("taskDefKey", task.getTaskDefinitionKey());
            c.put("taskName", task.getName());
            c.put("assignee", task.getAssignee());
            c.put("processId", finalProcessInstanceId);
            cancelTaskList.add(c);
        });
        modification.execute();
        JSONObject r = new JSONObject();
        // For inner add-signer types, the sub-tasks are rebuilt after the modification, and r
        // starts from the addSignerBack result so their ids are returned too.
        if (nodeType == 1 || nodeType == 3) {
            r = addSignerBack(processInstanceId, taskDefKey);
        }

        r.put("cancelTask", cancelTaskList);
        r.put("processId", processInstanceId);
        log.info("withdraw:{}", r.toJSONString());
        return r;
    }

    /**
     * Returns the subset of tasks that satisfy checkTaskIsForward, keeping their input order.
     */
    public List<Task> checkTaskIsForward(List<Task> taskList) {
        List<Task> forwardTaskList = new ArrayList<>();
        for (Task task : taskList) {
            if (checkTaskIsForward(task.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getAssignee())) {
                forwardTaskList.add(task);
            }
        }
        return forwardTaskList;
    }

    /**
     * Scans every historic variable of the instance. The test is true when any variable name
     * contains both taskDefKey and "LORRORIX_FORWARD_TASK_USER" and its value's text equals
     * assignee.
     */
    public boolean checkTaskIsForward(String processInstanceId, String taskDefKey, String assignee) {
        AtomicBoolean isForward = new AtomicBoolean(false);
        List<HistoricVariableInstance> historicVariableInstanceList = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list();
        historicVariableInstanceList.forEach(historicVariableInstance -> {
            if (historicVariableInstance.getName().contains(taskDefKey) && historicVariableInstance.getName().contains("LORRORIX_FORWARD_TASK_USER")) {
                if (historicVariableInstance.getValue().toString().equals(assignee)) {
                    isForward.set(true);
                }
            }
        });
        return isForward.get();
    }

    /**
     * Returns the first parallel gateway reached directly by an outgoing flow, in
     * outgoing-collection order, or null if there is none. Gateways further away are not
     * considered.
     */
    public FlowNode getNextParallelGateway(FlowNode element) {
        Collection<SequenceFlow> sequenceFlow = element.getOutgoing();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getTarget());
        }
        for (FlowNode flowElement : node) {
            if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                return flowElement;
            }
        }
        return null;
    }

    /**
     * 驳回(退回)到上一个节点
     *
     * @param currentTaskId 当前任务ID
     */
    public void rejectToLastNode(String userId, String processInstanceId, String message, String currentTaskId, String newTaskId) throws BizException {
        // Rejecting a task onto itself is refused before any query is made.
        if (StringUtils.equals(currentTaskId, newTaskId)) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "当前任务与驳回节点重复，无法取回");
        }
        // 历史完成任务
        List<HistoricActivityInstance> allHistoricTaskList = historyCompleteTaskOrderByDesc(processInstanceId);
        Task currentTask = taskService.createTaskQuery().processInstanceId(processInstanceId).taskId(currentTaskId).singleResult();
        if (currentTask == null) {
            throw new BizException(ResultCode.CONF_ERROR, "任务id错误， 请刷新页面后重试");
        }
        String activityId = currentTask.getTaskDefinitionKey();
        String assignee = currentTask.getAssignee();
        String processDefinitionId = currentTask.getProcessDefinitionId();
        // Stays "" when newTaskId is not found, in which case no restarted task is skipped at the
        // completion step.
        String newTaskKey = "";
        for (HistoricActivityInstance historicActivityInstance : allHistoricTaskList) {
            if (StrUtil.equals(historicActivityInstance.getTaskId(), newTaskId)) {
                newTaskKey = getActivityId(historicActivityInstance);
                break;
            }
        }
        //取得流程定义
        BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(processDefinitionId);
        //获取当前节点的对象
        FlowNode element = (FlowNode) bpmnModelInstance.getModelElementById(activityId);
        // 历史完成任务（非网关）
        List<HistoricActivityInstance> userTaskList = historyCompleteUserTaskOrderByDesc(processInstanceId);
        List<HistoricActivityInstance> cancelHistoricTaskList = historyCancelTaskOrderByDesc(processInstanceId);
        // Activities that were cancelled rather than completed are removed, so a branch that was
        // aborted earlier is never chosen as the previous node.
        List<HistoricActivityInstance> historyActivities = allHistoricTaskList.stream().filter(item -> !cancelHistoricTaskList.stream().map(HistoricActivityInstance::getId).collect(Collectors.toList()).contains(item.getId())).collect(Collectors.toList());
        List<HistoricActivityInstance> activities = activityTask(processInstanceId);
        // 有历史节点
        if (userTaskList != null && userTaskList.size() > 0) {
            // Passed as the "user" variable on each restarted activity, carrying the rejecting
            // task's assignee.
            Map<String, Object> withdrawVariable = new HashMap<>(2);
            withdrawVariable.put("user", assignee);
            message = "withdraw@@:" + message;
            taskService.createComment(currentTask.getId(), processInstanceId, message);
            List<FlowNode> startNode = new ArrayList<>();
            List<FlowNode> cancelNode = new ArrayList<>();
            cancelNode.add(element);
            // Fills startNode with the user tasks to reopen. cancelNode starts with the current
            // element and may gain active nodes of sibling parallel branches.
            selectStartNode(element, startNode, cancelNode, historyActivities, activities);
            if (startNode.size() > 0) {
                identityService.setAuthenticatedUserId(userId);
                ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(processInstanceId);
                // The forward variable is a map from node id to the node's camunda:assignee from
                // the model. This node's entry is reset so the reopened path uses the modelled
                // assignee. The cast requires the current node to be a UserTask.
                Object variable = runtimeService.getVariable(processInstanceId, "LORRORIX_FORWARD_TASK_USER");
                UserTask userTask = (UserTask) element;
                if (variable != null) {
                    Map variableMap = (Map) variable;
                    variableMap.put(element.getId(), userTask.getCamundaAssignee());
                } else {
                    variable = new HashMap<>();
                    ((Map) variable).put(element.getId(), userTask.getCamundaAssignee());
                }
                runtimeService.setVariable(processInstanceId, "LORRORIX_FORWARD_TASK_USER", variable);
                List<String> completeTaskIds = new ArrayList<>(startNode.size());
                // All cancellations are queued first, then every start node is started, and a
                // single execute() applies them with the comment text as annotation.
                for (FlowNode node : cancelNode) {
                    modification.cancelAllForActivity(node.getId());
                }
                for (FlowNode node : startNode) {
                    modification.startBeforeActivity(node.getId()).setVariables(withdrawVariable);
                    completeTaskIds.add(node.getId());
                }
                modification.setAnnotation(message).execute();
                //完成任务
                List<Task> list = taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKeyIn(ArrayUtil.toArray(completeTaskIds, String.class)).active().list();
                for (Task task : list) {
                    if (task.getTaskDefinitionKey().equals(newTaskKey)) {
                        continue;
                    }
                    taskService.createComment(task.getId(), task.getProcessInstanceId(), message);
                    taskService.complete(task.getId());
                }
            } else {
                throw new BizException(ResultCode.BIZ_ERROR, "驳回失败");
            }
        } else {
            throw new BizException(ResultCode.BIZ_ERROR, "第一用户节点");
        }
    }

    /**
     * Walks backwards from element to find the user tasks to restart. Sources come from incoming
     * flows. For ordinary nodes only the most recently finished source counts, while a parallel
     * join takes all its sources. Reaching a start event throws.
     */
    public void selectStartNode(FlowNode element, List<FlowNode> startNode, List<FlowNode> cancelNode, List<HistoricActivityInstance> historyActivities, List<HistoricActivityInstance> activities) throws BizException {
        Collection<SequenceFlow> sequenceFlow = element.getIncoming();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getSource());
        }
        List<FlowNode> flowElementList = new ArrayList<>();
        // historyActivities is ordered newest first, so the labelled break keeps exactly one
        // source: the incoming node that finished last. Example: sources B and C, with C finished
        // after B, gives [C].
        if (!Objects.equals(element.getElementType().getTypeName(), "parallelGateway")) {
            // 只取最近一次执行过的来源节点
            historyLoop:
            for (HistoricActivityInstance historyActivity : historyActivities) {
                for (FlowNode flowNode : node) {
                    String activityId = getActivityId(historyActivity);
                    if (Objects.equals(activityId, flowNode.getId())) {
                        flowElementList.add(flowNode);
                        break historyLoop;
                    }
                }
            }
        } else {
            flowElementList.addAll(node);
        }
        for (FlowNode flowElement : flowElementList) {
            // Start events stop the rejection. User tasks become start nodes. Gateways are passed
            // through recursively.
            if (Objects.equals(flowElement.getElementType().getTypeName(), "startEvent")) {
                // 上一节点为流程开始节点
                throw new BizException(ResultCode.BIZ_ERROR, "开始节点不可驳回");
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "userTask")) {
                startNode.add(flowElement);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "exclusiveGateway")) {
                selectStartNode(flowElement, startNode, cancelNode, historyActivities, activities);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                selectStartNode(flowElement, startNode, cancelNode, historyActivities, activities);
                // The incoming count is taken from element, the node being examined, not from the
                // gateway. When it is one, the gateway's other outgoing branches are searched for
                // active nodes to cancel.
                Collection<SequenceFlow> gateWayIncoming = element.getIncoming();
                if (gateWayIncoming.size() == 1) {
                    Collection<SequenceFlow> sequenceOut = flowElement.getOutgoing();
                    for (SequenceFlow flow : sequenceOut) {
                        FlowNode outElement = flow.getTarget();
                        if (Objects.equals(outElement.getId(), flowElement.getId())) {
                            continue;
                        }
                        selectCancelNode(outElement, cancelNode, activities);
                    }
                }
            }
        }
    }

    /**
     * Follows outgoing flows until it reaches a node with an unfinished activity instance, which
     * is added to cancelNode, or a none end event. Inactive nodes are passed through without being
     * recorded.
     */
    public void selectCancelNode(FlowNode element, List<FlowNode> cancelNode, List<HistoricActivityInstance> activities) {
        if (!Objects.equals(element.getElementType().getTypeName(), "noneEndEvent")) {
            boolean isActive = activities.stream().anyMatch(obj -> {
                String activityId = getActivityId(obj);
                return activityId.equals(element.getId());
            });
            if (isActive) {
                cancelNode.add(element);
            } else {
                Collection<SequenceFlow> sequenceOut = element.getOutgoing();
                for (SequenceFlow flow : sequenceOut) {
                    FlowNode outElement = flow.getTarget();
                    selectCancelNode(outElement, cancelNode, activities);
                }
            }
        }
    }

    /**
     * 驳回到任意节点
     *
     * @param processInstanceId 流程实例ID
     * @param message           理由
     * @param currentTaskId     当前任务ID
     * @param targetTaskId      目标驳回任务ID
     */
    public void rejectToBeforeNode(String userId, String processInstanceId, String message, String currentTaskId, String targetTaskId) throws BizException {
        // Unlike rejectToTargetNode, this variant finds start nodes by walking history backwards
        // from the node that follows the target.
        Task currentTask = taskService.createTaskQuery().processInstanceId(processInstanceId).taskId(currentTaskId).singleResult();
        if (currentTask == null) {
            throw new BizException(ResultCode.CONF_ERROR, "任务id错误， 请刷新页面后重试");
        }
        // 历史完成任务（非网关）
        List<HistoricActivityInstance> userTaskList = historyCompleteUserTaskOrderByDesc(processInstanceId);
        List<HistoricActivityInstance> allHistoricTaskList = historyCompleteTaskOrderByDesc(processInstanceId);
        List<HistoricActivityInstance> activities = activityTask(processInstanceId);
        // 有历史节点
        if (userTaskList != null && userTaskList.size() > 0) {
            BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(currentTask.getProcessDefinitionId());
            // The target is looked up in history by task id, and its definition key is resolved
            // against the current instance's model.
            HistoricTaskInstance targetTask = historyService.createHistoricTaskInstanceQuery().taskId(targetTaskId).singleResult();
            FlowNode targetTaskNode = (FlowNode) bpmnModelInstance.getModelElementById(targetTask.getTaskDefinitionKey());
            FlowNode currentTaskNode = (FlowNode) bpmnModelInstance.getModelElementById(currentTask.getTaskDefinitionKey());
            List<FlowNode> startNode = new ArrayList<>();
            List<FlowNode> cancelNode = new ArrayList<>();
            if (StringUtils.equals(currentTask.getTaskDefinitionKey(), targetTaskNode.getId())) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "当前任务与驳回节点重复，无法驳回");
            }
            // When the current task's key is not a model element, the task is deleted directly
            // rather than cancelled through the modification.
            if (currentTaskNode != null) {
                cancelNode.add(currentTaskNode);
            } else {
                // 当前节点不在流程定义中，直接删除任务
                taskService.deleteTask(currentTask.getId());
            }
            // getSucceedingNodes() yields the nodes directly after the target, and singleResult()
            // takes the only one. The backwards walk from that node normally reaches the target as
            // the most recent source.
            selectStartNodeByTargetNode(targetTaskNode.getSucceedingNodes().singleResult(), startNode, allHistoricTaskList, activities, cancelNode);
            if (startNode.size() > 0) {
                taskService.createComment(currentTask.getId(), processInstanceId, "return@@:" + message);
                identityService.setAuthenticatedUserId(userId);
                ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(currentTask.getProcessInstanceId());
                // Cancellations are queued before starts. The annotation is the current task id
                // rather than the message, which goes into the task comment instead.
                for (FlowNode node : cancelNode) {
                    modification.cancelAllForActivity(node.getId());
                }
                for (FlowNode node : startNode) {
                    modification.startBeforeActivity(node.getId());
                }
                modification.setAnnotation(currentTask.getId()).execute();
            } else {
                throw new BizException(ResultCode.BIZ_ERROR, "驳回失败");
            }
        } else {
            throw new BizException(ResultCode.BIZ_ERROR, "第一用户节点");
        }
    }


    /**
     * 驳回到任意节点
     *
     * @param processInstanceId 流程实例ID
     * @param message           理由
     * @param currentTaskId     当前任务ID
     * @param targetTaskId      目标驳回任务ID
     * @param backType          为1时记录被取消的节点
     */
    public void rejectToTargetNode(String userId, String processInstanceId, String message, String currentTaskId, String targetTaskId, int backType) throws BizException {
        // Reopens the target by walking the model forward from the target node. Along the way it
        // records unvisited branches that feed parallel joins, so their gateways can be restarted
        // and their tasks completed.
        Task currentTask = taskService.createTaskQuery().processInstanceId(processInstanceId).taskId(currentTaskId).singleResult();
        if (currentTask == null) {
            throw new BizException(ResultCode.CONF_ERROR, "任务id错误， 请刷新页面后重试");
        }
        // 历史完成任务（非网关）
        List<HistoricActivityInstance> userTaskList = historyCompleteUserTaskOrderByDesc(processInstanceId);
        List<HistoricActivityInstance> allHistoricTaskList = historyCompleteTaskOrderByDesc(processInstanceId);
        List<HistoricActivityInstance> activities = activityTask(processInstanceId);
        // 有历史节点
        if (userTaskList != null && userTaskList.size() > 0) {
            BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(currentTask.getProcessDefinitionId());
            HistoricTaskInstance targetTask = historyService.createHistoricTaskInstanceQuery().taskId(targetTaskId).singleResult();
            FlowNode targetTaskNode = (FlowNode) bpmnModelInstance.getModelElementById(targetTask.getTaskDefinitionKey());
            FlowNode currentTaskNode = (FlowNode) bpmnModelInstance.getModelElementById(currentTask.getTaskDefinitionKey());
            List<FlowNode> startNode = new ArrayList<>();
            // A set, because the current node id is added twice below and the ids are later joined
            // into a string without duplicates.
            Set<String> cancelNode = new HashSet<>();
            if (StringUtils.equals(currentTask.getTaskDefinitionKey(), targetTaskNode.getId())) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "当前任务与驳回节点重复，无法驳回");
            }
            String newTaskKey = "";
            // Finds the target's definition key from finished history. Active tasks with this key
            // are never auto-completed at the end.
            for (HistoricActivityInstance historicActivityInstance : allHistoricTaskList) {
                if (StrUtil.equals(historicActivityInstance.getTaskId(), targetTaskId)) {
                    newTaskKey = getActivityId(historicActivityInstance);
                    break;
                }
            }
            // When the raw key is unknown to the model, the task is deleted and the node is
            // resolved again with its "#..." suffix removed. After this the current node is
            // expected to exist in the model.
            if (currentTaskNode != null) {
                cancelNode.add(currentTaskNode.getId());
            } else {
                // 当前节点不在流程定义中，直接删除任务
                taskService.deleteTask(currentTask.getId());
                currentTaskNode = (FlowNode) bpmnModelInstance.getModelElementById(getActivityId(currentTask.getTaskDefinitionKey()));
            }
            Set<String> needCompleteIds = new HashSet<>();
            Set<String> executedIds = new HashSet<>();
            //将当前节点加入取消节点集合
            cancelNode.add(currentTaskNode.getId());
            //将目标节点与当前节点加入已执行的节点
            executedIds.add(targetTaskNode.getId());
            executedIds.add(currentTaskNode.getId());
            // The target is passed as the walk's start and the current node as the node being
            // sought. The walk therefore follows outgoing flows from the target toward the current
            // task.
            selectStartNodeByTargetNode(targetTaskNode, currentTaskNode, cancelNode, startNode, executedIds, needCompleteIds, Boolean.FALSE);
            taskService.createComment(currentTask.getId(), processInstanceId, "return@@:" + message);
            identityService.setAuthenticatedUserId(userId);
            //执行流程跳转
            ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(processInstanceId);
            // Every recorded node is cancelled in the main modification, which is not executed
            // until the target is started.
            for (String node : cancelNode) {
                modification.cancelAllForActivity(node);
            }
            // For each recorded branch node, a separate modification starts the parallel gateway
            // that follows it and executes immediately, before the main modification runs.
            if (startNode.size() > 0) {
                for (FlowNode node : startNode) {
                    FlowNode nextParallelGateway = getNextParallelGateway(node);
                    if (nextParallelGateway != null) {
                        ProcessInstanceModificationBuilder gatewayModification = runtimeService.createProcessInstanceModification(processInstanceId);
                        gatewayModification.startBeforeActivity(nextParallelGateway.getId()).execute();
                    }
                }
            }
            //启动目标节点
            modification.startBeforeActivity(targetTaskNode.getId());
            modification.setAnnotation(currentTask.getId()).execute();
            // Active tasks on branch nodes gathered during the walk are completed with a
            // "return@@:" comment so those branches move on to their join. The target's own key is
            // skipped.
            List<Task> list = taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKeyIn(needCompleteIds.toArray(new String[]{})).active().list();
            for (Task task : list) {
                if (task.getTaskDefinitionKey().equals(newTaskKey) || !needCompleteIds.contains(task.getTaskDefinitionKey())) {
                    continue;
                }
                taskService.createComment(task.getId(), task.getProcessInstanceId(), "return@@:" + message);
                taskService.complete(task.getId());
            }
            // With backType 1, the cancelled node ids are stored as one comma-separated string
            // under the same variable that updateBackStrategy later fills with JSON.
            if (backType == 1) {
                runtimeService.setVariable(processInstanceId, "LORRORIX_BACK_LATESTTASKID", String.join(",", cancelNode));
            }
        } else {
            throw new BizException(ResultCode.BIZ_ERROR, "第一用户节点");
        }
    }

    /**
     * Delegates the jump to specifyNodeApproval. With backType 1, the cancelled activities are
     * turned into a "last back task" string and appended to the back-strategy list together with
     * the target's base key.
     */
    public Map rejectToTargetNode_(TaskDTO taskDTO, String targetTaskId, int backType, int gateWayOpenType) throws BizException {
        String processInstanceId = taskDTO.getProcessInstanceId();
        String message = taskDTO.getMessage();
        HistoricTaskInstance targetTask = historyService.createHistoricTaskInstanceQuery().taskId(targetTaskId).singleResult();
        Map r = specifyNodeApproval(processInstanceId, targetTask, message, gateWayOpenType, taskDTO);
        // cActList is always present in specifyNodeApproval's result, so this depends only on
        // backType.
        if (backType == 1 && r.containsKey("cActList")) {
            List cActList = (List) r.get("cActList");
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            String cancelNode = genLastBackTask(cActList, processInstance);
            updateBackStrategy(processInstanceId, getActivityId(targetTask.getTaskDefinitionKey()), cancelNode);
        }
        log.info("rejectToTargetNode:{}", r);
        return r;
    }

    //从currentTaskNode沿出线查找targetTaskNode，记录并行网关中需要启动和完成的节点
    public FlowNode selectStartNodeByTargetNode(
            FlowNode currentTaskNode,
            FlowNode targetTaskNode,
            Set<String> cancelNode,
            List<FlowNode> startNode,
            Set<String> executedIds,
            Set<String> needCompleteIds,
            Boolean inParallelGateway) throws BizException {
        // The search node must be a user task, otherwise a BizException is thrown. The walk ends
        // when the current node is the searched node.
        if (!StrUtil.equals(targetTaskNode.getElementType().getTypeName(), "userTask")) {
            throw new BizException(ResultCode.BIZ_ERROR, "退回失败，目标节点不是用户任务");
        }
        if (StrUtil.equals(currentTaskNode.getId(), targetTaskNode.getId())) {
            return currentTaskNode;
        }
        // Only the first outgoing flow whose target is a user task or a gateway is followed,
        // because each branch returns. Targets of other types are recorded as visited and skipped.
        Collection<SequenceFlow> outgoing = currentTaskNode.getOutgoing();
        Iterator<SequenceFlow> iterator = outgoing.iterator();
        while (iterator.hasNext()) {
            SequenceFlow next = iterator.next();
            FlowNode target = next.getTarget();
            executedIds.add(target.getId());
            if (StrUtil.equals(target.getElementType().getTypeName(), "userTask")) {
                if (StrUtil.equals(target.getId(), targetTaskNode.getId())) {
                    return target;
                }
                return selectStartNodeByTargetNode(target, targetTaskNode, cancelNode, startNode, executedIds, needCompleteIds, inParallelGateway);
            } else if (StrUtil.equals(target.getElementType().getTypeName(), "exclusiveGateway")) {
                //排它网关，下一节点为网关后节点
                return selectStartNodeByTargetNode(target, targetTaskNode, cancelNode, startNode, executedIds, needCompleteIds, inParallelGateway);
            } else if (StrUtil.equals(target.getElementType().getTypeName(), "parallelGateway")) {
                //并行网关，下一节点
                boolean inParallelGatewayFlag = inParallelGateway;
                Collection<SequenceFlow> gateWayIncoming = target.getIncoming();
                if (gateWayIncoming.size() == 1) {
                    inParallelGateway = Boolean.TRUE;
                }
                //当进入网关后节点设置inParallelGateway则在此函数不记入needCompleteIds
                FlowNode flowNode = selectStartNodeByTargetNode(target, targetTaskNode, cancelNode, startNode, executedIds, needCompleteIds, inParallelGateway);
                // At a join, each incoming source that the walk never visited is recorded to start
                // and complete, unless the walk was already inside a split. Example: join G fed by
                // A and B, reached via A, records B.
                if (gateWayIncoming.size() > 1) {
                    for (SequenceFlow sequenceFlow : gateWayIncoming) {
                        FlowNode source = sequenceFlow.getSource();
                        if (!executedIds.contains(source.getId()) && !inParallelGatewayFlag) {
                            startNode.add(source);
                            needCompleteIds.add(source.getId());
                        }
                    }
                    inParallelGateway = Boolean.FALSE;
                }
                return flowNode;
            }
        }
        return null;
    }

    /**
     * Same backwards search as selectStartNode, with the list arguments in a different order. Used
     * by rejectToBeforeNode.
     */
    public void selectStartNodeByTargetNode(FlowNode element, List<FlowNode> startNode, List<HistoricActivityInstance> historyActivities, List<HistoricActivityInstance> activities, List<FlowNode> cancelNode) throws BizException {
        Collection<SequenceFlow> sequenceFlow = element.getIncoming();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getSource());
        }
        List<FlowNode> flowElementList = new ArrayList<>();
        if (!Objects.equals(element.getElementType().getTypeName(), "parallelGateway")) {
            // 只取最近一次执行过的来源节点
            historyLoop:
            for (HistoricActivityInstance historyActivity : historyActivities) {
                // As in selectStartNode, only the newest finished incoming source is kept for
                // non-join nodes.
                String activityId = getActivityId(historyActivity);
                for (FlowNode flowNode : node) {
                    if (Objects.equals(activityId, flowNode.getId())) {
                        flowElementList.add(flowNode);
                        break historyLoop;
                    }
                }
            }
        } else {
            flowElementList.addAll(node);
        }
        for (FlowNode flowElement : flowElementList) {
            if (Objects.equals(flowElement.getElementType().getTypeName(), "startEvent")) {
                // 上一节点为流程开始节点
                throw new BizException(ResultCode.BIZ_ERROR, "开始节点不可驳回");
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "userTask")) {
                startNode.add(flowElement);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "exclusiveGateway")) {
                selectStartNodeByTargetNode(flowElement, startNode, historyActivities, activities, cancelNode);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                selectStartNodeByTargetNode(flowElement, startNode, historyActivities, activities, cancelNode);
                // The incoming count of element, not of the gateway, decides whether the sibling
                // branches are searched for active nodes to cancel.
                Collection<SequenceFlow> gateWayIncoming = element.getIncoming();
                //只有一个入口的并行网关，表示外层并行网关
                if (gateWayIncoming.size() == 1) {
                    Collection<SequenceFlow> sequenceOut = flowElement.getOutgoing();
                    for (SequenceFlow flow : sequenceOut) {
                        FlowNode outElement = flow.getTarget();
                        if (Objects.equals(outElement.getId(), flowElement.getId())) {
                            continue;
                        }
                        selectCancelNode(outElement, cancelNode, activities);
                    }
                }
            }
        }
    }

    /**
     * Collects non-gateway nodes upstream of element, passing through gateways without recording
     * them. With isAll false it stops at the first layer. Nodes already in allNode are skipped,
     * which also stops revisiting on cycles of task nodes.
     */
    public void selectInAllNode(FlowNode element, List<FlowNode> allNode, boolean isAll, boolean isSkipReviewed) throws BizException {
        Collection<SequenceFlow> sequenceFlow = element.getIncoming();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getSource());
        }
        for (FlowNode flowElement : node) {
            if (allNode.contains(flowElement)) {
                continue;
            }
            if (Objects.equals(flowElement.getElementType().getTypeName(), "exclusiveGateway")) {
                selectInAllNode(flowElement, allNode, isAll, isSkipReviewed);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                selectInAllNode(flowElement, allNode, isAll, isSkipReviewed);
            } else {
                // With isSkipReviewed, the type is read from element, the node whose predecessors
                // are being scanned. When it is 2 ("reviewed"), the predecessor itself is not
                // added, but its own predecessors are still collected with skipping turned off.
                if (isSkipReviewed) {
                    int nodeType = getNodeType(element);
                    if (nodeType == 2) {
                        selectInAllNode(flowElement, allNode, isAll, false);
                        continue;
                    } else {
                        // The contains check above has already excluded flowElement, so this path
                        // simply appends it.
                        if (allNode.contains(flowElement)) {
                            allNode.remove(flowElement);
                        }
                        allNode.add(flowElement);
                        if (isAll) {
                            selectInAllNode(flowElement, allNode, true, isSkipReviewed);
                        }
                    }
                } else {
                    allNode.add(flowElement);
                    if (isAll) {
                        selectInAllNode(flowElement, allNode, true, isSkipReviewed);
                    }
                }
            }
        }
    }

    /**
     * Convenience overload that collects every downstream non-gateway node transitively.
     */
    public void selectOutAllNode(FlowNode element, List<FlowNode> allNode) throws BizException {
        selectOutAllNode(element, allNode, true);
    }

    /**
     * Forward counterpart of selectInAllNode. Example: A → XOR → {B, C}, with B → D, gives [B, C]
     * with isAll false and [B, D, C] with isAll true. Visiting order follows the
     * outgoing-collection order.
     */
    public void selectOutAllNode(FlowNode element, List<FlowNode> allNode, boolean isAll) throws BizException {
        Collection<SequenceFlow> sequenceFlow = element.getOutgoing();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getTarget());
        }
        for (FlowNode flowElement : node) {
            if (allNode.contains(flowElement)) {
                continue;
            }
            if (Objects.equals(flowElement.getElementType().getTypeName(), "exclusiveGateway")) {
                selectOutAllNode(flowElement, allNode, isAll);
            } else if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                selectOutAllNode(flowElement, allNode, isAll);
            } else {
                allNode.add(flowElement);
                if (isAll) {
                    selectOutAllNode(flowElement, allNode, isAll);
                }
            }
        }
    }

    /**
     * 获取历史完成的用户任务节点
     *
     * @param processInstanceId 流程实例ID
     */
    private List<HistoricActivityInstance> historyCompleteUserTaskOrderByDesc(String processInstanceId) {
        // Only finished user-task activities, newest end time first. Emptiness is used to detect
        // that no user node has run yet.
        return historyService.createHistoricActivityInstanceQuery()
                .activityType("userTask")
                .processInstanceId(processInstanceId)
                .finished()
                .orderByHistoricActivityInstanceEndTime().desc()
                .list();
    }

    /**
     * 获取历史完成的节点
     *
     * @param processInstanceId 流程实例ID
     */
    public List<HistoricActivityInstance> historyCompleteTaskOrderByDesc(String processInstanceId) {
        // All finished activities of any type, including gateways and events, newest end time
        // first. Source selection relies on this order.
        return historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId)
                .finished()
                .orderByHistoricActivityInstanceEndTime().desc()
                .list();
    }

    /**
     * 获取历史取消的节点
     *
     * @param processInstanceId 流程实例ID
     */
    private List<HistoricActivityInstance> historyCancelTaskOrderByDesc(String processInstanceId) {
        // Activities ended by cancellation, which rejectToLastNode removes from its history list.
        return historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId)
                .canceled()
                .orderByHistoricActivityInstanceEndTime().desc()
                .list();
    }

    /**
     * 获取已激活的节点(未完成)
     *
     * @param processInstanceId 流程实例ID
     */
    public List<HistoricActivityInstance> activityTask(String processInstanceId) {
        // Historic activity instances without an end time, meaning the currently active activities
        // of any type, in no stated order.
        return historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId)
                .unfinished()
                .list();
    }

    /**
     * 获取节点定义ID（去掉#之后的部分）
     *
     * @param activityInstance 历史活动实例
     */
    public String getActivityId(HistoricActivityInstance activityInstance) {
        // A null instance yields "", which never equals a model element id in the comparisons that
        // use it.
        if (Objects.isNull(activityInstance)) {
            return "";
        }
        return getActivityId(activityInstance.getActivityId());
    }

    /**
     * 获取节点定义ID（去掉#之后的部分）
     *
     * @param key 节点key
     */
    public String getActivityId(String key) {
        // Cuts at the first '#', but only when it is not the first character. Example:
        // "approve#multiInstanceBody" → "approve", while "#x" is returned unchanged. A blank key
        // becomes "".
        if (StringUtils.isBlank(key)) {
            return "";
        }
        if (key.indexOf("#") > 0) {
            return key.substring(0, key.indexOf("#"));
        }
        return key;
    }

    /**
     * Returns 0 when no strategy variable exists for the base key. Otherwise, "after" in the last
     * history entry gives 3 for an inner node ("#addSigner:" in the key) or 4 for the outer node.
     * Anything else, including an empty history, gives 1 or 2.
     */
    public int checkNodeType(String processId, String taskId, String taskDefKey) {
        String taskKey = getActivityId(taskDefKey);
        VariableInstance strategyVariableInstance = runtimeService.createVariableInstanceQuery().processInstanceIdIn(new String[]{processId}).variableName("LORRORIX_TASK_ADD_SIGNER_STRATEGY:" + taskKey).singleResult();
        if (strategyVariableInstance == null) {
            return 0;
        }
        boolean isInnerNode = taskDefKey.contains("#addSigner:");
        String addSignerType = "";
        Task pTask = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(taskKey).singleResult();
        JSONArray taskAddSignerHisNodeInfos = new JSONArray();
        // When no task is open at the base key, the history info is read from the variable bound
        // to the first historic task's activity instance. Otherwise it is read from the open
        // task's local variable.
        if (pTask == null) {
            HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery().processInstanceId(processId).taskDefinitionKey(taskKey).list().get(0);
            HistoricVariableInstance historicVariableInstance = historyService.createHistoricVariableInstanceQuery().processInstanceId(processId).variableName("LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO").activityInstanceIdIn(new String[]{historicTaskInstance.getActivityInstanceId()}).list().get(0);
            String taskAddSignerHisNodeInfoStr = historicVariableInstance.getValue().toString();
            taskAddSignerHisNodeInfos = JSON.parseArray(taskAddSignerHisNodeInfoStr);
        } else {
            taskAddSignerHisNodeInfos = JSONObject.parseArray((String) taskService.getVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO"));
        }
        // Every entry overwrites addSignerType, so only the last entry decides. Example:
        // ["before", "after"] gives "after".
        for (int i = 0; i < taskAddSignerHisNodeInfos.size(); i++) {
            JSONObject taskAddSignerHisNodeInfo = (JSONObject) taskAddSignerHisNodeInfos.get(i);
            addSignerType = taskAddSignerHisNodeInfo.getString("addSignerType");
        }
        if (addSignerType.equals("after")) {
            return isInnerNode ? 3 : 4;
        }
        return isInnerNode ? 1 : 2;
    }

    /**
     * Decides whether an add-signer step can be taken back and, if it can, performs it. Some
     * base-key task must still be active. Type 1 looks at "before" entries, and types 3 and 4 at
     * "after" entries.
     */
    public JSONObject addSignerCanWithdraw(String processId, String taskId, String taskDefKey, int nodeType) throws BizException {
        String taskKey = getActivityId(taskDefKey);
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(taskKey).active().list();
        if (taskList.size() <= 0) {
            throw new BizException(ResultCode.BIZ_ERROR, "取回失败，未找到退回节点");
        }
        VariableInstance strategyVariableInstance = runtimeService.createVariableInstanceQuery().processInstanceIdIn(new String[]{processId}).variableName("LORRORIX_TASK_ADD_SIGNER_STRATEGY:" + taskKey).singleResult();
        String addSignerType = "";
        if (nodeType == 1) {
            addSignerType = "before";
        } else {
            addSignerType = "after";
        }
        Task pTask = taskList.get(0);
        List taskAddSignerHisNodeInfos = JSONObject.parseArray((String) taskService.getVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO"));
        List<JSONObject> taskNodeList = getAddSignerNodeInfos(taskAddSignerHisNodeInfos, addSignerType);
        int index = -1;
        if (nodeType == 4) {
            // 任务后加签，直接取消
        } else {
            // The inner node's position among the same-type entries. If the key appears more than
            // once, the last match wins. Type 4 skips this search because it works on the whole
            // after-signing block.
            for (int i = 0; i < taskNodeList.size(); i++) {
                JSONObject taskAddSignerNodeInfo = taskNodeList.get(i);
                String nodeTaskDefKey = taskAddSignerNodeInfo.getString("taskDefKey");
                if (nodeTaskDefKey.equals(taskDefKey)) {
                    index = i;
                }
            }
            if (index == -1) {
                throw new BizException(ResultCode.BIZ_ERROR, "取回失败，未找到退回节点");
            }
        }
        List<String> addSignerCancelTaskIds = new ArrayList<>();
        if (nodeType == 1) {
            // For "before" signing, the next inner node must still be open. When the withdrawn
            // node is the last one, no check is made and the sub-tasks are rebuilt straight away.
            if (index < taskNodeList.size() - 1) {
                String nodeTaskDefKey = taskNodeList.get(index + 1).getString("taskDefKey");
                List<Task> cancelAddSignerTask = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(nodeTaskDefKey).active().list();
                if (cancelAddSignerTask.size() <= 0) {
                    throw new BizException(ResultCode.BIZ_ERROR, "取回失败，后加签节点已执行");
                }
            }
            return addSignerBack(processId, taskDefKey);
        } else if (nodeType == 4) {
            List<Map> cancelTaskList = new ArrayList<>();
            // For the outer node with "after" signing, the first "after" inner node must still be
            // active. Otherwise the signers have already acted and withdrawal is refused.
            String nodeTaskDefKey = taskNodeList.get(0).getString("taskDefKey");
            List<Task> cancelAddSignerTask = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(nodeTaskDefKey).active().list();
            if (cancelAddSignerTask.size() > 0) {
                // Deletes the open child tasks of the withdrawn task, restarts its node, then
                // cancels the unfinished activity instance that still references the old task
                // before deleting it.
                cancelAddSignerTask = taskService.createTaskQuery().processInstanceId(processId).taskParentTaskId(taskId).active().list();
                cancelAddSignerTask.forEach(task -> {
                    taskService.createComment(task.getId(), processId, "return@@:" + "取回");
                    taskService.deleteTask(task.getId(), "取回");
                    addSignerCancelTaskIds.add(task.getId());
                });
                ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(processId);
                modification.startBeforeActivity(taskDefKey).execute();
                taskService.createComment(taskId, processId, "return@@:" + "取回");
                List<HistoricActivityInstance> historicActivityInstanceList = historyService.createHistoricActivityInstanceQuery().processInstanceId(processId).unfinished().list();
                historicActivityInstanceList.forEach(activityInstance -> {
                    if (taskId.equals(activityInstance.getTaskId())) {
                        runtimeService.createProcessInstanceModification(processId).cancelActivityInstance(activityInstance.getId()).execute();
                    }
                });
                taskService.deleteTask(taskId, "取回");
                Map c = new HashMap<>();
                c.put("taskId", taskId);
                c.put("taskDefKey", taskDefKey);
                c.put("processId", processId);
                cancelTaskList.add(c);
                JSONObject r = new JSONObject();
                r.put("cancelTask", cancelTaskList);
                r.put("addSignerCancelTaskIds", addSignerCancelTaskIds);
                return r;
            } else {
                throw new BizException(ResultCode.BIZ_ERROR, "取回失败，后加签节点已执行");
            }
        } else {
            // Type 3 with a following inner node: only allowed while that node's task is open.
            // When the withdrawn node is the last one, the null return lets withdraw use the
            // graph-based path.
            if (index < taskNodeList.size() - 1) {
                String nodeTaskDefKey = taskNodeList.get(index + 1).getString("taskDefKey");
                List<Task> cancelAddSignerTask = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(nodeTaskDefKey).active().list();
                if (cancelAddSignerTask.size() > 0) {
                    return addSignerBack(processId, taskDefKey);
                } else {
                    throw new BizException(ResultCode.BIZ_ERROR, "取回失败，后加签节点已执行");
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the add-signer sub-tasks from the withdrawn inner node onward. Example: "before"
     * entries [s1, s2, s3] with taskDefKey s2 gives index 1, so s2 and s3 are recreated. The
     * single open base-key task is the parent.
     */
    public JSONObject addSignerBack(String processId, String taskDefKey) throws BizException {
        String taskKey = getActivityId(taskDefKey);
        VariableInstance strategyVariableInstance = runtimeService.createVariableInstanceQuery().processInstanceIdIn(new String[]{processId}).variableName("LORRORIX_TASK_ADD_SIGNER_STRATEGY:" + taskKey).singleResult();
        String addSignerType = "";
        Task pTask = taskService.createTaskQuery().processInstanceId(processId).taskDefinitionKey(taskKey).singleResult();
        List taskAddSignerHisNodeInfos = JSONObject.parseArray((String) taskService.getVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO"));
        // The last history entry's type selects which entries count, as in checkNodeType.
        for (int i = 0; i < taskAddSignerHisNodeInfos.size(); i++) {
            JSONObject taskAddSignerNodeInfo = (JSONObject) taskAddSignerHisNodeInfos.get(i);
            addSignerType = taskAddSignerNodeInfo.getString("addSignerType");
        }
        // The strategy variable holds a JSON array aligned by position with the full history list,
        // and the material builder indexes into it that way.
        JSONArray strategyList = (JSONArray) strategyVariableInstance.getValue();
        List<JSONObject> taskNodeList = getAddSignerNodeInfos(taskAddSignerHisNodeInfos, addSignerType);
        int index = -1;
        for (int i = 0; i < taskNodeList.size(); i++) {
            JSONObject taskAddSignerNodeInfo = taskNodeList.get(i);
            String nodeTaskDefKey = taskAddSignerNodeInfo.getString("taskDefKey");
            if (nodeTaskDefKey.equals(taskDefKey)) {
                index = i;
            }
        }
        if (index == -1) {
            throw new BizException(ResultCode.BIZ_ERROR, "退回失败，未找到退回节点");
        }
        List<JSONObject> preNodeList = new ArrayList<>();
        for (int i = index; i < taskNodeList.size(); i++) {
            JSONObject taskAddSignerNodeInfo = taskNodeList.get(i);
            preNodeList.add(taskAddSignerNodeInfo);
        }
        // Every child of the parent is deleted with a "取回" comment before any replacement is
        // created, so old and new sub-tasks never coexist.
        List<Task> cancelTask = taskService.createTaskQuery().processInstanceId(processId).taskParentTaskId(pTask.getId()).list();
        List<String> addSignerCancelTaskIds = new ArrayList<>();
        cancelTask.forEach(task -> {
            taskService.createComment(task.getId(), processId, "return@@:" + "取回");
            taskService.deleteTask(task.getId(), "取回");
            addSignerCancelTaskIds.add(task.getId());
        });
        JSONArray newSubTaskInfos = addSignerBackBeforeMaterial(processId, pTask, strategyList, taskAddSignerHisNodeInfos, preNodeList);
        JSONObject result = new JSONObject();
        result.put("addSignerCancelTaskIds", addSignerCancelTaskIds);
        result.put("newSubTaskInfos", newSubTaskInfos);
        result.put("processId", processId);
        log.info("backBeforeMaterial:{}", result.toJSONString());
        return result;
    }

    /**
     * Clears the parent's node-info variable first, because each per-node call appends to it. The
     * strategy for each node is taken at that node's position in the full history list, found with
     * equals-based indexOf.
     */
    public JSONArray addSignerBackBeforeMaterial(String processId, Task pTask, JSONArray strategyList, List taskAddSignerHisNodeInfos, List<JSONObject> preNodeList) {
        taskService.setVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_NODE_INFO", null);
        JSONArray subTaskInfos = new JSONArray();
        for (JSONObject preNode : preNodeList) {
            JSONObject strategy = strategyList.getJSONObject(taskAddSignerHisNodeInfos.indexOf(preNode));
            subTaskInfos.add(addSignerBackBeforeMaterial(processId, pTask, preNode, strategy));
        }
        return subTaskInfos;
    }

    /**
     * Creates one standalone child task of pTask per recorded sub-task and appends a node
     * descriptor to pTask's node-info variable. Both the sub-tasks and the parent's status are set
     * to WAIT.
     */
    public JSONObject addSignerBackBeforeMaterial(String processId, Task pTask, JSONObject taskAddSignerHisNodeInfo, JSONObject strategy) {
        String addSignerType = taskAddSignerHisNodeInfo.getString("addSignerType");
        String processorType = taskAddSignerHisNodeInfo.getString("processorType");
        String approvedUserNo = "";
        String approvedRoleCode = "";
        // Missing approval fields stay "", so the descriptors always carry both keys.
        if (strategy.containsKey("approvedUserNo")) {
            approvedUserNo = strategy.getString("approvedUserNo");
        }
        if (strategy.containsKey("approvedRoleCode")) {
            approvedRoleCode = strategy.getString("approvedRoleCode");
        }
        String taskDefKey = taskAddSignerHisNodeInfo.getString("taskDefKey");
        String nodeName = taskAddSignerHisNodeInfo.getString("nodeName");
        JSONArray subTaskInfos = taskAddSignerHisNodeInfo.getJSONArray("subTaskInfos");
        List newSubTaskInfos = new ArrayList();
        for (Object subTaskInfo : subTaskInfos) {
            JSONObject taskInfo = (JSONObject) subTaskInfo;
            // A fresh random id is used for each task. Due date, priority and definition data are
            // copied from the parent, and the assignee is set only when processorType is "user".
            TaskEntity newTaskEntity = (TaskEntity) taskService.newTask(IdUtil.fastSimpleUUID());
            newTaskEntity.setProcessInstanceId(processId);
            if (StringUtils.equals(processorType, "user")) {
                newTaskEntity.setAssignee(taskInfo.getString("taskAssignee"));
            }
            newTaskEntity.setName(nodeName);
            newTaskEntity.setParentTaskId(pTask.getId());
            newTaskEntity.setDescription("@@addSigner:" + nodeName);
            newTaskEntity.setDueDate(pTask.getDueDate());
            newTaskEntity.setCaseExecutionId(pTask.getCaseExecutionId());
            newTaskEntity.setPriority(pTask.getPriority());
            newTaskEntity.setProcessDefinitionId(pTask.getProcessDefinitionId());
            newTaskEntity.setTaskDefinitionKey(taskDefKey);
            taskService.saveTask(newTaskEntity);
            // The type markers are stored on the new task itself so later steps can tell how it
            // was created.
            taskService.setVariableLocal(newTaskEntity.getId(), "ADD_SIGNER_TYPE", addSignerType);
            taskService.setVariableLocal(newTaskEntity.getId(), "PROCESSOR_TYPE", processorType);
            JSONObject subTask = new JSONObject();
            subTask.put("taskId", newTaskEntity.getId());
            subTask.put("status", BpmTaskStatusEnum.WAIT.getStatus());
            subTask.put("addSignerType", addSignerType);
            subTask.put("processorType", processorType);
            subTask.put("approvedUserNo", approvedUserNo);
            subTask.put("approvedRoleCode", approvedRoleCode);
            subTask.put("nodeName", nodeName);
            subTask.put("taskDefinitionKey", newTaskEntity.getTaskDefinitionKey());
            if (StringUtils.equals(processorType, "user")) {
                subTask.put("taskAssignee", taskInfo.getString("taskAssignee"));
            }
            newSubTaskInfos.add(subTask);
        }
        JSONObject subTaskInfo = new JSONObject();
        subTaskInfo.put("nodeName", nodeName);
        subTaskInfo.put("subTaskInfos", newSubTaskInfos);
        subTaskInfo.put("taskDefKey", taskDefKey);
        subTaskInfo.put("addSignerType", addSignerType);
        subTaskInfo.put("processorType", processorType);
        subTaskInfo.put("pTaskId", pTask.getId());
        subTaskInfo.put("strategy", strategy);
        subTaskInfo.put("status", BpmTaskStatusEnum.WAIT.getStatus());
        taskService.setVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_STATUS", BpmTaskStatusEnum.WAIT.getStatus());
        // The stored text is parsed, or a new list is used when the variable is null (for example,
        // just after the clearing above), then the descriptor is appended and written back as JSON
        // text.
        List taskAddSignerNodeInfos = JSONObject.parseArray((String) taskService.getVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_NODE_INFO"));
        if (taskAddSignerNodeInfos == null) {
            taskAddSignerNodeInfos = new ArrayList();
        }
        taskAddSignerNodeInfos.add(subTaskInfo);
        taskService.setVariableLocal(pTask.getId(), "LORRORIX_TASK_ADD_SIGNER_NODE_INFO", JSONObject.toJSONString(taskAddSignerNodeInfos));
        return subTaskInfo;
    }

    /**
     * Keeps the entries whose "addSignerType" equals the given type, preserving their order.
     * Example: [before, after, before] filtered by "before" gives entries one and three.
     */
    public List<JSONObject> getAddSignerNodeInfos(List taskAddSignerHisNodeInfos, String addSignerType) {
        List r = new LinkedList();
        for (Object taskAddSignerNodeObj : taskAddSignerHisNodeInfos) {
            JSONObject taskAddSignerNodeInfo = (JSONObject) taskAddSignerNodeObj;
            String type = taskAddSignerNodeInfo.getString("addSignerType");
            if (type.equals(addSignerType)) {
                r.add(taskAddSignerNodeInfo);
            }
        }
        return r;
    }

    /**
     * For a task newly created at a definition key, this copies the add-signer history from the
     * latest finished task at that key. When the last entry is "after", it recreates that node's
     * sub-tasks under the new task.
     */
    public JSONObject addSignerBackBeforeMaterial(String processId, Task newTask) {
        // Sorted by start time, newest first, with the first element taken. Null means the key
        // never finished before, so there is nothing to carry over.
        HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery().processInstanceId(processId).taskDefinitionKey(newTask.getTaskDefinitionKey()).finished().orderByHistoricActivityInstanceStartTime().desc().list().stream().findFirst().orElse(null);
        if (historicTaskInstance != null) {
            HistoricVariableInstance historicVariableInstance = historyService.createHistoricVariableInstanceQuery().processInstanceId(processId).variableName("LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO").activityInstanceIdIn(new String[]{historicTaskInstance.getActivityInstanceId()}).singleResult();
            HistoricVariableInstance strategyVariableInstance = historyService.createHistoricVariableInstanceQuery().processInstanceId(processId).variableName("LORRORIX_TASK_ADD_SIGNER_STRATEGY:" + newTask.getTaskDefinitionKey()).singleResult();
            if (historicVariableInstance != null) {
                HistoricVariableInstance addSignerTypeVariableInstance = historyService.createHistoricVariableInstanceQuery().processInstanceId(processId).variableName("ADD_SIGNER_TYPE").activityInstanceIdIn(new String[]{historicTaskInstance.getActivityInstanceId()}).singleResult();
                HistoricVariableInstance processorTypeVariableInstance = historyService.createHistoricVariableInstanceQuery().processInstanceId(processId).variableName("PROCESSOR_TYPE").activityInstanceIdIn(new String[]{historicTaskInstance.getActivityInstanceId()}).singleResult();
                String taskAddSignerHisNodeInfoStr = historicVariableInstance.getValue().toString();
                JSONArray taskAddSignerHisNodeInfos = JSON.parseArray(taskAddSignerHisNodeInfoStr);
                JSONArray strategyList = (JSONArray) strategyVariableInstance.getValue();
                // Only the last strategy and the last history entry are used, matching the newest
                // add-signer node.
                JSONObject strategy = strategyList.getJSONObject(strategyList.size() - 1);
                JSONObject taskAddSignerHisNodeInfo = taskAddSignerHisNodeInfos.getJSONObject(taskAddSignerHisNodeInfos.size() - 1);
                String addSignerType = taskAddSignerHisNodeInfo.getString("addSignerType");
                String processorType = taskAddSignerHisNodeInfo.getString("processorType");
                taskService.setVariableLocal(newTask.getId(), "LORRORIX_TASK_ADD_SIGNER_HIS_NODE_INFO", taskAddSignerHisNodeInfoStr);
                if (addSignerType.equals("after")) {
                    return addSignerBackBeforeMaterial(processId, newTask, taskAddSignerHisNodeInfo, strategy);
                }
            }
        }
        return null;
    }

    /**
     * Jumps the instance to the user task targetTask ran on. gateWayOpenType 1 keeps parallel
     * branches that do not lead to the target running. Any other value cancels every active
     * activity. The map returned lists cancelled tasks, tasks at or before the target (fTaskList),
     * other tasks (cTaskList) and cancelled activities (cActList).
     */
    public Map specifyNodeApproval(String processInstanceId, HistoricTaskInstance targetTask, String message, int gateWayOpenType, TaskDTO taskDTO) throws BizException {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "工作流不存在,请检查后重试");
        }
        BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(processInstance.getProcessDefinitionId());
        String taskDefKey = targetTask.getTaskDefinitionKey();
        FlowNode element = (FlowNode) bpmnModelInstance.getModelElementById(taskDefKey);
        if (element == null) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "任务节点不存在,请检查后重试");
        }
        if (!Objects.equals(element.getElementType().getTypeName(), "userTask")) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "非任务节点,请检查后重试");
        }
        List<FlowNode> allNodes = new ArrayList<>();
        // 目标驳回的节点之前的所有节点
        selectInAllNode(element, allNodes, true, true);
        allNodes.add(element);
        List<Map> cancelTaskList = new ArrayList<>();
        List<Map> fTaskList = new ArrayList<>();
        List<Map> cTaskList = new ArrayList<>();
        List<Map> c1TaskList = new ArrayList<>();
        List<Map> cActList = new ArrayList<>();
        Set<String> taskMultiInstanceBodyIdSet = new HashSet<>();
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstanceId).active().list();
        ProcessInstanceModificationBuilder modification = runtimeService.createProcessInstanceModification(processInstanceId);
        List<Execution> executionList = runtimeService.createExecutionQuery().processInstanceId(processInstanceId).active().list();
        // Keeps only executions that sit on a concrete activity instance, the ones whose instance
        // ids can be cancelled.
        executionList = executionList.stream().filter(e -> (((ExecutionEntity) e).getActivityId() != null && ((ExecutionEntity) e).getActivityInstanceId() != null)).collect(Collectors.toList());
        // Full reset: every active task gets a "cancel@@:" comment, every execution's activity
        // instance is cancelled and recorded, and the target is started, with multi-instance
        // handling.
        if (gateWayOpenType != 1) {
            for (Task task : taskList) {
                taskService.createComment(task.getId(), processInstanceId, "cancel@@:" + message);
            }
            for (Execution e : executionList) {
                Map c = new HashMap();
                c.put("nodeDefKey", ((ExecutionEntity) e).getActivityId());
                c.put("activityInstanceId", ((ExecutionEntity) e).getActivityInstanceId());
                modification.cancelActivityInstance(((ExecutionEntity) e).getActivityInstanceId());
                cActList.add(c);
            }
            startBeforeActivity(modification, element);
        }
        // Finds joins downstream of the target whose other branches need tokens. In full-reset
        // mode, the gateway starts for those branches are queued on this same modification.
        SpecifyNodeApprovalGateWay snGateWay = doGateWay(element, processInstanceId, gateWayOpenType, null, modification);
        for (Task task : taskList) {
            Map c = new HashMap();
            c.put("taskId", task.getId());
            c.put("taskDefKey", task.getTaskDefinitionKey());
            c.put("taskName", task.getName());
            c.put("assignee", task.getAssignee());
            c.put("processId", processInstanceId);
            cancelTaskList.add(c);
            // 任务节点属于目标节点之前的节点时归入fTaskList，否则归入c1TaskList
            if (allNodes.stream().anyMatch(flowNode -> flowNode.getId().equals(getActivityId(task.getTaskDefinitionKey())))) {
                fTaskList.add(c);
            } else {
                c1TaskList.add(c);
            }
        }
        // 处理网关内容
        if (gateWayOpenType == 1) {
            // Executions on the other branches of each downstream join are set aside, so that only
            // the path leading to the target is cancelled.
            List<Execution> otherBranchExecutions = new ArrayList<>();
            for (SpecifyNodeApprovalGateWay.Gateway gateway : snGateWay.getGatewayList()) {
                int gateWaySize = gateway.getOtherWayList().size();
                if (gateWaySize > 0) {
                    for (FlowNode f : gateway.getOtherWayList()) {
                        List<FlowNode> branchNodes = new ArrayList<>();
                        selectInAllNode(f, branchNodes, true, false);
                        branchNodes.add(f);
                        executionList.forEach(e -> {
                            String actId = getActivityId(((ExecutionEntity) e).getActivityId());
                            if (branchNodes.stream().anyMatch(node -> node.getId().equals(actId))) {
                                otherBranchExecutions.add(e);
                            }
                        });
                    }
                }
            }
            // executionList是所有活动的节点-需要移除的其他分支的节点
            List<Execution> finalExecutionList = new ArrayList<>();
            finalExecutionList.addAll(executionList);
            otherBranchExecutions.forEach(e -> {
                finalExecutionList.remove(e);
            });
            // In this mode, cancelTaskList is rebuilt to hold only the tasks actually cancelled,
            // not every active task.
            cancelTaskList = new ArrayList<>();
            ActivityInstance tree = runtimeService.getActivityInstance(processInstanceId);
            for (Execution e : finalExecutionList) {
                if (((ExecutionEntity) e).getActivityId() == null && ((ExecutionEntity) e).getActivityInstanceId() != null) {
                    continue;
                }
                List<Task> executionTaskList = new ArrayList<>();
                // The history record of the execution's activity instance supplies the task id.
                // For non-task activities it is null, and no task or child tasks are handled.
                String tId = historyService.createHistoricActivityInstanceQuery().activityInstanceId(((ExecutionEntity) e).getActivityInstanceId()).singleResult().getTaskId();
                Task task = null;
                if (tId != null) {
                    task = taskService.createTaskQuery().processInstanceId(processInstanceId).taskId(tId).singleResult();
                }
                if (task != null) {
                    executionTaskList = taskService.createTaskQuery().processInstanceId(processInstanceId).taskParentTaskId(task.getId()).list();
                    // Open child tasks are cancelled by definition key in their own modifications,
                    // which execute immediately, before the main one.
                    executionTaskList.forEach(t -> {
                        runtimeService.createProcessInstanceModification(processInstanceId).cancelAllForActivity(t.getTaskDefinitionKey()).execute();
                    });
                    executionTaskList.add(task);
                }
                //判断执行节点是否为多实例节点
                Collection<MultiInstanceLoopCharacteristics> childElementsByType = bpmnModelInstance.getModelElementById(((ExecutionEntity) e).getActivityId()).getChildElementsByType(MultiInstanceLoopCharacteristics.class);
                //子节点中存在多实例节点，且任务节点不为空
                if (CollUtil.isNotEmpty(childElementsByType) && task != null) {
                    //查找多实例包围节点
                    String multiInstanceBodyId = findMultiInstanceBodyId(tree, ((ExecutionEntity) e).getActivityId());
                    if (!taskMultiInstanceBodyIdSet.contains(multiInstanceBodyId)) {
                        modification.cancelActivityInstance(multiInstanceBodyId);
                        //同一多实例包围节点只取消一次
                        taskMultiInstanceBodyIdSet.add(multiInstanceBodyId);
                    }
                } else {
                    Map c = new HashMap();
                    c.put("nodeDefKey", ((ExecutionEntity) e).getActivityId());
                    c.put("activityInstanceId", ((ExecutionEntity) e).getActivityInstanceId());
                    modification.cancelActivityInstance(((ExecutionEntity) e).getActivityInstanceId());
                    cActList.add(c);
                }
                // The caller's own task is commented as an explicit return, and all other
                // cancelled tasks as automatic returns.
                if (taskDTO.getTaskId().equals(tId)) {
                    taskService.createComment(tId, processInstanceId, "return@@:" + message);
                } else {
                    taskService.createComment(tId, processInstanceId, "autoreturn@@:" + message);
                }
                if (task != null) {
                    for (Task t : executionTaskList) {
                        Map c = new HashMap();
                        c.put("taskId", t.getId());
                        c.put("taskDefKey", t.getTaskDefinitionKey());
                        c.put("taskName", t.getName());
                        c.put("assignee", t.getAssignee());
                        c.put("processId", processInstanceId);
                        cancelTaskList.add(c);
                    }
                }
            }
            startBeforeActivity(modification, element);
            modification.execute();
            // After the main jump, a branch of a join with no execution left gets the join gateway
            // started on its behalf, so the join does not wait on that branch.
            for (SpecifyNodeApprovalGateWay.Gateway gateway : snGateWay.getGatewayList()) {
                //是否存在其他分支
                int gateWaySize = gateway.getOtherWayList().size();
                if (gateWaySize > 0) {
                    for (FlowNode f : gateway.getOtherWayList()) {
                        //其他分支包含的节点
                        List<FlowNode> branchNodes = new ArrayList<>();
                        selectInAllNode(f, branchNodes, true, false);
                        branchNodes.add(f);
                        //当前该分支存在执行节点
                        AtomicBoolean hasMatch = new AtomicBoolean(false);
                        executionList.forEach(e -> {
                            String actId = getActivityId(((ExecutionEntity) e).getActivityId());
                            if (branchNodes.stream().anyMatch(node -> node.getId().equals(actId))) {
                                hasMatch.set(true);
                            }
                        });
                        if (!hasMatch.get()) {
                            //执行激活其他分支
                            runtimeService.createProcessInstanceModification(processInstanceId).startBeforeActivity(gateway.getGatewayNode().getId()).execute();
                        }
                    }
                }
            }
        } else {
            modification.execute();
        }
        // Active tasks on other branches of downstream joins are moved into fTaskList, and
        // cTaskList keeps what remains. Equality is by map contents, so matching is value-based.
        if (snGateWay.getGatewayList().size() > 0) {
            for (SpecifyNodeApprovalGateWay.Gateway gateway : snGateWay.getGatewayList()) {
                for (FlowNode node : gateway.getOtherWayList()) {
                    List<FlowNode> branchNodes = new ArrayList<>();
                    selectInAllNode(node, branchNodes, true, true);
                    branchNodes.add(node);
                    c1TaskList.forEach(t -> {
                        if (branchNodes.stream().anyMatch(flowNode -> flowNode.getId().equals(getActivityId((String) (t.get("taskDefKey")))))) {
                            fTaskList.add(t);
                        }
                    });
                }
            }
        }
        cTaskList = c1TaskList.stream().filter(e -> !fTaskList.contains(e)).collect(Collectors.toList());
        Map r = new HashMap();
        r.put("cancelTask", cancelTaskList);
        r.put("fTaskList", fTaskList);
        r.put("cTaskList", cTaskList);
        r.put("cActList", cActList);
        return r;
    }

    public String genLastBackTask(List<Map> cActList, ProcessInstance processInstance) throws BizException {
        //最后一个被驳回的节点
        List<FlowNode> userTaskNodeList = new ArrayList<>();
        List<FlowNode> gateWayNodeList = new ArrayList<>();
        for (Map m : cActList) {
            String nodeDefKey = ((String) m.get("nodeDefKey"));
            BpmnModelInstance bpmnModelInstance = repositoryService.getBpmnModelInstance(processInstance.getProcessDefinitionId());
            FlowNode element = (FlowNode) bpmnModelInstance.getModelElementById(nodeDefKey);
            if (Objects.equals(element.getElementType().getTypeName(), "userTask")) {
                userTaskNodeList.add(element);
            } else if (Objects.equals(element.getElementType().getTypeName(), "parallelGateway")) {
                gateWayNodeList.add(element);
            }
        }
        List<FlowNode> lastBackTaskNodeList = new ArrayList<>();
        // Example: cancelled gateway G fed by A and B, with B also cancelled. A's nodes {A and its
        // predecessors} contain no cancelled user task, so A qualifies, giving "A#@@finished,B" if
        // A finished. Set order is unspecified.
        for (FlowNode gw : gateWayNodeList) {
            List<FlowNode> inNodes = new ArrayList<>();
            selectInAllNode(gw, inNodes, false, false);
            for (FlowNode f : inNodes) {
                List<FlowNode> allNodes = new ArrayList<>();
                selectInAllNode(f, allNodes, false, false);
                allNodes.add(f);
                boolean isEnd = true;
                for (FlowNode uf : userTaskNodeList) {
                    if (allNodes.contains(uf)) {
                        isEnd = false;
                    }
                }
                if (isEnd) {
                    lastBackTaskNodeList.add(f);
                }
            }
        }
        List<FlowNode> finishedLastBackTaskNodeList = new ArrayList<>();
        for (FlowNode f : lastBackTaskNodeList) {
            // A candidate is marked as finished only if history holds at least one completed
            // instance of it in this process.
            if (historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstance.getId()).activityId(f.getId()).finished().count() > 0) {
                finishedLastBackTaskNodeList.add(f);
            }
        }
        Set<String> lastTaskDef = new HashSet<>();
        finishedLastBackTaskNodeList.forEach(t -> {
            //已完成的节点标识为finished
            lastTaskDef.add(getActivityId(t.getId()) + "#@@finished");
        });
        userTaskNodeList.forEach(t -> {
            lastTaskDef.add(getActivityId(t.getId()));
        });
        return String.join(",", lastTaskDef);
    }

    /**
     * Appends one entry pairing the first task key of a rejection with its "last back" string to
     * the stored list, then saves the whole list.
     */
    public void updateBackStrategy(String processId, String firstTaskKey, String lastTaskDefKey) {
        JSONObject backStrategy = new JSONObject();
        backStrategy.put("LORRORIX_BACK_LATESTTASKID", lastTaskDefKey);
        backStrategy.put("LORRORIX_BACK_FIRSTTASKID", firstTaskKey);
        JSONArray backStrategyList = getBackStrategy(processId);
        backStrategyList.add(backStrategy);
        updateBackStrategy(processId, backStrategyList);
    }

    /**
     * Both variables are written on every save. The latest-task variable holds the full list JSON,
     * or "" when the list is empty, and the strategies variable always holds the list JSON.
     */
    public void updateBackStrategy(String processId, JSONArray backStrategyList) {
        if (backStrategyList.size() > 0) {
            runtimeService.setVariable(processId, "LORRORIX_BACK_LATESTTASKID", backStrategyList.toJSONString());
        } else {
            runtimeService.setVariable(processId, "LORRORIX_BACK_LATESTTASKID", "");
        }
        runtimeService.setVariable(processId, "LORRORIX_BACK_STRATEGYS", backStrategyList.toJSONString());
    }

    /**
     * An absent variable gives an empty array, so callers can append without a null check.
     */
    public JSONArray getBackStrategy(String processId) {
        JSONArray backStrategyList = new JSONArray();
        Object backStrategys = runtimeService.getVariable(processId, "LORRORIX_BACK_STRATEGYS");
        if (backStrategys != null) {
            backStrategyList = JSONArray.parseArray(backStrategys.toString());
        }
        return backStrategyList;
    }

    /**
     * The default type is 1. Within "actions" (for example "vote:x;reviewed:y"), the last
     * "reviewed" or "vote" prefix wins, giving 2 or 3. An explicit "nodeType" property overrides
     * both.
     */
    public int getNodeType(FlowNode element) {
        JSONObject result = getNodeProperties(element);
        int nodeType = 1;
        if (result.containsKey("actions")) {
            String actions = result.getString("actions");
            String[] actionsArr = actions.split(";");
            for (String action : actionsArr) {
                String v = action.split(":")[0];
                if (v.equals("reviewed")) {
                    nodeType = 2;
                } else if (v.equals("vote")) {
                    // 表决节点
                    nodeType = 3;
                }
            }
        }
        if (result.containsKey("nodeType")) {
            nodeType = result.getIntValue("nodeType");
        }
        return nodeType;
    }

    /**
     * Reads camunda:property name/value pairs, but only when the element has exactly one
     * camunda:properties block. For duplicate names the later value is kept, and an empty object
     * means no properties.
     */
    public JSONObject getNodeProperties(FlowNode element) {
        JSONObject result = new JSONObject();
        ExtensionElements extensionElements = element.getExtensionElements();
        if (extensionElements != null) {
            Query<ModelElementInstance> elementsQuery = extensionElements.getElementsQuery();
            if (elementsQuery != null && elementsQuery.filterByType(CamundaProperties.class).count() == 1) {
                Collection<CamundaProperty> camundaProperties = elementsQuery.filterByType(CamundaProperties.class).singleResult().getCamundaProperties();
                if (CollUtil.isNotEmpty(camundaProperties)) {
                    for (CamundaProperty camundaProperty : camundaProperties) {
                        result.put(camundaProperty.getCamundaName(), camundaProperty.getCamundaValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts a user task either as a whole multi-instance body ("<id>#multiInstanceBody") or as a
     * plain activity. The element must be a UserTask, because the cast happens before the try, and
     * any failure during lookup falls back to the plain start.
     */
    public void startBeforeActivity(ProcessInstanceModificationBuilder modification, FlowNode element) {
        UserTask userTask = (UserTask) element;
        MultiInstanceLoopCharacteristics loopCharacteristics = null;
        try {
            Collection<MultiInstanceLoopCharacteristics> childElementsByType = userTask.getChildElementsByType(MultiInstanceLoopCharacteristics.class);
            Iterator iterator = childElementsByType.iterator();
            while (iterator.hasNext()) {
                MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = (MultiInstanceLoopCharacteristics) iterator.next();
                log.info("DelegateExecution multiInstanceLoopCharacteristics: {}", multiInstanceLoopCharacteristics.getId());
                loopCharacteristics = multiInstanceLoopCharacteristics;
                // Stops at the first loop-characteristics child found.
                if (loopCharacteristics != null) break;
            }
        } catch (Exception e) {
            modification.startBeforeActivity(element.getId());
            return;
        }
        if (loopCharacteristics == null) {
            modification.startBeforeActivity(element.getId());
            return;
        }
        String key = element.getId() + "#multiInstanceBody";
        modification.startBeforeActivity(key);
    }

    /**
     * Records the downstream joins and their other branches. Outside mode 1, it queues one gateway
     * start per other branch, so each such branch supplies a token to the join.
     */
    public SpecifyNodeApprovalGateWay doGateWay(FlowNode element, String processInstanceId, int gateWayOpenType, List<Execution> executionList, ProcessInstanceModificationBuilder modification) throws BizException {
        SpecifyNodeApprovalGateWay snGateWay = new SpecifyNodeApprovalGateWay(element);
        getOutParallelGateway(snGateWay, element);
        if (snGateWay.getGatewayList().size() > 0) {
            for (SpecifyNodeApprovalGateWay.Gateway gateway : snGateWay.getGatewayList()) {
                int gateWaySize = gateway.getOtherWayList().size();
                //处理其他分支流程
                if (gateWaySize > 0) {
                    if (gateWayOpenType != 1) {
                        for (int i = 0; i < gateWaySize; i++) {
                            //为每个其他分支激活一次网关
                            modification.startBeforeActivity(gateway.getGatewayNode().getId());
                        }
                    }
                }
            }
        }
        return snGateWay;
    }

    //沿第一条出线查找汇聚的并行网关，记录其他分支
    public FlowNode getOutParallelGateway(SpecifyNodeApprovalGateWay snGateWay, FlowNode element) throws BizException {
        // Follows the first outgoing flow chain from element. Each join with several incoming
        // flows is recorded along with its sources that do not lead back to the base node. The
        // recursion only ever returns null, so callers read snGateWay instead.
        Collection<SequenceFlow> sequenceFlow = element.getOutgoing();
        Iterator<SequenceFlow> entries = sequenceFlow.iterator();
        List<FlowNode> node = new ArrayList<>();
        while (entries.hasNext()) {
            SequenceFlow flow = entries.next();
            node.add(flow.getTarget());
        }
        for (FlowNode flowElement : node) {
            if (Objects.equals(flowElement.getElementType().getTypeName(), "parallelGateway")) {
                if (flowElement.getIncoming().size() > 1) {
                    List<FlowNode> otherWayList = new ArrayList<>();
                    for (SequenceFlow sf : flowElement.getIncoming()) {
                        if (sf.getSource().equals(snGateWay.getBaseNode())) {
                            continue;
                        }
                        List<FlowNode> allNode = new ArrayList<>();
                        selectInAllNode(sf.getSource(), allNode, true, true);
                        allNode.add(sf.getSource());
                        //如果其他分支包含目标驳回节点，则该节点不做处理
                        if (!allNode.contains(snGateWay.getBaseNode())) {
                            otherWayList.add(sf.getSource());
                        }
                    }
                    if (otherWayList.size() > 0) snGateWay.addGateway(otherWayList, flowElement);
                }
            }
            return getOutParallelGateway(snGateWay, flowElement);
        }
        return null;
    }

    /**
     * 递归查找目标节点所在的 multiInstanceBody
     *
     * @param node     当前节点
     * @param targetId 目标 activityId
     * @return multiInstanceBody 的活动实例 id；未找到返回 null
     */
    private String findMultiInstanceBodyId(ActivityInstance node, String targetId) {
        // 检查当前节点是否为目标的 multiInstanceBody
        if (StrUtil.equals(node.getActivityId(), targetId + "#multiInstanceBody")) {
            return node.getId();
        }
        // 遍历子节点
        if (node.getChildActivityInstances() != null) {
            // Depth-first search of the activity-instance tree. When a match lies under a node
            // that is itself a multi-instance body, that enclosing body's id is returned, so
            // nested bodies resolve outward. Example: body(X) → body(approve) → approve gives
            // body(X)'s id.
            for (ActivityInstance child : node.getChildActivityInstances()) {
                String found = findMultiInstanceBodyId(child, targetId);
                if (found != null) {
                    // 当前节点也是 body 时，返回当前节点 id
                    if (node.getActivityId() != null && node.getActivityId().endsWith("#multiInstanceBody")) {
                        return node.getId(); // 向上返回父 body id
                    }
                    return found;
                }
            }
        }
        return null;
    }
}
