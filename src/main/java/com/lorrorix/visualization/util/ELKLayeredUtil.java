/*
 * Lays out a flowchart's cells with the ELK layered algorithm and then rebinds edge ports to suit
 * the new positions. Non-edge cells become sized ELK nodes and edge cells become simple ELK edges.
 * After a top-down layout, each node's x and y are written into its own position object. The
 * nodes-by-id and outgoing-edges-by-source maps filled along the way then feed the correction
 * pass, which compares the new x values to choose side ports. Every change is made in place on the
 * given JSON objects.
 */
package com.lorrorix.visualization.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.util.tool.core.collection.CollUtil;
import com.lorrorix.common.util.tool.core.io.FileUtil;
import com.lorrorix.common.util.tool.core.util.NumberUtil;
import com.lorrorix.common.util.tool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.elk.alg.layered.options.LayeredMetaDataProvider;
import org.eclipse.elk.alg.layered.options.LayeredOptions;
import org.eclipse.elk.core.RecursiveGraphLayoutEngine;
import org.eclipse.elk.core.data.LayoutMetaDataService;
import org.eclipse.elk.core.options.Alignment;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.util.ElkGraphUtil;

public class ELKLayeredUtil {
    static {
        // ELK 的服务查找看不到 jar 中嵌套的库：找不到 layered 算法时自行注册
        if (LayoutMetaDataService.getInstance().getAlgorithmData(LayeredOptions.ALGORITHM_ID) == null) {
            // Runs once when the class is first loaded, so the layered algorithm is registered
            // before any layout call sets the algorithm property.
            LayoutMetaDataService.getInstance().registerLayoutMetaDataProviders(new LayeredMetaDataProvider());
        }
    }

    public static void main(String[] args) {
        String str = FileUtil.readString("C:\\Users\\Administrator\\Downloads\\示例测试项目-js.json", "utf-8");
        JSONObject clear = JSONObject.parseObject(str);
        JSONArray cells = clear.getJSONArray("cells");
        // The layout mutates the cell objects held inside the parsed root, so serializing that
        // root afterwards writes out the new positions and ports without rebuilding the document.
        automaticLayout(cells);
        FileUtil.writeString(clear.toJSONString(), "C:\\Users\\Administrator\\Downloads\\示例测试项目11-js.json", "utf-8");
    }

    /**
     * Layout must run before the correction pass, because the correction compares the x values the
     * layout has just written; both maps start empty and are filled only by the layout step.
     */
    public static void automaticLayout(JSONArray cells) {
        Map<String, JSONObject> allNodes = new HashMap<>();
        Map<String, JSONArray> outgoingEdges = new HashMap<>();
        automaticLayout(cells, allNodes, outgoingEdges);
        correctAutomaticLayout(allNodes, outgoingEdges);
    }

