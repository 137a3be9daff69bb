/*
 * Turns a stored graph-model JSON string into a list of diagram cells, runs automatic layout on
 * them and writes the result back onto the graph store entity. layoutGraph drives the pipeline.
 * parseGraphModel reads the JSON into a MethodFlowGraph. convertToCells asks the node factory for
 * one node cell per flow node and builds one edge cell per edge whose ends both resolve.
 * ELKLayeredUtil.automaticLayout is then applied to that cells array, and the array is wrapped
 * under a "cells" key. The entity is changed in place: graphJson and layoutStatus on success, only
 * layoutStatus on failure.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.factory.NodeFactory;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.GraphNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.util.ELKLayeredUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Layout invoke manager.
 * Parses graph_model_json → builds node and edge cells → ELK auto-layout → returns the cells JSON
 */
@Component
public class LayoutInvokeManager {

    private static final Logger log = LoggerFactory.getLogger(LayoutInvokeManager.class);

    @Autowired
    private NodeFactory nodeFactory;

    /**
     * Layout a single graph store record.
     * Updates graphJson and layoutStatus in the entity.
     */
    public String layoutGraph(LowcodeCodeVisualGraphStoreEntity graphStore) {
        // Runs outside the try, so a null entity throws here instead of being marked
        // LAYOUT_FAILED.
        log.debug("Layout requested for graphId={}, current status={}", graphStore.getGraphId(), graphStore.getLayoutStatus());

        String graphModelJson = graphStore.getGraphModelJson();
        // A missing or empty model returns the stored graphJson unchanged and leaves layoutStatus
        // as it was, so an earlier layout result is kept.
        if (graphModelJson == null || graphModelJson.isEmpty()) {
            log.warn("graphModelJson is empty for graphId={}, skip layout", graphStore.getGraphId());
            return graphStore.getGraphJson();
        }

        // Any exception from parsing, cell building or layout lands in the catch below, for
        // example an unknown nodeType name rejected by NodeType.valueOf.
        try {
            // 1. Parse graph_model_json into intermediate MethodFlowGraph
            MethodFlowGraph graph = parseGraphModel(graphModelJson);

            // 2. Convert MethodFlowGraph to node + edge cells
            JSONArray cells = convertToCells(graph);

            // 3. Run ELK auto-layout
            ELKLayeredUtil.automaticLayout(cells);

            // 4. Build final graphJson wrapped in a "cells" object
            JSONObject result = new JSONObject(true);
            // The wrapper was created with fastjson's ordered flag, so keys serialize in insertion
            // order, and the output has the form {"cells":[...]}.
            result.put("cells", cells);
            String layoutedJson = result.toJSONString();

            // 5. Update entity
            graphStore.setGraphJson(layoutedJson);
            // Status is set only after graphJson has been replaced, so LAYOUT_DONE is never paired
            // with stale json from this call.
            graphStore.setLayoutStatus("LAYOUT_DONE");

            // These counts are the nodeCount and edgeCount values declared in the JSON, not the
            // sizes of the parsed lists, so they can differ from the number of cells produced.
            log.info("Layout completed for graphId={}, nodeCount={}, edgeCount={}",
                graphStore.getGraphId(), graph.getNodeCount(), graph.getEdgeCount());

            return layoutedJson;

        } catch (Exception e) {
            log.error("Layout failed for graphId={}: {}", graphStore.getGraphId(), e.getMessage(), e);
            // graphJson keeps its previous value while the return value is an empty string, so the
            // entity and the return value disagree after a failure.
            graphStore.setLayoutStatus("LAYOUT_FAILED");
            return "";
        }
    }

    /**
     * Batch layout multiple graphs.
     */
    public void batchLayout(List<LowcodeCodeVisualGraphStoreEntity> graphList) {
        // Graphs are laid out one after another in list order; layoutGraph catches its own
        // failures, so one bad model does not stop the rest.
        log.info("Batch layout requested for {} graphs", graphList.size());
        for (LowcodeCodeVisualGraphStoreEntity g : graphList) {
            layoutGraph(g);
        }
    }

