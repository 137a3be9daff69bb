/*
 * Turns an in-memory method flow graph into a storage entity ready to be saved. buildGraphStore
 * fills the index, naming, statistics and audit fields, and calls serializeGraph for the
 * full-graph JSON. serializeGraph writes graph metadata, then each node through serializeNode
 * (which in turn uses serializeProcessNodeMeta), each edge through serializeEdge, then optional
 * HTTP data and counts. It then runs validate over the assembled tree before writing the string.
 * validate only logs warnings, and any serialization failure is logged and replaced by "{}", so
 * building an entity never fails on bad graph content.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.util.UrlPathConverter;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 图汇总管理器
 * <p>
 * 将 MethodFlowGraph 聚合对象持久化为 LowcodeCodeVisualGraphStoreEntity。
 * 负责：
 * <ul>
 *   <li>graphModel 序列化为整图 JSON</li>
 *   <li>校验节点/边数量、BEGIN/END 节点存在性</li>
 *   <li>填充主键索引字段（taskId, projectId, methodKey, graphType, sourceGraphVersion）</li>
 *   <li>填充统计缓存字段（paradigmLevel, codeLayer, nodeCount, edgeCount, recursiveRefCount）</li>
 *   <li>填充处理链相关字段（processConfJson, componentSummary）</li>
 *   <li>graphJson 初始为空</li>
 *   <li>layoutStatus 初始化为 UN_LAYOUT</li>
 * </ul>
 */
@Component
public class GraphAssembleManager {

    private static final Logger log = LoggerFactory.getLogger(GraphAssembleManager.class);

    /**
     * 从 MethodFlowGraph 构建 LowcodeCodeVisualGraphStoreEntity
     *
     * @param graph         方法流程图聚合对象
     * @param projectId     项目 ID
     * @param taskId        任务 ID
     * @param parseVersion  源图版本号
     * @return 构建好的 Entity
     */
    public LowcodeCodeVisualGraphStoreEntity buildGraphStore(MethodFlowGraph graph,
                                                              Long projectId,
                                                              Long taskId,
                                                              String parseVersion) {
        LowcodeCodeVisualGraphStoreEntity entity = new LowcodeCodeVisualGraphStoreEntity();

        // 主键索引字段
        entity.setProjectId(projectId);
        entity.setTaskId(taskId);
        // A random UUID with its hyphens removed gives a 32-character hex graph id.
        entity.setGraphId(UUID.randomUUID().toString().replace("-", ""));
        // methodKey 优先存储 Controller 方法签名
        String controllerKey = graph.getControllerMethodKey();
        // methodKey falls back to the service method key when no controller key exists, so it is
        // never left unset merely because the graph has no controller entry.
        if (controllerKey != null && !controllerKey.isEmpty()) {
            entity.setMethodKey(controllerKey);
        } else {
            entity.setMethodKey(graph.getMethodKey());
        }
        // serviceMethodKey 存储实际 Service 方法签名
        entity.setServiceMethodKey(graph.getMethodKey());
        // A null graph type becomes "" on the entity, whereas serializeGraph writes null for the
        // same case.
        entity.setGraphType(graph.getGraphType() != null ? graph.getGraphType().name() : "");
        // graphName 优先使用 URL 下划线命名
        String entryUrl = graph.getEntryUrl();
        if (entryUrl != null && !entryUrl.isEmpty()) {
            // A non-empty entry URL takes priority over the graph's own name.
            entity.setGraphName(UrlPathConverter.toUnderscoreName(entryUrl));
        } else {
            entity.setGraphName(graph.getGraphName());
        }
        entity.setSourceGraphVersion(parseVersion);

        // 序列化 graphModel 为整图 JSON
        String graphModelJson = serializeGraph(graph);
        entity.setGraphModelJson(graphModelJson);

        // graphJson 初始为空
        entity.setGraphJson("");

        // 布局状态初始化
        entity.setLayoutStatus("UN_LAYOUT");

        // 统计缓存字段
        entity.setNodeCount(graph.getNodeCount());
        entity.setEdgeCount(graph.getEdgeCount());
        entity.setRecursiveRefCount(graph.getRecursiveRefCount());

        // 流程分类字段
        if (graph.getParadigmLevel() != null) {
            entity.setParadigmLevel(graph.getParadigmLevel().name());
        }
        if (graph.getCodeLayer() != null) {
            entity.setCodeLayer(graph.getCodeLayer().name());
        }

        // 处理链 Schema
        if (graph.getProcessConfJson() != null && !graph.getProcessConfJson().isEmpty()) {
            entity.setProcessConfJson(graph.getProcessConfJson());
        }

        // 组件类型摘要
        String componentSummary = buildComponentSummary(graph);
        if (componentSummary != null && !componentSummary.isEmpty()) {
            entity.setComponentSummary(componentSummary);
        }

        // 基础字段
        entity.setCreateUser(0L);
        entity.setGmtCreate(new Date());
        entity.setModifiedUser(0L);
        entity.setGmtModified(new Date());
        entity.setValid(0);

        return entity;
    }

