/*
 * Checks whether an edited method flow graph is an allowed change of the original under a given
 * paradigm level, dispatching on the level to one rule set. Every rule set matches the nodes of
 * both graphs by id through the same map builder and compares matched nodes field by field through
 * one helper. The partial and full levels collect every violation into one failure before
 * returning, while non-paradigm reports a single message.
 */
package com.lorrorix.visualization.validator;

import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 画布编辑合法性校验。
 */
@Component
public class CanvasEditValidator {

    /** 属于组件类型的节点类型集合 */
    private static final Set<NodeType> FULL_ALLOWED_TARGET_TYPES;

    /** 结构性节点：全量模式下禁止删除 */
    private static final Set<NodeType> STRUCTURAL_NODES;

    static {
        // The component set is derived from each NodeType's isComponentType flag, so adding a
        // constant with that flag widens it without editing this block.
        Set<NodeType> allowed = EnumSet.noneOf(NodeType.class);
        for (NodeType nt : NodeType.values()) {
            if (nt.isComponentType()) {
                allowed.add(nt);
            }
        }
        FULL_ALLOWED_TARGET_TYPES = allowed;

        Set<NodeType> structural = EnumSet.noneOf(NodeType.class);
        structural.add(NodeType.BEGIN);
        structural.add(NodeType.END);
        STRUCTURAL_NODES = structural;
    }

    /**
     * 校验编辑后的图是否合法
     * @param editedGraph 编辑后的图
     * @param originalGraph 原始图
     * @param level 范式级别
     * @return 校验结果
     */
    public ValidationResult validate(MethodFlowGraph editedGraph, MethodFlowGraph originalGraph, ParadigmLevel level) {
        // Arguments are checked in the order level, edited, original, and only the first null one
        // is reported.
        if (level == null) {
            return ValidationResult.failure(Collections.singletonList("paradigmLevel 不能为空"));
        }
        if (editedGraph == null) {
            return ValidationResult.failure(Collections.singletonList("editedGraph 不能为空"));
        }
        if (originalGraph == null) {
            return ValidationResult.failure(Collections.singletonList("originalGraph 不能为空"));
        }

        switch (level) {
            case NON_PARADIGM:
                return validateNonParadigm(editedGraph, originalGraph);
            case PARADIGM_PARTIAL:
                return validatePartial(editedGraph, originalGraph);
            case PARADIGM_FULL:
                return validateFull(editedGraph, originalGraph);
            // Reached only by a level constant not listed above.
            default:
                return ValidationResult.failure(Collections.singletonList("未知的范式级别: " + level));
        }
    }

    // 非范式模式：禁止任何编辑操作，edited 与 original 必须完全一致
    private ValidationResult validateNonParadigm(MethodFlowGraph editedGraph, MethodFlowGraph originalGraph) {
        List<String> errors = new ArrayList<>();
        // Any difference yields exactly one message, whatever the changes are and however many
        // there are.
        if (hasAnyChange(editedGraph, originalGraph)) {
            errors.add("NON_PARADIGM 级别不允许任何编辑操作");
        }
        return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
    }

    // 部分范式模式：可新增组件类型节点，不可删除原有节点，不可修改原有非组件节点
    private ValidationResult validatePartial(MethodFlowGraph editedGraph, MethodFlowGraph originalGraph) {
        List<String> errors = new ArrayList<>();
        Map<String, FlowNode> originalNodeMap = buildNodeMap(originalGraph);
        Map<String, FlowNode> editedNodeMap = buildNodeMap(editedGraph);

        // 1. 原有节点不允许删除
        for (Map.Entry<String, FlowNode> entry : originalNodeMap.entrySet()) {
            if (!editedNodeMap.containsKey(entry.getKey())) {
                FlowNode removed = entry.getValue();
                errors.add("PARADIGM_PARTIAL 级别不允许删除节点: " + nodeLabel(removed));
            }
        }

        // 2. 原有非组件节点不允许修改（检查字段变更）
        for (Map.Entry<String, FlowNode> entry : originalNodeMap.entrySet()) {
            FlowNode original = entry.getValue();
            FlowNode edited = editedNodeMap.get(entry.getKey());
            if (edited == null) {
                continue;  // 已在删除检查中处理
            }
            // The skip keys off the original's type, so a node that was a component passes even if
            // its type is changed to a non-component one.
            if (original.getNodeType().isComponentType()) {
                continue;  // 组件节点允许修改
            }
            if (hasNodeChanged(edited, original)) {
                errors.add("PARADIGM_PARTIAL 级别不允许修改 " + original.getNodeType() + " 节点: " + nodeLabel(original));
            }
        }

        // 3. 新增节点：仅允许新增组件类型节点
        for (Map.Entry<String, FlowNode> entry : editedNodeMap.entrySet()) {
            if (!originalNodeMap.containsKey(entry.getKey())) {
                FlowNode added = entry.getValue();
                if (!added.getNodeType().isComponentType()) {
                    errors.add("PARADIGM_PARTIAL 级别仅允许新增组件类型节点，不允许新增 "
                            + added.getNodeType() + " 节点: " + nodeLabel(added));
                }
            }
        }
        return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
    }

