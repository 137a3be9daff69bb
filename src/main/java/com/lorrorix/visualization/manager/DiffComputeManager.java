/*
 * Compares two flow-graph JSON documents and returns a JSON summary of node and edge changes.
 * Nodes are matched by their id field and reported as NODE_DELETED, NODE_MODIFIED or NODE_ADDED.
 * Edges are matched only by a "sourceId->targetId" key and reported as EDGE_DELETED or EDGE_ADDED.
 * The result holds nodeChanges, edgeChanges and totalChanges, and a null input or any failure
 * gives "{}".
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 差异计算管理器。
 * 比较两份 MethodFlowGraph 的差异，计算节点变更、边变更。
 */
@Component
public class DiffComputeManager {

    private static final Logger log = LoggerFactory.getLogger(DiffComputeManager.class);

    /**
     * 计算两份流程图的差异。
     *
     * @param originalGraphJson  原始流程图 JSON
     * @param editedGraphJson    编辑后流程图 JSON
     * @return 差异详情 JSON（包含增/删/改的节点、增/删的边及总变更数）；参数为空或失败时返回 "{}"
     */
    public String computeDiff(String originalGraphJson, String editedGraphJson) {
        if (originalGraphJson == null || editedGraphJson == null) {
            return "{}";
        }

        try {
            JSONObject original = JSON.parseObject(originalGraphJson);
            JSONObject edited = JSON.parseObject(editedGraphJson);

            JSONObject diff = new JSONObject();

            // 节点变更
            JSONArray nodesDiff = computeNodesDiff(original.getJSONArray("nodes"), edited.getJSONArray("nodes"));
            diff.put("nodeChanges", nodesDiff);

            // 边变更
            JSONArray edgesDiff = computeEdgesDiff(original.getJSONArray("edges"), edited.getJSONArray("edges"));
            diff.put("edgeChanges", edgesDiff);

            // 总变更数
            int totalChanges = nodesDiff.size() + edgesDiff.size();
            // totalChanges counts list entries; for example, one deleted node plus two added edges
            // gives 3.
            diff.put("totalChanges", totalChanges);

            return diff.toJSONString();
        } catch (Exception e) {
            // Malformed JSON and other errors are logged and produce the same "{}" that a null
            // input produces.
            log.error("Failed to compute diff", e);
            return "{}";
        }
    }

    /**
     * Builds id-to-node maps for both sides, then reports deletions and modifications from the
     * original side before additions from the edited side.
     */
    private JSONArray computeNodesDiff(JSONArray originalNodes, JSONArray editedNodes) {
        JSONArray changes = new JSONArray();
        // A missing nodes array counts as empty, so every node on the other side shows up as added
        // or deleted.
        if (originalNodes == null) originalNodes = new JSONArray();
        if (editedNodes == null) editedNodes = new JSONArray();

        // 构建原有节点ID映射
        JSONObject origMap = new JSONObject();
        for (int i = 0; i < originalNodes.size(); i++) {
            JSONObject node = originalNodes.getJSONObject(i);
            // Nodes without an id are ignored entirely; when ids repeat, the later node replaces
            // the earlier one.
            if (node != null && node.getString("id") != null) {
                origMap.put(node.getString("id"), node);
            }
        }

        // 构建编辑后节点ID映射
        JSONObject editMap = new JSONObject();
        for (int i = 0; i < editedNodes.size(); i++) {
            JSONObject node = editedNodes.getJSONObject(i);
            if (node != null && node.getString("id") != null) {
                editMap.put(node.getString("id"), node);
            }
        }

        // 检查删除的节点
        for (String id : origMap.keySet()) {
            if (!editMap.containsKey(id)) {
                JSONObject change = new JSONObject();
                change.put("type", "NODE_DELETED");
                change.put("nodeId", id);
                changes.add(change);
            } else {
                // 检查是否修改
                if (!origMap.get(id).toString().equals(editMap.get(id).toString())) {
                    JSONObject change = new JSONObject();
                    change.put("type", "NODE_MODIFIED");
                    change.put("nodeId", id);
                    changes.add(change);
                }
            }
        }

        // 检查新增的节点
        for (String id : editMap.keySet()) {
            if (!origMap.containsKey(id)) {
                JSONObject change = new JSONObject();
                change.put("type", "NODE_ADDED");
                change.put("nodeId", id);
                changes.add(change);
            }
        }

        return changes;
    }

    /**
     * Edges have no modified state: an edge whose endpoint changes shows up as one deletion plus
     * one addition.
     */
    private JSONArray computeEdgesDiff(JSONArray originalEdges, JSONArray editedEdges) {
        JSONArray changes = new JSONArray();
        if (originalEdges == null) originalEdges = new JSONArray();
        if (editedEdges == null) editedEdges = new JSONArray();

        // 简化实现：按 source->target 键比较
        JSONObject origEdgeMap = new JSONObject();
        for (int i = 0; i < originalEdges.size(); i++) {
            JSONObject edge = originalEdges.getJSONObject(i);
            if (edge != null) {
                // The key is built by string concatenation, so a missing sourceId or targetId
                // appears as the text "null". Edges between the same pair collapse into one key,
                // and other edge fields are never compared.
                String key = edge.getString("sourceId") + "->" + edge.getString("targetId");
                origEdgeMap.put(key, edge);
            }
        }

        JSONObject editEdgeMap = new JSONObject();
        for (int i = 0; i < editedEdges.size(); i++) {
            JSONObject edge = editedEdges.getJSONObject(i);
            if (edge != null) {
                String key = edge.getString("sourceId") + "->" + edge.getString("targetId");
                editEdgeMap.put(key, edge);
            }
        }

        // Keys present only in the original graph are reported as deleted.
        for (String key : origEdgeMap.keySet()) {
            if (!editEdgeMap.containsKey(key)) {
                JSONObject change = new JSONObject();
                change.put("type", "EDGE_DELETED");
                change.put("edgeKey", key);
                changes.add(change);
            }
        }

        // Keys present only in the edited graph are reported as added.
        for (String key : editEdgeMap.keySet()) {
            if (!origEdgeMap.containsKey(key)) {
                JSONObject change = new JSONObject();
                change.put("type", "EDGE_ADDED");
                change.put("edgeKey", key);
                changes.add(change);
            }
        }

        return changes;
    }
}