    /**
     * For a rhombus block, every outgoing edge gets its source port set, and rhombus targets also
     * get their target port. For any other node, only the target end of its first outgoing edge is
     * adjusted. Every node needs data and position objects. Ports are looked up by the group names
     * top, right, bottom and left, which must exist wherever a branch uses them.
     */
    public static void correctAutomaticLayout(Map<String, JSONObject> allNodes, Map<String, JSONArray> outgoingEdges) {
        for (Map.Entry<String, JSONObject> stringJSONObjectEntry : allNodes.entrySet()) {
            String nodeId = stringJSONObjectEntry.getKey();
            JSONObject node = stringJSONObjectEntry.getValue();
            String shape = node.getString("shape");
            String varient = node.getJSONObject("data").getString("varient");
            Double sourceX = node.getJSONObject("position").getDouble("x");
            // Null for a node that is the source of no edge, which sends it past both branches
            // untouched.
            JSONArray nextNodeEdges = outgoingEdges.get(nodeId);
            // 菱形
            if (StrUtil.equals(shape, "block") && StrUtil.equals(varient, "rhombus") && CollUtil.isNotEmpty(nextNodeEdges)) {
                JSONArray sourcePorts = node.getJSONObject("ports").getJSONArray("items");
                Map<String, JSONObject> group = CollUtil.toMap(sourcePorts, null, item -> ((JSONObject) item).getString("group"), item -> (JSONObject) item);
                for (int i = 0; i < nextNodeEdges.size(); i++) {
                    JSONObject targetEdge = nextNodeEdges.getJSONObject(i);
                    JSONObject sourceNodeIdObj = targetEdge.getJSONObject("source");
                    JSONObject targetNodeIdObj = targetEdge.getJSONObject("target");
                    String targetNodeId = targetNodeIdObj.getString("cell");
                    JSONObject targetNode = allNodes.get(targetNodeId);
                    Double targetX = targetNode.getJSONObject("position").getDouble("x");
                    // 当前节点在下游节点左边
                    if (NumberUtil.compare(sourceX, targetX) == -1) {
                        String nid = group.get("right").getString("id");
                        sourceNodeIdObj.put("port", nid);
                    } else if (NumberUtil.compare(sourceX, targetX) == 0) {
                        String nid = group.get("bottom").getString("id");
                        sourceNodeIdObj.put("port", nid);
                    } else {
                        String nid = group.get("left").getString("id");
                        sourceNodeIdObj.put("port", nid);
                    }
                    // 下游节点是菱形
                    if (StrUtil.equals(targetNode.getString("shape"), "block") && StrUtil.equals(targetNode.getJSONObject("data").getString("varient"), "rhombus")) {
                        JSONArray targetPorts = targetNode.getJSONObject("ports").getJSONArray("items");
                        Map<String, JSONObject> targetPortsGroup = CollUtil.toMap(targetPorts, null, item -> ((JSONObject) item).getString("group"), item -> (JSONObject) item);
                        // The target side mirrors the source choice: a source further right enters
                        // through the target's right port, one with the same x through its top
                        // port, and otherwise through its left port.
                        if (NumberUtil.compare(sourceX, targetX) == 1) {
                            String nid = targetPortsGroup.get("right").getString("id");
                            targetNodeIdObj.put("port", nid);
                        } else if (NumberUtil.compare(sourceX, targetX) == 0) {
                            String nid = targetPortsGroup.get("top").getString("id");
                            targetNodeIdObj.put("port", nid);
                        } else {
                            String nid = targetPortsGroup.get("left").getString("id");
                            targetNodeIdObj.put("port", nid);
                        }
                    }
                }
                // 菱形只有一个下游节点
                if (nextNodeEdges.size() == 1) {
                    JSONObject targetEdge = nextNodeEdges.getJSONObject(0);
                    JSONObject sourceNodeIdObj = targetEdge.getJSONObject("source");
                    String nid = group.get("bottom").getString("id");
                    sourceNodeIdObj.put("port", nid);
                }
            } else if (CollUtil.isNotEmpty(nextNodeEdges)) {
                // Only the first outgoing edge is adjusted here; further edges from a non-rhombus
                // node keep their ports.
                JSONObject targetEdge = nextNodeEdges.getJSONObject(0);
                JSONObject targetNodeIdObj = targetEdge.getJSONObject("target");
                String targetNodeId = targetNodeIdObj.getString("cell");
                JSONObject targetNode = allNodes.get(targetNodeId);
                // 下游节点是菱形
                if (StrUtil.equals(targetNode.getString("shape"), "block") && StrUtil.equals(targetNode.getJSONObject("data").getString("varient"), "rhombus")) {
                    JSONArray sourcePorts = targetNode.getJSONObject("ports").getJSONArray("items");
                    Map<String, JSONObject> group = CollUtil.toMap(sourcePorts, null, item -> ((JSONObject) item).getString("group"), item -> (JSONObject) item);
                    Double targetX = targetNode.getJSONObject("position").getDouble("x");
                    if (NumberUtil.compare(sourceX, targetX) == 1) {
                        String nid = group.get("right").getString("id");
                        targetNodeIdObj.put("port", nid);
                    } else if (NumberUtil.compare(sourceX, targetX) == 0) {
                        String nid = group.get("top").getString("id");
                        targetNodeIdObj.put("port", nid);
                    } else {
                        String nid = group.get("left").getString("id");
                        targetNodeIdObj.put("port", nid);
                    }
                }
                // Applies to any target, rhombus or not, after the side choice above. Unless the
                // target's text code ends with " end" in any letter case, the target port is
                // forced to top. For example, a code of "check" replaces a left or right choice,
                // while "Loop END" keeps it. The target needs an attrs.text.textWrap path.
                String code = targetNode.getJSONObject("attrs").getJSONObject("text").getJSONObject("textWrap").getString("code");
                if (!StrUtil.endWithIgnoreCase(code, " end")) {
                    JSONArray sourcePorts = targetNode.getJSONObject("ports").getJSONArray("items");
                    Map<String, JSONObject> group = CollUtil.toMap(sourcePorts, null, item -> ((JSONObject) item).getString("group"), item -> (JSONObject) item);
                    String nid = group.get("top").getString("id");
                    targetNodeIdObj.put("port", nid);
                }
            }
        }

    }