    /**
     * 将 MethodFlowGraph 序列化为整图 JSON
     * <p>
     * 输出格式：
     * <pre>
     * {
     *   "methodKey": "...",
     *   "graphType": "BUSINESS_IMPL",
     *   "graphName": "...",
     *   "nodes": [...],
     *   "edges": [...],
     *   "paradigmLevel": "L1",
     *   "codeLayer": "BUSINESS",
     *   "processConfJson": "...",
     *   "nodeCount": 18,
     *   "edgeCount": 22,
     *   "recursiveRefCount": 0
     * }
     * </pre>
     */
    String serializeGraph(MethodFlowGraph graph) {
        try {
            // Passing true makes the object keep insertion order, so keys appear in the output in
            // the order they are put below.
            JSONObject root = new JSONObject(true);

            // 图元信息
            root.put("methodKey", graph.getMethodKey());
            root.put("graphType", graph.getGraphType() != null ? graph.getGraphType().name() : null);
            root.put("graphName", graph.getGraphName());

            // 节点列表
            JSONArray nodesArray = new JSONArray(graph.getNodes().size());
            for (FlowNode node : graph.getNodes()) {
                nodesArray.add(serializeNode(node));
            }
            root.put("nodes", nodesArray);

            // 边列表
            JSONArray edgesArray = new JSONArray(graph.getEdges().size());
            for (FlowEdge edge : graph.getEdges()) {
                edgesArray.add(serializeEdge(edge));
            }
            root.put("edges", edgesArray);

            // 流程分类
            if (graph.getParadigmLevel() != null) {
                root.put("paradigmLevel", graph.getParadigmLevel().name());
            }
            if (graph.getCodeLayer() != null) {
                root.put("codeLayer", graph.getCodeLayer().name());
            }

            // 处理链 Schema
            if (graph.getProcessConfJson() != null && !graph.getProcessConfJson().isEmpty()) {
                root.put("processConfJson", graph.getProcessConfJson());
            }

            // HTTP 调用信息
            if (graph.getEntryHttpMethod() != null && !graph.getEntryHttpMethod().isEmpty()) {
                root.put("entryHttpMethod", graph.getEntryHttpMethod());
            }
            if (graph.getEntryUrl() != null && !graph.getEntryUrl().isEmpty()) {
                root.put("entryUrl", graph.getEntryUrl());
            }
            if (graph.getInputParams() != null && !graph.getInputParams().isEmpty()) {
                JSONArray inputArr = new JSONArray();
                // Parameter elements are added as they are, and their JSON form depends on how
                // their own types serialize.
                inputArr.addAll(graph.getInputParams());
                root.put("inputParams", inputArr);
            }
            if (graph.getOutputParams() != null && !graph.getOutputParams().isEmpty()) {
                JSONArray outputArr = new JSONArray();
                outputArr.addAll(graph.getOutputParams());
                root.put("outputParams", outputArr);
            }

            // 统计
            root.put("nodeCount", graph.getNodeCount());
            root.put("edgeCount", graph.getEdgeCount());
            root.put("recursiveRefCount", graph.getRecursiveRefCount());

            // 校验结构
            validate(root);

            // Turning off circular-reference detection makes repeated objects be written out in
            // full instead of as fastjson "$ref" placeholders.
            return JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect);
        } catch (Exception e) {
            log.error("Failed to serialize graph for methodKey={}", graph.getMethodKey(), e);
            return "{}";
        }
    }

    /**
     * 序列化单个节点
     */
    private JSONObject serializeNode(FlowNode node) {
        JSONObject obj = new JSONObject(true);
        obj.put("id", node.getId());
        obj.put("nodeType", node.getNodeType() != null ? node.getNodeType().name() : null);
        // label is always present, with a null label written as "", while most other fields are
        // omitted when null or empty.
        obj.put("label", node.getLabel() != null ? node.getLabel() : "");

        if (node.getCodeSnippet() != null && !node.getCodeSnippet().isEmpty()) {
            obj.put("codeSnippet", node.getCodeSnippet());
        }
        if (node.getStartLine() > 0) {
            obj.put("startLine", node.getStartLine());
        }
        if (node.getEndLine() > 0) {
            obj.put("endLine", node.getEndLine());
        }
        if (node.getTargetMethodKey() != null && !node.getTargetMethodKey().isEmpty()) {
            obj.put("targetMethodKey", node.getTargetMethodKey());
        }
        // Boolean flags are written only when true, so readers must treat a missing recursiveRef
        // or editable key as false.
        if (node.isRecursiveRef()) {
            obj.put("recursiveRef", true);
        }
        if (node.getDegradeReason() != null) {
            obj.put("degradeReason", node.getDegradeReason().name());
        }
        if (node.getConditionExpr() != null && !node.getConditionExpr().isEmpty()) {
            obj.put("conditionExpr", node.getConditionExpr());
        }
        if (node.getLoopExpr() != null && !node.getLoopExpr().isEmpty()) {
            obj.put("loopExpr", node.getLoopExpr());
        }
        if (node.getSwitchSelector() != null && !node.getSwitchSelector().isEmpty()) {
            obj.put("switchSelector", node.getSwitchSelector());
        }
        if (node.getCaseLabel() != null && !node.getCaseLabel().isEmpty()) {
            obj.put("caseLabel", node.getCaseLabel());
        }
        if (node.getCatchInfo() != null && !node.getCatchInfo().isEmpty()) {
            obj.put("catchInfo", node.getCatchInfo());
        }
        if (node.getAssignVarName() != null && !node.getAssignVarName().isEmpty()) {
            obj.put("assignVarName", node.getAssignVarName());
        }
        // 组件元数据
        if (node.getFullClassName() != null && !node.getFullClassName().isEmpty()) {
            obj.put("fullClassName", node.getFullClassName());
        }
        if (node.getComponentType() != null && !node.getComponentType().isEmpty()) {
            obj.put("componentType", node.getComponentType());
        }
        if (node.getSpringBeanName() != null && !node.getSpringBeanName().isEmpty()) {
            obj.put("springBeanName", node.getSpringBeanName());
        }
        if (node.isEditable()) {
            obj.put("editable", true);
        }
        // 处理链元数据
        if (node.getProcessNodeMeta() != null) {
            obj.put("processNodeMeta", serializeProcessNodeMeta(node.getProcessNodeMeta()));
        }
        // 执行模式
        if (node.getExecutionMode() != null && !node.getExecutionMode().isEmpty()) {
            obj.put("executionMode", node.getExecutionMode());
        }

        return obj;
    }

    /**
     * 序列化单条边
     */
    private JSONObject serializeEdge(FlowEdge edge) {
        JSONObject obj = new JSONObject(true);
        // sourceId and targetId are put even when null, unlike label, which is skipped when empty.
        obj.put("sourceId", edge.getSourceId());
        obj.put("targetId", edge.getTargetId());
        if (edge.getLabel() != null && !edge.getLabel().isEmpty()) {
            obj.put("label", edge.getLabel());
        }
        return obj;
    }

    /**
     * 序列化处理节点元数据
     */
    private JSONObject serializeProcessNodeMeta(ProcessNodeMeta meta) {
        JSONObject obj = new JSONObject(true);
        if (meta.getNodeName() != null && !meta.getNodeName().isEmpty()) {
            obj.put("nodeName", meta.getNodeName());
        }
        if (meta.getComponentType() != null && !meta.getComponentType().isEmpty()) {
            obj.put("componentType", meta.getComponentType());
        }
        if (meta.getComponentCategory() != null && !meta.getComponentCategory().isEmpty()) {
            obj.put("componentCategory", meta.getComponentCategory());
        }
        if (meta.getStepId() != null && !meta.getStepId().isEmpty()) {
            obj.put("stepId", meta.getStepId());
        }
        if (meta.getStepConfJson() != null && !meta.getStepConfJson().isEmpty()) {
            obj.put("stepConfJson", meta.getStepConfJson());
        }
        if (meta.getCoreParams() != null && !meta.getCoreParams().isEmpty()) {
            obj.put("coreParams", meta.getCoreParams());
        }
        if (meta.getConditionExpr() != null && !meta.getConditionExpr().isEmpty()) {
            obj.put("conditionExpr", meta.getConditionExpr());
        }
        // stepConf POJO 和 confResolved 标志
        if (meta.getStepConf() != null) {
            // stepConf is turned into text and parsed back to get a generic JSON object for the
            // tree; its presence forces confResolved to true even if the meta flag is false.
            obj.put("stepConf", JSON.parseObject(JSON.toJSONString(meta.getStepConf())));
            obj.put("confResolved", true);
        } else if (meta.isConfResolved()) {
            obj.put("confResolved", true);
        }
        // Unlike the other text fields, confRawCode is written when it is empty, as long as it is
        // not null.
        if (meta.getConfRawCode() != null) {
            obj.put("confRawCode", meta.getConfRawCode());
        }
        return obj;
    }

    /**
     * 构建组件类型摘要（逗号分隔的去重组件名列表）
     */
    private String buildComponentSummary(MethodFlowGraph graph) {
        if (graph.getNodes() == null) return null;
        // Only nodes whose type reports itself as a component type contribute, and distinct keeps
        // first-seen order; e.g. component types A, B, A give "A,B".
        String summary = graph.getNodes().stream()
            .filter(n -> n.getNodeType() != null && n.getNodeType().isComponentType())
            .map(FlowNode::getComponentType)
            .filter(ct -> ct != null && !ct.isEmpty())
            .distinct()
            .collect(Collectors.joining(","));
        // An empty join becomes null, which tells buildGraphStore to leave the summary field
        // unset.
        return summary.isEmpty() ? null : summary;
    }

    /**
     * 校验序列化后的 JSON 结构，发现问题时仅记录告警：
     * <ul>
     *   <li>必须包含非空 nodes 数组</li>
     *   <li>节点 ID 不应重复</li>
     *   <li>必须包含 BEGIN 和 END 节点</li>
     *   <li>nodeCount/edgeCount 应与 nodes/edges 数组长度一致</li>
     *   <li>边的 sourceId/targetId 必须存在于节点列表中</li>
     * </ul>
     */
    private void validate(JSONObject root) {
        JSONArray nodes = root.getJSONArray("nodes");
        JSONArray edges = root.getJSONArray("edges");

        // Without nodes, the remaining checks are skipped entirely, including the count and edge
        // checks.
        if (nodes == null || nodes.isEmpty()) {
            log.warn("Graph has no nodes, methodKey={}", root.getString("methodKey"));
            return;
        }

        // 收集节点 ID 和类型
        boolean hasBegin = false;
        boolean hasEnd = false;
        Set<String> nodeIds = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String id = node.getString("id");
            String nodeType = node.getString("nodeType");
            // Set.add returns false for an id already seen, which is how duplicates are caught
            // while the id set is being built in the same pass.
            if (id != null && !nodeIds.add(id)) {
                log.warn("Duplicate node id={}, methodKey={}", id, root.getString("methodKey"));
            }
            if ("BEGIN".equals(nodeType)) hasBegin = true;
            if ("END".equals(nodeType)) hasEnd = true;
        }

        if (!hasBegin) {
            log.warn("Graph missing BEGIN node, methodKey={}", root.getString("methodKey"));
        }
        if (!hasEnd) {
            log.warn("Graph missing END node, methodKey={}", root.getString("methodKey"));
        }

        // nodeCount 一致性校验
        Integer nodeCount = root.getInteger("nodeCount");
        // The declared count is unboxed and compared with the real array length; e.g. a declared
        // nodeCount of 18 against 17 serialized nodes logs a mismatch.
        if (nodeCount != null && nodeCount != nodes.size()) {
            log.warn("nodeCount mismatch: declared={}, actual={}, methodKey={}",
                nodeCount, nodes.size(), root.getString("methodKey"));
        }

        // edgeCount 一致性校验
        Integer edgeCount = root.getInteger("edgeCount");
        // The edge count is compared only when both the edges array and the declared count are
        // present.
        if (edges != null && edgeCount != null && edgeCount != edges.size()) {
            log.warn("edgeCount mismatch: declared={}, actual={}, methodKey={}",
                edgeCount, edges.size(), root.getString("methodKey"));
        }

        // 边引用校验
        if (edges != null) {
            for (int i = 0; i < edges.size(); i++) {
                JSONObject edge = edges.getJSONObject(i);
                String sourceId = edge.getString("sourceId");
                String targetId = edge.getString("targetId");
                // As in the edit-time check, null endpoints are not reported; only ids absent from
                // the collected node id set are logged.
                if (sourceId != null && !nodeIds.contains(sourceId)) {
                    log.warn("Edge references non-existent sourceId={}, methodKey={}", sourceId, root.getString("methodKey"));
                }
                if (targetId != null && !nodeIds.contains(targetId)) {
                    log.warn("Edge references non-existent targetId={}, methodKey={}", targetId, root.getString("methodKey"));
                }
            }
        }
    }
}
