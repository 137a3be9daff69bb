/*
 * Classifies how a method's latest stored graph relates to the parse version a client based its
 * edit on. detect loads the newest graph_store row and returns NO_CONFLICT only when that row's
 * task id, as text, equals the base version. Otherwise computeStructuralConflict inspects the
 * stored graph JSON. Null arguments, a missing row, missing or unparsable JSON, a mismatched
 * method key, or any control-flow or component node all yield BREAKING_CHANGE, and every other
 * case yields COMPATIBLE_CHANGE.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.enums.ConflictType;
import com.lorrorix.visualization.enums.NodeType;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 冲突检测管理器。
 *
 * <p>检测策略：</p>
 * <ol>
 *   <li>版本比对：baseParseVersion 与 graphStore 当前版本一致 → NO_CONFLICT</li>
 *   <li>结构变更分析：
 *     <ul>
 *       <li>无结构数据或解析失败 → BREAKING_CHANGE</li>
 *       <li>方法签名变化 → BREAKING_CHANGE（无法自动合并）</li>
 *       <li>包含流程控制或组件类型节点 → BREAKING_CHANGE</li>
 *       <li>其余情况 → COMPATIBLE_CHANGE</li>
 *     </ul>
 *   </li>
 * </ol>
 */
@Component
public class ConflictDetectManager {

    private static final Logger log = LoggerFactory.getLogger(ConflictDetectManager.class);

    /** 节点类型分类：影响结构的类型集合 */
    private static final Set<String> STRUCTURAL_PROCESS_TYPES = new HashSet<>();

    static {
        // These names are matched as exact, case-sensitive strings against each node's nodeType
        // field.
        STRUCTURAL_PROCESS_TYPES.add("IF");
        STRUCTURAL_PROCESS_TYPES.add("FOR");
        STRUCTURAL_PROCESS_TYPES.add("WHILE");
        STRUCTURAL_PROCESS_TYPES.add("DO_WHILE");
        STRUCTURAL_PROCESS_TYPES.add("TRY");
        STRUCTURAL_PROCESS_TYPES.add("SWITCH");
    }

    @Resource
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;

    /**
     * 检测冲突。
     *
     * @param projectId        项目ID
     * @param methodKey        方法标识
     * @param baseParseVersion 基础解析版本（taskId 字符串）
     * @return 冲突类型: NO_CONFLICT | COMPATIBLE_CHANGE | BREAKING_CHANGE
     */
    public ConflictType detect(Long projectId, String methodKey, String baseParseVersion) {
        // Any null argument is answered with the most cautious result rather than an error.
        if (projectId == null || methodKey == null || baseParseVersion == null) {
            log.warn("detect conflict with null params, projectId={}, methodKey={}, baseParseVersion={}",
                    projectId, methodKey, baseParseVersion);
            return ConflictType.BREAKING_CHANGE;
        }

        LowcodeCodeVisualGraphStoreEntity current = graphStoreDao.findLatestByMethodKey(projectId, methodKey);
        if (current == null) {
            log.warn("no graph store found for methodKey={}, projectId={}", methodKey, projectId);
            return ConflictType.BREAKING_CHANGE;
        }

        // Versions compare as text: a task id of 42 matches the base version "42" but not "042",
        // and a null task id becomes the text "null".
        String currentVersion = String.valueOf(current.getTaskId());
        if (baseParseVersion.equals(currentVersion)) {
            return ConflictType.NO_CONFLICT;
        }

        // 版本不一致，分析是否为结构冲突
        log.info("version mismatch for methodKey={}, base={}, current={}",
                methodKey, baseParseVersion, currentVersion);

        // Only the current graph is inspected; the graph of the base version is never loaded or
        // compared.
        return computeStructuralConflict(current);
    }

    /**
     * 基于实体数据判断结构性冲突。
     */
    private ConflictType computeStructuralConflict(LowcodeCodeVisualGraphStoreEntity current) {
        String graphModelJson = current.getGraphModelJson();
        if (graphModelJson == null || graphModelJson.isEmpty()) {
            // 无结构数据，无法判断 → 保守策略为 BREAKING_CHANGE
            return ConflictType.BREAKING_CHANGE;
        }

        try {
            JSONObject graphModel = JSON.parseObject(graphModelJson);

            // 检查方法签名是否变化（如果能从 graphModel 中获取）
            String modelMethodKey = graphModel.getString("methodKey");
            // The model's methodKey is compared with the entity's serviceMethodKey, not its
            // methodKey. A model without a methodKey field skips this check.
            if (modelMethodKey != null && !modelMethodKey.equals(current.getServiceMethodKey())) {
                log.info("method signature changed: entity={}, model={}", current.getServiceMethodKey(), modelMethodKey);
                return ConflictType.BREAKING_CHANGE;
            }

            JSONArray nodes = graphModel.getJSONArray("nodes");
            // With no nodes array there is nothing structural to find, so the change counts as
            // compatible.
            if (nodes == null) {
                return ConflictType.COMPATIBLE_CHANGE;
            }

            // 检查节点类型是否发生结构性变化
            // 注意：此处只检查当前图谱中是否包含结构类型节点
            boolean hasProcessNodes = false;
            // The scan stops at the first match; null entries and nodes without a nodeType are
            // skipped.
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                if (node == null) continue;

                String nodeType = node.getString("nodeType");
                if (nodeType == null) continue;

                if (isProcessNodeType(nodeType)) {
                    hasProcessNodes = true;
                    break;
                }
            }

            // 如果包含流程控制节点，视为不兼容变更
            if (hasProcessNodes) {
                return ConflictType.BREAKING_CHANGE;
            }

            return ConflictType.COMPATIBLE_CHANGE;
        } catch (Exception e) {
            // Any failure while reading the JSON falls back to the cautious BREAKING_CHANGE.
            log.error("failed to parse graphModelJson for conflict detection, methodKey={}",
                    current.getMethodKey(), e);
            return ConflictType.BREAKING_CHANGE;
        }
    }

    private boolean isProcessNodeType(String nodeTypeStr) {
        // The fixed control-flow names are checked first. Any other name must be a NodeType
        // constant whose isComponentType is true, and names that match no constant count as
        // non-structural.
        if (STRUCTURAL_PROCESS_TYPES.contains(nodeTypeStr)) {
            return true;
        }

        try {
            NodeType nt = NodeType.valueOf(nodeTypeStr);
            return nt.isComponentType();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
