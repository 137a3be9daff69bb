/*
 * Directed edge between two flow-chart node ids, with an optional label; the static factories
 * build a filled edge in one call instead of three setters.
 */
package com.lorrorix.visualization.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流程图边。label 取值：true/false、exit、loop-back、catch、case 文本，或为空。
 */
@Data
@NoArgsConstructor
public class FlowEdge {
    private String sourceId;
    private String targetId;
    private String label;

    public static FlowEdge of(String sourceId, String targetId) {
        // Unlabeled edge: delegates with a null label.
        return of(sourceId, targetId, null);
    }

    public static FlowEdge of(String sourceId, String targetId, String label) {
        FlowEdge edge = new FlowEdge();
        edge.setSourceId(sourceId);
        edge.setTargetId(targetId);
        edge.setLabel(label);
        return edge;
    }
}