    /**
     * Parse graph_model_json into MethodFlowGraph intermediate model.
     */
    MethodFlowGraph parseGraphModel(String graphModelJson) {
        JSONObject root = JSON.parseObject(graphModelJson);
        MethodFlowGraph graph = new MethodFlowGraph();

        // getString gives null and getIntValue gives 0 for absent keys, so a model without counts
        // parses with both counts at 0.
        graph.setMethodKey(root.getString("methodKey"));
        graph.setGraphName(root.getString("graphName"));
        graph.setNodeCount(root.getIntValue("nodeCount"));
        graph.setEdgeCount(root.getIntValue("edgeCount"));

        // Parse nodes
        JSONArray nodesArr = root.getJSONArray("nodes");
        // A missing "nodes" array leaves the node list empty rather than failing, and the same
        // holds for "edges" below.
        if (nodesArr != null) {
            for (int i = 0; i < nodesArr.size(); i++) {
                JSONObject nObj = nodesArr.getJSONObject(i);
                FlowNode node = new FlowNode();
                node.setId(nObj.getString("id"));
                // Unlike graphType further down, an unrecognised or absent nodeType throws, which
                // aborts the whole parse and marks the graph LAYOUT_FAILED.
                node.setNodeType(NodeType.valueOf(nObj.getString("nodeType")));
                node.setLabel(nObj.getString("label"));
                node.setCodeSnippet(nObj.getString("codeSnippet"));
                node.setStartLine(nObj.getIntValue("startLine"));
                node.setEndLine(nObj.getIntValue("endLine"));

                node.setTargetMethodKey(nObj.getString("targetMethodKey"));
                node.setRecursiveRef(nObj.getBooleanValue("recursiveRef"));
                node.setConditionExpr(nObj.getString("conditionExpr"));
                node.setLoopExpr(nObj.getString("loopExpr"));
                node.setSwitchSelector(nObj.getString("switchSelector"));
                node.setCaseLabel(nObj.getString("caseLabel"));
                node.setCatchInfo(nObj.getString("catchInfo"));
                node.setAssignVarName(nObj.getString("assignVarName"));
                node.setFullClassName(nObj.getString("fullClassName"));

                node.setComponentType(nObj.getString("componentType"));
                node.setSpringBeanName(nObj.getString("springBeanName"));

                node.setEditable(nObj.getBooleanValue("editable"));
                node.setExecutionMode(nObj.getString("executionMode"));

                // processNodeMeta is optional, and when absent the node carries no meta;
                // coreParams is handed over as the parsed JSONObject itself.
                JSONObject metaObj = nObj.getJSONObject("processNodeMeta");
                if (metaObj != null) {
                    ProcessNodeMeta meta = new ProcessNodeMeta();
                    meta.setNodeName(metaObj.getString("nodeName"));
                    meta.setComponentType(metaObj.getString("componentType"));
                    meta.setComponentCategory(metaObj.getString("componentCategory"));
                    meta.setStepId(metaObj.getString("stepId"));
                    meta.setStepConfJson(metaObj.getString("stepConfJson"));
                    meta.setConfResolved(metaObj.getBooleanValue("confResolved"));
                    meta.setConfRawCode(metaObj.getString("confRawCode"));
                    meta.setConditionExpr(metaObj.getString("conditionExpr"));
                    JSONObject coreParamsObj = metaObj.getJSONObject("coreParams");
                    if (coreParamsObj != null) {
                        meta.setCoreParams(coreParamsObj);
                    }
                    node.setProcessNodeMeta(meta);
                }

                graph.getNodes().add(node);
            }
        }

        // Parse edges
        JSONArray edgesArr = root.getJSONArray("edges");
        if (edgesArr != null) {
            for (int i = 0; i < edgesArr.size(); i++) {
                JSONObject eObj = edgesArr.getJSONObject(i);
                FlowEdge edge = new FlowEdge();
                // Edge ends are stored without checking that the ids exist; dangling edges are
                // filtered out later in convertToCells.
                edge.setSourceId(eObj.getString("sourceId"));
                edge.setTargetId(eObj.getString("targetId"));
                edge.setLabel(eObj.getString("label"));
                graph.getEdges().add(edge);
            }
        }

        // Parse HTTP endpoint info
        graph.setEntryHttpMethod(root.getString("entryHttpMethod"));
        graph.setEntryUrl(root.getString("entryUrl"));
        JSONArray inputArr = root.getJSONArray("inputParams");
        if (inputArr != null) graph.setInputParams(inputArr.toJavaList(String.class));
        JSONArray outputArr = root.getJSONArray("outputParams");
        if (outputArr != null) graph.setOutputParams(outputArr.toJavaList(String.class));

        // Graph type
        String graphTypeStr = root.getString("graphType");
        if (graphTypeStr != null && !graphTypeStr.isEmpty()) {
            try {
                // An unknown graphType name is swallowed, leaving the graph type at whatever
                // MethodFlowGraph holds by default.
                graph.setGraphType(GraphType.valueOf(graphTypeStr));
            } catch (IllegalArgumentException e) {
                // unknown graph type: leave unset
            }
        }

        return graph;
    }

