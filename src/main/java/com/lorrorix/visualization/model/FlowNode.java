/*
 * Mutable tree node for a flow chart. Each node holds a type, a label, an optional source line
 * range, control-flow details and Spring component metadata, and nests further nodes through its
 * children list. Lombok generates accessors, equals/hashCode and toString over every field,
 * including children, so comparing, hashing or printing a node walks its whole subtree. The static
 * factories set only the fields their kind of node needs and leave the rest null, zero or false.
 */
package com.lorrorix.visualization.model;

import com.lorrorix.visualization.enums.DegradeReason;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.enums.ParadigmLevel;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 流程图节点。控制流节点携带 startLine/endLine。
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class FlowNode {
    private String id;
    private NodeType nodeType;
    private String label;
    /** 节点代码片段 */
    private String codeSnippet;
    private int startLine;
    private int endLine;
    private String targetMethodKey;
    private boolean recursiveRef;
    private DegradeReason degradeReason;
    /**
     * Starts as an empty list so nodes can be added without a null check, though the generated
     * setter can replace it.
     */
    private List<FlowNode> children = new ArrayList<>();

    // 控制流节点信息
    private String conditionExpr;
    private String loopExpr;
    private String switchSelector;
    private String caseLabel;
    private String catchInfo;

    private String assignVarName;
    private String fullClassName;

    private String throwResultCode;
    private String throwResultMsg;

    private ParadigmLevel paradigmLevel;

    /** 组件类型 */
    private String componentType;
    /** 对应的 Spring Bean 名称 */
    private String springBeanName;

    /** 节点级元数据 */
    private ProcessNodeMeta processNodeMeta;

    /** 是否可编辑 */
    private boolean editable;

    /**
     * Sets no line range, so startLine and endLine stay 0.
     */
    public static FlowNode begin() {
        FlowNode n = new FlowNode();
        n.nodeType = NodeType.BEGIN;
        n.label = "开始";
        return n;
    }

    public static FlowNode end() {
        FlowNode n = new FlowNode();
        n.nodeType = NodeType.END;
        n.label = "结束";
        return n;
    }

    /**
     * This is the only factory that takes both ends of the line range, because a control block can
     * span several lines.
     */
    public static FlowNode control(NodeType type, String label, int startLine, int endLine) {
        FlowNode n = new FlowNode();
        n.nodeType = type;
        n.label = label;
        n.startLine = startLine;
        n.endLine = endLine;
        return n;
    }

    /**
     * Works like end() but lets the caller choose the type and label, and it also sets no line
     * range.
     */
    public static FlowNode endNode(NodeType type, String label) {
        FlowNode n = new FlowNode();
        n.nodeType = type;
        n.label = label;
        return n;
    }

    /**
     * 创建 Spring 组件节点，只有标签，无代码片段，可编辑。
     */
    public static FlowNode componentCall(NodeType nodeType, String beanName, String label, int line,
                                          ProcessNodeMeta meta) {
        FlowNode n = new FlowNode();
        n.nodeType = nodeType;
        // The component type comes from the node type's enum value instead of being passed in, so
        // the two cannot disagree.
        n.componentType = nodeType.getComponentType();
        n.springBeanName = beanName;
        n.label = label;
        // A component call sits on one line, so startLine and endLine are both set to that line,
        // for example 42 and 42.
        n.startLine = line;
        n.endLine = line;
        n.processNodeMeta = meta;
        n.editable = true;
        return n;
    }

    /** 执行模式 */
    private String executionMode;

}