    /**
     * Builds the ELK graph from the cells, runs the layout and copies the resulting coordinates
     * back, while filling the two maps the caller passes on to the correction pass.
     */
    private static void automaticLayout(JSONArray cells, Map<String, JSONObject> allNodes, Map<String, JSONArray> outgoingEdges) {
        // 创建ELK基础图
        ElkNode graph = ElkGraphUtil.createGraph();
        Map<String, ElkNode> cellMap = new HashMap<>();
        List<JSONObject> nodes = new ArrayList<>();
        List<JSONObject> edges = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            JSONObject jsonObject = cells.getJSONObject(i);
            // Any cell whose shape is not exactly "edge" is treated as a node, and a cell without
            // a shape throws here.
            if (jsonObject.getString("shape").equals("edge")) {
                edges.add(jsonObject);
                JSONObject source = jsonObject.getJSONObject("source");
                // Edges are grouped by source cell id in array order, so index 0 of each group is
                // the first such edge in the cells array, which is the edge the correction pass
                // adjusts for non-rhombus nodes.
                JSONArray cellArr = outgoingEdges.get(source.getString("cell"));
                if (cellArr == null) {
                    cellArr = new JSONArray();
                }
                cellArr.add(jsonObject);
                outgoingEdges.put(source.getString("cell"), cellArr);
            } else {
                nodes.add(jsonObject);
                allNodes.put(jsonObject.getString("id"), jsonObject);
            }
        }
        for (JSONObject node : nodes) {
            ElkNode elkNode = ElkGraphUtil.createNode(graph);
            JSONObject sizeJson = node.getJSONObject("size");
            // A missing width or height reads as 0 through getDoubleValue, giving ELK a zero-sized
            // node.
            elkNode.setDimensions(sizeJson.getDoubleValue("width"), sizeJson.getDoubleValue("height"));
            cellMap.put(node.getString("id"), elkNode);
        }
        for (JSONObject edge : edges) {
            // Edge ends are looked up by cell id among the nodes built above, so each edge must
            // point at node cells from the same array.
            ElkNode source = cellMap.get(edge.getJSONObject("source").getString("cell"));
            ElkNode target = cellMap.get(edge.getJSONObject("target").getString("cell"));
            ElkGraphUtil.createSimpleEdge(source, target);
        }

        // 配置核心布局选项
        graph.setProperty(CoreOptions.ALGORITHM, "org.eclipse.elk.layered");
        graph.setProperty(CoreOptions.SPACING_NODE_NODE, 50.0);
        graph.setProperty(CoreOptions.SPACING_NODE_SELF_LOOP, 40.0);
        graph.setProperty(CoreOptions.SPACING_EDGE_EDGE, 40.0);
        graph.setProperty(CoreOptions.SPACING_EDGE_NODE, 100.0);

        graph.setProperty(LayeredOptions.SPACING_NODE_NODE_BETWEEN_LAYERS, 60.0);

        // DOWN stacks layers from top to bottom; the correction pass then works only with x to
        // pick left, right or straight-down ports.
        graph.setProperty(CoreOptions.DIRECTION, Direction.DOWN);
        graph.setProperty(CoreOptions.ALIGNMENT, Alignment.RIGHT);  // 子节点右对齐

        // Routed bend points are never read back; only node coordinates reach the cells.
        graph.setProperty(CoreOptions.EDGE_ROUTING, EdgeRouting.UNDEFINED);
        // 创建并执行布局引擎
        RecursiveGraphLayoutEngine layoutEngine = new RecursiveGraphLayoutEngine();
        layoutEngine.layout(graph, new BasicProgressMonitor());
        // 将布局后的坐标写回节点
        for (Map.Entry<String, ElkNode> entry : cellMap.entrySet()) {
            String nodeName = entry.getKey();
            ElkNode cell = entry.getValue();
            // Each node cell must already carry a position object; ELK's x and y are the node's
            // top-left corner relative to the graph.
            JSONObject position = allNodes.get(nodeName).getJSONObject("position");
            position.put("x", cell.getX());
            position.put("y", cell.getY());
        }
    }
}
