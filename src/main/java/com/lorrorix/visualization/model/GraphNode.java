/*
 * Immutable holder that pairs a graph node id with the ids of its top, right, bottom and left
 * ports and a JSON payload, all fixed in the constructor.
 */
package com.lorrorix.visualization.model;

import com.alibaba.fastjson.JSONObject;

public class GraphNode {
    private final String id;
    private final String topPortId;
    private final String rightPortId;
    private final String bottomPortId;
    private final String leftPortId;
    private final JSONObject json;

    public GraphNode(String id, String topPortId, String rightPortId, String bottomPortId, String leftPortId, JSONObject json) {
        this.id = id;
        this.topPortId = topPortId;
        this.rightPortId = rightPortId;
        this.bottomPortId = bottomPortId;
        this.leftPortId = leftPortId;
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public String getTopPortId() {
        return topPortId;
    }

    public String getRightPortId() {
        return rightPortId;
    }

    public String getBottomPortId() {
        return bottomPortId;
    }

    public String getLeftPortId() {
        return leftPortId;
    }

    /**
     * Returns the held JSONObject itself and not a copy, so changes the caller makes to it are
     * visible through this node.
     */
    public JSONObject toJsonObject() {
        return json;
    }
}