    // 全量可编辑模式：结构性节点禁止删除；新增组件节点的组件类型须在原图已有的组件类型内
    private ValidationResult validateFull(MethodFlowGraph editedGraph, MethodFlowGraph originalGraph) {
        List<String> errors = new ArrayList<>();
        Map<String, FlowNode> originalNodeMap = buildNodeMap(originalGraph);
        Map<String, FlowNode> editedNodeMap = buildNodeMap(editedGraph);

        // 1. 结构性节点不允许删除
        for (Map.Entry<String, FlowNode> entry : originalNodeMap.entrySet()) {
            // Deleting any other node type is accepted; the message has no id, so two removed END
            // nodes give two identical messages.
            if (!editedNodeMap.containsKey(entry.getKey())) {
                FlowNode removed = entry.getValue();
                if (STRUCTURAL_NODES.contains(removed.getNodeType())) {
                    errors.add("不允许删除 " + removed.getNodeType() + " 节点");
                }
            }
        }

        // 2. 新增节点的组件类型必须在允许集合内
        Set<String> allowedComponentTypes = collectRegisteredComponentTypes(originalGraph);
        for (Map.Entry<String, FlowNode> entry : editedNodeMap.entrySet()) {
            if (!originalNodeMap.containsKey(entry.getKey())) {
                FlowNode added = entry.getValue();
                // Added nodes that are not component types are not checked at all.
                if (added.getNodeType().isComponentType()) {
                    String ct = added.getComponentType();
                    if (ct == null || ct.isEmpty()) {
                        continue;  // 组件类型未指定，放行
                    }
                    // 允许集合为空（原图无组件类型）时，放行
                    if (allowedComponentTypes.isEmpty()) {
                        continue;
                    }
                    if (!allowedComponentTypes.contains(ct)) {
                        errors.add("不允许使用未注册的组件类型: " + ct);
                    }
                }
            }
        }
        return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
    }

    // ==================== 内部辅助方法 ====================

    private Map<String, FlowNode> buildNodeMap(MethodFlowGraph graph) {
        // A null node list gives an empty map, so null and empty lists compare equal; nodes with a
        // null id are dropped, and for a repeated id the first node wins.
        if (graph.getNodes() == null) {
            return Collections.emptyMap();
        }
        return graph.getNodes().stream()
                .filter(n -> n.getId() != null)
                .collect(Collectors.toMap(FlowNode::getId, Function.identity(), (a, b) -> a));
    }

    /** NON_PARADIGM：任何字段或结构变化即视为修改 */
    private boolean hasAnyChange(MethodFlowGraph editedGraph, MethodFlowGraph originalGraph) {
        Map<String, FlowNode> originalNodeMap = buildNodeMap(originalGraph);
        Map<String, FlowNode> editedNodeMap = buildNodeMap(editedGraph);
        // 节点集合变化 = 节点数不同或 ID 集合不同
        if (originalNodeMap.size() != editedNodeMap.size()) {
            return true;
        }
        if (!originalNodeMap.keySet().equals(editedNodeMap.keySet())) {
            return true;
        }
        // 逐节点字段比较
        for (Map.Entry<String, FlowNode> entry : originalNodeMap.entrySet()) {
            FlowNode edited = editedNodeMap.get(entry.getKey());
            if (edited == null || hasNodeChanged(edited, entry.getValue())) {
                return true;
            }
        }
        // 边集合变化：边数不同或边（起点、终点、标签）不同即视为变化
        int origEdges = originalGraph.getEdges() != null ? originalGraph.getEdges().size() : 0;
        int editEdges = editedGraph.getEdges() != null ? editedGraph.getEdges().size() : 0;
        // && binds tighter than ||, so the sets are compared only when the counts match. As sets
        // they ignore order and repeats, so [a, a, b] and [a, b, b] count as unchanged, and
        // equality rests on the edge type's equals and hashCode.
        return origEdges != editEdges || origEdges > 0
                && !new HashSet<>(originalGraph.getEdges()).equals(new HashSet<>(editedGraph.getEdges()));
    }

    /** 判断两个节点是否存在字段级变化（label/component_type/code/meta/expr 等） */
    private boolean hasNodeChanged(FlowNode edited, FlowNode original) {
        // Node type is compared by identity and the rest with Objects.equals, so two nulls match;
        // the id is not compared, and properties not listed here never count as a change.
        if (edited.getNodeType() != original.getNodeType()) {
            return true;
        }
        if (!Objects.equals(edited.getLabel(), original.getLabel())) {
            return true;
        }
        if (!Objects.equals(edited.getCodeSnippet(), original.getCodeSnippet())) {
            return true;
        }
        if (!Objects.equals(edited.getComponentType(), original.getComponentType())) {
            return true;
        }
        if (!Objects.equals(edited.getProcessNodeMeta(), original.getProcessNodeMeta())) {
            return true;
        }
        if (!Objects.equals(edited.getConditionExpr(), original.getConditionExpr())) {
            return true;
        }
        if (!Objects.equals(edited.getLoopExpr(), original.getLoopExpr())) {
            return true;
        }
        if (!Objects.equals(edited.getSwitchSelector(), original.getSwitchSelector())) {
            return true;
        }
        return false;
    }

    /** 从原图收集已存在的组件类型集合 */
    private Set<String> collectRegisteredComponentTypes(MethodFlowGraph graph) {
        // Only nodes whose type is a component type contribute, and null or empty component types
        // are left out, matching the pass that skips unset types on added nodes.
        if (graph.getNodes() == null) {
            return Collections.emptySet();
        }
        return graph.getNodes().stream()
                .filter(n -> n.getNodeType().isComponentType())
                .map(FlowNode::getComponentType)
                .filter(ct -> ct != null && !ct.isEmpty())
                .collect(Collectors.toSet());
    }

    private String nodeLabel(FlowNode node) {
        // A null label prints as empty, giving for example [END id=n3 label=].
        String label = node.getLabel() != null ? node.getLabel() : "";
        return "[" + node.getNodeType() + " id=" + node.getId() + " label=" + label + "]";
    }
}
