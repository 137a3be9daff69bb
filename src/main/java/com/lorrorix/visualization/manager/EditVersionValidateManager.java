/*
 * Checks an edited graph, given as JSON text, before it is accepted, and reports every problem
 * found as a readable message instead of throwing. validate rejects a missing original entity or
 * empty text at once; otherwise it parses the text and runs three private checks in turn:
 * BEGIN/END presence, edge endpoints and node count. All three checks append to one shared error
 * list, and the result is valid only when that list is empty.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 图校验管理器
 * <p>
 * 校验编辑后的图结构是否合法。
 * <p>
 * 校验规则：
 * <ol>
 *   <li>图必须包含 BEGIN 和 END 节点</li>
 *   <li>图中至少有 2 个节点（BEGIN + END）</li>
 *   <li>边引用的 sourceId/targetId 必须在节点列表中存在</li>
 * </ol>
 */
@Component
public class EditVersionValidateManager {

    private static final Logger log = LoggerFactory.getLogger(EditVersionValidateManager.class);

    /**
     * 校验结果
     */
    public static class ValidationResult {
        private boolean valid;
        private List<String> errors;

        /**
         * The flag and the list are stored exactly as given; validate passes true only when the
         * error list is empty.
         */
        public ValidationResult(boolean valid, List<String> errors) {
            this.valid = valid;
            this.errors = errors;
        }

        public boolean isValid() {
            return valid;
        }

        public List<String> getErrors() {
            return errors;
        }
    }

    /**
     * 校验编辑后的图结构
     *
     * @param originalGraph  原始图实体
     * @param editedGraphJson 编辑后的图 JSON
     * @return 校验结果
     */
    public ValidationResult validate(LowcodeCodeVisualGraphStoreEntity originalGraph,
                                     String editedGraphJson) {
        List<String> errors = new ArrayList<>();

        // The original entity is only checked for presence, and a single error is returned at
        // once.
        if (originalGraph == null) {
            errors.add("Original graph not found");
            return new ValidationResult(false, errors);
        }

        // Null and empty text are rejected before parsing, so the parser never sees them.
        if (editedGraphJson == null || editedGraphJson.isEmpty()) {
            errors.add("Edited graph JSON is empty");
            return new ValidationResult(false, errors);
        }

        // None of the checks returns a result or stops the others, so one graph can collect
        // several messages; e.g. {"nodes":[]} yields both "Graph has no nodes" and the
        // at-least-2-nodes error.
        try {
            JSONObject edited = JSON.parseObject(editedGraphJson);

            // 校验 BEGIN/END 节点
            validateBeginEndNodes(edited, errors);

            // 校验边引用
            validateEdgeReferences(edited, errors);

            // 校验节点数量
            validateNodeCount(edited, errors);

        } catch (Exception e) {
            // Parse errors and any runtime exception thrown inside a check both end up here;
            // messages added before the failure stay in the list.
            errors.add("Failed to parse edited graph JSON: " + e.getMessage());
        }

        return new ValidationResult(errors.isEmpty(), errors);
    }

    /**
     * 校验 BEGIN/END 节点
     */
    private void validateBeginEndNodes(JSONObject graph, List<String> errors) {
        JSONArray nodes = graph.getJSONArray("nodes");
        if (nodes == null || nodes.isEmpty()) {
            errors.add("Graph has no nodes");
            return;
        }

        boolean hasBegin = false;
        boolean hasEnd = false;

        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            // Null array entries are skipped rather than failing the whole check.
            if (node == null) continue;

            String nodeType = node.getString("nodeType");
            if ("BEGIN".equals(nodeType)) {
                hasBegin = true;
            }
            if ("END".equals(nodeType)) {
                hasEnd = true;
            }
        }

        if (!hasBegin) {
            errors.add("Graph is missing BEGIN node");
        }
        if (!hasEnd) {
            errors.add("Graph is missing END node");
        }
    }

    /**
     * 校验边引用的节点存在性
     */
    private void validateEdgeReferences(JSONObject graph, List<String> errors) {
        JSONArray nodes = graph.getJSONArray("nodes");
        JSONArray edges = graph.getJSONArray("edges");

        // A missing nodes array is already reported by the other two checks, and without edges
        // there is nothing to check here.
        if (nodes == null || edges == null) {
            return;
        }

        // Duplicate ids fold into one set entry, so they are not reported here.
        Set<String> nodeIds = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node != null && node.getString("id") != null) {
                nodeIds.add(node.getString("id"));
            }
        }

        for (int i = 0; i < edges.size(); i++) {
            JSONObject edge = edges.getJSONObject(i);
            if (edge == null) continue;

            String source = edge.getString("sourceId");
            String target = edge.getString("targetId");

            // A null sourceId or targetId is not reported; e.g. with node ids {"a","b"}, an edge
            // a→c adds one error, for target "c".
            if (source != null && !nodeIds.contains(source)) {
                errors.add("Edge references non-existent source node: " + source);
            }
            if (target != null && !nodeIds.contains(target)) {
                errors.add("Edge references non-existent target node: " + target);
            }
        }
    }

    /**
     * 校验节点数量
     */
    private void validateNodeCount(JSONObject graph, List<String> errors) {
        JSONArray nodes = graph.getJSONArray("nodes");
        // Entries of any type count, so two BEGIN nodes pass this check and are still caught by
        // the missing END check.
        if (nodes == null || nodes.size() < 2) {
            errors.add("Graph must have at least 2 nodes (BEGIN and END)");
        }
    }
}