    /**
     * Convert MethodFlowGraph to a cells array.
     * Each node and edge becomes one cell object.
     */
    JSONArray convertToCells(MethodFlowGraph graph) throws BizException {
        JSONArray cells = new JSONArray();
        // Maps each flow node id to its built GraphNode so edges can look up port ids; with a
        // duplicate id the later node wins the map entry, though both node cells are emitted.
        Map<String, GraphNode> nodeMap = new HashMap<>();

        // 1. Create node cells from flow nodes
        for (FlowNode node : graph.getNodes()) {
            GraphNode graphNode = nodeFactory.createNode(node, graph);
            nodeMap.put(node.getId(), graphNode);
            // Every node cell is added before any edge cell, so the array always lists nodes first
            // and edges after.
            cells.add(graphNode.toJsonObject());
        }

        // 2. Create edge cells
        for (FlowEdge edge : graph.getEdges()) {
            GraphNode sourceNode = nodeMap.get(edge.getSourceId());
            GraphNode targetNode = nodeMap.get(edge.getTargetId());
            // Both ends must resolve: an edge A→X where X is not among the parsed nodes produces
            // no cell, only a warning.
            if (sourceNode != null && targetNode != null) {
                cells.add(buildEdgeCell(edge, sourceNode, targetNode));
            } else {
                log.warn("Edge references unknown node: source={}, target={}", edge.getSourceId(), edge.getTargetId());
            }
        }

        return cells;
    }

    /**
     * Build an edge cell with port binding.
     */
    private JSONObject buildEdgeCell(FlowEdge edge, GraphNode sourceNode, GraphNode targetNode) {
        // Ordered objects keep the edge's keys in the insertion order written below when
        // serialized.
        JSONObject cell = new JSONObject(true);
        // A fresh random UUID per edge means edge ids change each time the same graph is laid out
        // again.
        cell.put("id", UUID.randomUUID().toString());
        cell.put("shape", "edge");

        JSONObject targetMarker = new JSONObject(true);
        targetMarker.put("name", "classic");
        targetMarker.put("size", 8);

        JSONObject line = new JSONObject(true);
        line.put("stroke", "#3a87ad");
        line.put("strokeWidth", 1);
        line.put("targetMarker", targetMarker);

        JSONObject attrs = new JSONObject(true);
        attrs.put("line", line);
        cell.put("attrs", attrs);

        JSONObject router = new JSONObject(true);
        router.put("name", "manhattan");
        cell.put("router", router);

        JSONObject connector = new JSONObject(true);
        connector.put("name", "rounded");
        connector.put("args", new JSONObject());
        cell.put("connector", connector);

        cell.put("zIndex", 0);

        JSONObject source = new JSONObject(true);
        source.put("cell", edge.getSourceId());
        // Edges always leave the source node's bottom port and enter the target node's top port,
        // giving a top-to-bottom flow.
        source.put("port", sourceNode.getBottomPortId());
        cell.put("source", source);

        JSONObject target = new JSONObject(true);
        target.put("cell", edge.getTargetId());
        target.put("port", targetNode.getTopPortId());
        cell.put("target", target);

        // The label key is written only for non-empty labels, so unlabeled edges carry no label
        // field at all.
        if (edge.getLabel() != null && !edge.getLabel().isEmpty()) {
            cell.put("label", edge.getLabel());
        }

        return cell;
    }
}
