package com.lorrorix.visualization.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Converts Process View cells JSON to a {@link MethodFlowGraph} Entity/Relation
 * structure.
 *
 * <h3>Strategy</h3>
 * Multi-layered NodeType resolution (by priority):
 * <ol>
 *   <li>{@code textWrap.code} → {@code CODE_TO_NODE_TYPE} reverse lookup (most precise)</li>
 *   <li>{@code shape} → {@code SHAPE_TO_NODE_TYPE} static map (fallback)</li>
 *   <li>{@link NodeType#fromComponentType(String)} (last resort)</li>
 * </ol>
 *
 * <h3>NodeType resolution — textWrap.code as primary key</h3>
 * End codes such as "ifProcess end", "switchCaseProcess end", "loopProcess end"
 * and "tryCatchProcess end" are mapped explicitly to IF_END/SWITCH_END/LOOP_END/TRY_END.
 *
 * <h3>formConfig → semantic fields</h3>
 * Supports both form data wrapper format {@code {name, value}} and control type format
 * {@code {controlled: {...}}} / {@code {dbControlled: {...}}} / {@code {insertControlled: {...}}}.
 *
 * <h3>Loop nodes</h3>
 * FOR/WHILE/DO_WHILE nodes parsed from {@code data.varient}; the loop expression
 * is extracted from {@code formConfig}.
 *
 * <h3>edge label — attrs.label.text + labels[0].attrs.label.text fallback</h3>
 * The primary path is {@code attrs.label.text}; {@code labels[0].attrs.label.text}
 * is used when the primary path yields no text.
 *
 * @see MethodFlowGraph
 */
@Slf4j
@Component
public class CellsToFlowGraphConverter {

    /**
     * Primary NodeType resolver — textWrap.code → NodeType.
     * Includes back-association end codes.
     */
    private static final Map<String, NodeType> CODE_TO_NODE_TYPE = new HashMap<>();

    /**
     * Fallback shape → NodeType.
     */
    private static final Map<String, NodeType> SHAPE_TO_NODE_TYPE;

    /**
     * Loop varient → NodeType (for FOR/WHILE/DO_WHILE loop nodes).
     */
    private static final Map<String, NodeType> LOOP_VARIENT_MAP;

    static {
        for (NodeType type : NodeType.values()) {
            // When two NodeType constants share a componentType, putIfAbsent keeps the first in
            // declaration order. The end codes below use put and replace any such entry.
            CODE_TO_NODE_TYPE.putIfAbsent(type.getComponentType(), type);
        }
        // Back-association end codes — not in componentType field, must be explicitly registered
        CODE_TO_NODE_TYPE.put("ifProcess end", NodeType.IF_END);
        CODE_TO_NODE_TYPE.put("switchCaseProcess end", NodeType.SWITCH_END);
        CODE_TO_NODE_TYPE.put("loopProcess end", NodeType.LOOP_END);
        CODE_TO_NODE_TYPE.put("tryCatchProcess end", NodeType.TRY_END);

        // Process View TRY start code
        CODE_TO_NODE_TYPE.putIfAbsent("CodeVisualizationCodeBlock", NodeType.TRY);

        // As a shape, "CodeVisualizationCodeBlock" always maps to TRY; in the code map it was
        // added with putIfAbsent, so an enum componentType with that value takes precedence there.
        SHAPE_TO_NODE_TYPE = new HashMap<>();
        SHAPE_TO_NODE_TYPE.put("begin", NodeType.BEGIN);
        SHAPE_TO_NODE_TYPE.put("end", NodeType.END);
        SHAPE_TO_NODE_TYPE.put("CodeVisualizationCodeBlock", NodeType.TRY);
        SHAPE_TO_NODE_TYPE.put("ifProcess", NodeType.IF);
        // loopProcess maps to FOR, which parseNode then refines through data.varient into WHILE or
        // DO_WHILE.
        SHAPE_TO_NODE_TYPE.put("loopProcess", NodeType.FOR);
        SHAPE_TO_NODE_TYPE.put("tryCatchProcess", NodeType.TRY);
        SHAPE_TO_NODE_TYPE.put("switchCaseProcess", NodeType.SWITCH);

        // Keys are upper case; resolveLoopVarient upper-cases data.varient before lookup, so
        // "while" and "Do_While" also match.
        LOOP_VARIENT_MAP = new HashMap<>();
        LOOP_VARIENT_MAP.put("FOR", NodeType.FOR);
        LOOP_VARIENT_MAP.put("WHILE", NodeType.WHILE);
        LOOP_VARIENT_MAP.put("DO_WHILE", NodeType.DO_WHILE);
    }

    // ==================== Public API ====================

    /**
     * Convert cells JSON to MethodFlowGraph.
     *
     * @param cellsJson    JSON string: either a cells array or an object containing a "cells" array
     * @param fallbackName name used to derive the methodKey when the BEGIN node has none
     * @return populated MethodFlowGraph with paradigmLevel=PARADIGM_FULL
     */
    public MethodFlowGraph convert(String cellsJson, String fallbackName) {
        if (cellsJson == null || cellsJson.isBlank()) {
            throw new IllegalArgumentException("cellsJson must not be null or blank");
        }

        String trimmed = cellsJson.trim();
        JSONArray cells;
        try {
            // After trimming, the first character decides the layout: a bare array, or an object
            // whose "cells" member is the array.
            if (trimmed.startsWith("[")) {
                cells = JSON.parseArray(trimmed);
            } else if (trimmed.startsWith("{")) {
                JSONObject root = JSON.parseObject(trimmed);
                // A missing "cells" member yields null here and is rejected by the emptiness check
                // below.
                cells = root.getJSONArray("cells");
            } else {
                throw new IllegalArgumentException(
                        "cellsJson must start with '[' or '{'");
            }
        } catch (IllegalArgumentException e) {
            // Rethrown as is so the format message is not rewrapped as "not valid JSON" by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "cellsJson is not valid JSON: " + e.getMessage(), e);
        }

        // An empty array is an error, but a non-empty one whose cells are all skipped still yields
        // a graph with no nodes.
        if (cells == null || cells.isEmpty()) {
            throw new IllegalArgumentException(
                    "cellsJson does not contain a non-empty 'cells' array");
        }

        MethodFlowGraph graph = new MethodFlowGraph();
        // Paradigm level and graph type are fixed for every converted graph, whatever the cells
        // contain.
        graph.setParadigmLevel(ParadigmLevel.PARADIGM_FULL);
        graph.setGraphType(GraphType.WEB_ENDPOINT_FLOW);

        // Cells are handled in one pass and edges are not matched against nodes, so their order in
        // the array does not matter.
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            if (cell == null) {
                continue;
            }

            String shape = cell.getString("shape");
            if (shape == null || shape.isEmpty()) {
                log.warn("Cell at index {} has no shape, skipping", i);
                continue;
            }

            // Any shape other than "edge" is treated as a node candidate.
            if ("edge".equals(shape)) {
                FlowEdge edge = parseEdge(cell, i);
                if (edge != null) {
                    graph.getEdges().add(edge);
                }
            } else {
                FlowNode node = parseNode(cell, shape, i);
                if (node != null) {
                    graph.getNodes().add(node);
                }
            }
        }

        // Counts cover only cells that parsed; null and skipped cells are excluded, so they can be
        // less than cells.size().
        graph.setNodeCount(graph.getNodes().size());
        graph.setEdgeCount(graph.getEdges().size());

        // Extract methodKey from BEGIN node, fallback to one derived from fallbackName
        String methodKey = extractMethodKeyFromBeginNode(cells);
        // The BEGIN scan reads the raw cells again, so it does not depend on whether the begin
        // cell produced a node.
        if (methodKey == null || methodKey.isBlank()) {
            methodKey = deriveMethodKeyFromFilename(fallbackName);
        }
        graph.setMethodKey(methodKey);
        // Graph name and methodKey are always the same value.
        graph.setGraphName(methodKey);
        return graph;
    }

    // ==================== Node Parsing ====================

    private FlowNode parseNode(JSONObject cell, String shape, int index) {
        String visualCode = extractVisualCode(cell);
        NodeType nodeType = null;

        // Primary: textWrap.code → reverse mapping
        if (visualCode != null && !visualCode.isEmpty()) {
            // A code takes priority over shape, so a cell with shape "ifProcess" but code
            // "loopProcess end" resolves to LOOP_END.
            nodeType = CODE_TO_NODE_TYPE.get(visualCode);
        }

        // Fallback: shape → static map
        if (nodeType == null) {
            nodeType = SHAPE_TO_NODE_TYPE.get(shape);
        }

        // Last resort: fromComponentType
        if (nodeType == null) {
            if (visualCode != null && !visualCode.isEmpty()) {
                // Only tried with a non-empty code; the shape alone never reaches
                // fromComponentType.
                nodeType = NodeType.fromComponentType(visualCode);
            }
            if (nodeType == null) {
                log.warn("Cannot determine NodeType for cell at index {} (shape={}, code={}), skipping",
                        index, shape, visualCode);
                return null;
            }
        }

        // Resolve loop varient (FOR/WHILE/DO_WHILE) from data.varient
        if (nodeType == NodeType.FOR) {
            // Only FOR is refined; a code that already resolved to WHILE or DO_WHILE is kept
            // without reading data.varient. This must run before formConfig and label mapping,
            // which switch on the final type.
            nodeType = resolveLoopVarient(cell, nodeType);
        }

        FlowNode node = new FlowNode();
        // May be null when the cell has no id; edges refer to nodes by this id.
        node.setId(cell.getString("id"));
        node.setNodeType(nodeType);

        // Extract label text from attrs
        String label = extractLabel(cell);
        // Set before extractFormConfigData because buildProcessNodeMeta reads it to override
        // nodeName. Label mapping runs after formConfig, so formConfig values win and the label
        // only fills fields that are still null.
        node.setLabel(label);

        // Extract formConfig — also sets componentType for business processes
        extractFormConfigData(node, nodeType, cell, visualCode);

        // Map remaining label to semantic fields
        mapLabelToSemanticFields(node, nodeType, label, cell);

        return node;
    }

    // ==================== Shape Extraction ====================

    private String extractVisualCode(JSONObject cell) {
        JSONObject attrs = cell.getJSONObject("attrs");
        if (attrs != null) {
            JSONObject text = attrs.getJSONObject("text");
            if (text != null) {
                JSONObject textWrap = text.getJSONObject("textWrap");
                if (textWrap != null) {
                    return textWrap.getString("code");
                }
            }
        }
        return null;
    }

    // ==================== FormConfig Extraction ====================

    /**
     * Extract data from formConfig for all node types.
     *
     * <p>Business processes (ComponentType): populates componentType + processNodeMeta
     * with name field + stepConfJson (all controlled/db-controlled values).
     *
     * <p>General-purpose nodes: extracts semantic fields based on NodeType:
     * <ul>
     *   <li>ELSE_IF: expression → conditionExpr</li>
     *   <li>SWITCH: switchKey → switchSelector</li>
     *   <li>CASE: expression → caseLabel</li>
     *   <li>FOR/WHILE/DO_WHILE: forCirculation → loopExpr</li>
     *   <li>END/RETURN: dataHandle → codeSnippet</li>
     *   <li>THROW: expression → conditionExpr, resultCode → throwResultCode,
     *       resultMsg → throwResultMsg</li>
     *   <li>TRY: catch raw value → catchInfo</li>
     * </ul>
     *
     * <p>Fallback: if formConfig is absent but the business node has a textWrap.code,
     * creates a ProcessNodeMeta with conf_resolved=false.
     */
    private void extractFormConfigData(FlowNode node, NodeType nodeType,
                                        JSONObject cell, String visualCode) {
        JSONArray formConfig = cell.getJSONArray("formConfig");

        // General-purpose nodes get nothing here when formConfig is missing; their fields then
        // come only from the label.
        if (formConfig == null || formConfig.isEmpty()) {
            // Fallback for business processes: componentType from textWrap.code
            if (nodeType.isComponentType() && visualCode != null) {
                node.setComponentType(visualCode);
                ProcessNodeMeta meta = new ProcessNodeMeta();
                meta.setComponentType(visualCode);
                meta.setConfResolved(false);
                node.setProcessNodeMeta(meta);
            }
            return;
        }

        // Business processes: populate componentType + processNodeMeta
        if (nodeType.isComponentType()) {
            node.setComponentType(visualCode);
            buildProcessNodeMeta(node, visualCode, formConfig);
            return;
        }

        // General-purpose nodes: extract semantic fields by NodeType
        switch (nodeType) {
            // IF has no case here; its conditionExpr comes only from the label.
            case ELSE_IF -> {
                String val = getFormConfigValue(formConfig, "expression");
                if (val != null) {
                    node.setConditionExpr(val);
                }
            }
            case SWITCH -> {
                String val = getFormConfigValue(formConfig, "switchKey");
                if (val != null) {
                    node.setSwitchSelector(val);
                }
            }
            case CASE -> {
                String val = getFormConfigValue(formConfig, "expression");
                if (val != null) {
                    node.setCaseLabel(val);
                }
            }
            case FOR, WHILE, DO_WHILE -> {
                // The forCirculation control is preferred; a plain "expression" entry is used only
                // when it yields nothing.
                String val = extractLoopExpr(formConfig);
                if (val == null) {
                    val = getFormConfigValue(formConfig, "expression");
                }
                if (val != null) {
                    node.setLoopExpr(val);
                }
            }
            // END gets a codeSnippet only from formConfig; label mapping fills codeSnippet for
            // RETURN and THROW but not END.
            case END, RETURN -> {
                String val = getFormConfigValue(formConfig, "dataHandle");
                if (val != null) {
                    node.setCodeSnippet(val);
                }
            }
            case THROW -> {
                String val = getFormConfigValue(formConfig, "expression");
                if (val != null) {
                    node.setConditionExpr(val);
                }
                val = getFormConfigValue(formConfig, "resultCode");
                if (val != null) {
                    node.setThrowResultCode(val);
                }
                val = getFormConfigValue(formConfig, "resultMsg");
                if (val != null) {
                    node.setThrowResultMsg(val);
                }
            }
            case TRY -> {
                // Raw value: an empty string is kept as "", and a non-string value is stored as
                // its toString text.
                String val = getFormConfigRawValue(formConfig, "catch");
                if (val != null) {
                    node.setCatchInfo(val);
                }
            }
            default -> { }
        }
    }

    /**
     * Build ProcessNodeMeta from formConfig array.
     * Collects all controlled/db-controlled/insert-controlled values into stepConfJson.
     * Sets conf_resolved=false.
     */
    private void buildProcessNodeMeta(FlowNode node, String processName,
                                       JSONArray formConfig) {
        ProcessNodeMeta meta = new ProcessNodeMeta();
        meta.setComponentType(processName);
        meta.setConfResolved(false);

        // true selects fastjson's ordered map, so stepConfJson lists keys in formConfig order. A
        // repeated key keeps its first position but takes the last value.
        JSONObject stepConf = new JSONObject(true); // order-preserving

        for (int i = 0; i < formConfig.size(); i++) {
            JSONObject field = formConfig.getJSONObject(i);
            if (field == null) continue;

            String fieldName = field.getString("name");
            if (fieldName == null) continue;

            Object value = field.get("value");

            // Only a String "name" value becomes nodeName; a non-string one is stored under "name"
            // by the final branch.
            if ("name".equals(fieldName) && value instanceof String) {
                meta.setNodeName((String) value);
                // Also include in stepConf
                stepConf.put("name", value);
            } else if (value == null) {
                // Control types: extract from controlled/db-controlled sub-objects
                Object controlled = field.get("controlled");
                // Only the first present of controlled, dbControlled and insertControlled is
                // merged. Its keys are flattened into the top level of stepConf, where they can
                // overwrite earlier fields. Example: {name:"a", controlled:{x:1}} adds x=1 and no
                // "a" key.
                if (controlled instanceof JSONObject controlledObj) {
                    for (String controlledKey : controlledObj.keySet()) {
                        stepConf.put(controlledKey, controlledObj.get(controlledKey));
                    }
                } else {
                    Object dbControlled = field.get("dbControlled");
                    if (dbControlled instanceof JSONObject dbControlledObj) {
                        for (String dbControlledKey : dbControlledObj.keySet()) {
                            stepConf.put(dbControlledKey, dbControlledObj.get(dbControlledKey));
                        }
                    } else {
                        Object insertControlled = field.get("insertControlled");
                        if (insertControlled instanceof JSONObject insertControlledObj) {
                            for (String insertControlledKey : insertControlledObj.keySet()) {
                                stepConf.put(insertControlledKey, insertControlledObj.get(insertControlledKey));
                            }
                        }
                    }
                }
            } else {
                // Any other non-null value is stored under its field name, objects and arrays
                // included.
                stepConf.put(fieldName, value);
            }
        }

        // A non-empty label takes precedence as nodeName
        String label = node.getLabel();
        // A non-empty label replaces the nodeName taken from the "name" field.
        if (label != null && !label.isEmpty()) {
            meta.setNodeName(label);
        }

        meta.setStepConfJson(stepConf.toJSONString());
        node.setProcessNodeMeta(meta);
    }

    /**
     * Get the {@code value} from the first formConfig entry identified by {@code name}
     * that has a non-null value.
     * Returns the value as a string, or null if not found / empty.
     */
    private String getFormConfigValue(JSONArray formConfig, String fieldName) {
        for (int i = 0; i < formConfig.size(); i++) {
            JSONObject field = formConfig.getJSONObject(i);
            if (field != null && fieldName.equals(field.getString("name"))) {
                Object value = field.get("value");
                // A null value moves on to the next entry with the same name, but an empty string
                // returns null at once without checking later entries.
                if (value instanceof String strVal) {
                    return strVal.isEmpty() ? null : strVal;
                } else if (value != null) {
                    // Non-string values are stringified, e.g. the number 3 becomes "3".
                    String strValue = value.toString();
                    return strValue.isEmpty() ? null : strValue;
                }
            }
        }
        return null;
    }

    /**
     * Like getFormConfigValue but returns the raw toString() without emptiness check.
     */
    private String getFormConfigRawValue(JSONArray formConfig, String fieldName) {
        for (int i = 0; i < formConfig.size(); i++) {
            JSONObject field = formConfig.getJSONObject(i);
            if (field != null && fieldName.equals(field.getString("name"))) {
                Object value = field.get("value");
                if (value != null) {
                    return value.toString();
                }
            }
        }
        return null;
    }

    /**
     * Extract loop loopExpr from forCirculation control field.
     * ctlValue is read from value.ctlValue (or the field's own ctlValue); the options
     * are in the field's ctlOptions. The actual loopExpr is in ctlOptions[i].optConfig[]
     * where optName matches ctlValue.
     * Returns the loopExpr string, or null if not found.
     */
    private String extractLoopExpr(JSONArray formConfig) {
        for (int i = 0; i < formConfig.size(); i++) {
            JSONObject field = formConfig.getJSONObject(i);
            if (field == null || !"forCirculation".equals(field.getString("name"))) {
                continue;
            }
            JSONObject valueObj = field.getJSONObject("value");
            String ctlValue = valueObj != null
                    ? valueObj.getString("ctlValue") : null;
            if (ctlValue == null) {
                ctlValue = field.getString("ctlValue");
            }
            JSONArray ctlOptions = field.getJSONArray("ctlOptions");
            // Returns at the first forCirculation field lacking options or a selected value; later
            // forCirculation fields are not examined.
            if (ctlOptions == null || ctlValue == null) {
                return null;
            }
            for (int j = 0; j < ctlOptions.size(); j++) {
                JSONObject opt = ctlOptions.getJSONObject(j);
                if (opt == null) {
                    continue;
                }
                // optName must equal ctlValue exactly, including case.
                if (!ctlValue.equals(opt.getString("optName"))) {
                    continue;
                }
                JSONArray optConfig = opt.getJSONArray("optConfig");
                if (optConfig == null) {
                    // A matching option without optConfig ends the search with null rather than
                    // trying further options.
                    return null;
                }
                if ("for".equals(ctlValue)) {
                    return getFormConfigValue(optConfig, "for");
                } else if ("foreach".equals(ctlValue)) {
                    String paramsKey = getFormConfigValue(optConfig, "paramsKey");
                    String objName = getFormConfigValue(optConfig, "objName");
                    if (paramsKey != null) {
                        String item = objName != null && !objName.isEmpty()
                                ? objName : "_this";
                        // Example: paramsKey "orders" with objName "o" gives "Object o : orders";
                        // without objName it gives "Object _this : orders". A foreach option
                        // without paramsKey falls through to the remaining options.
                        return "Object " + item + " : " + paramsKey;
                    }
                }
            }
        }
        return null;
    }

    // ==================== Label Mapping ====================

    /**
     * Map the displayed label to the appropriate semantic field based on NodeType.
     * Only fills fields not already set by formConfig.
     */
    private void mapLabelToSemanticFields(FlowNode node, NodeType nodeType,
                                           String label, JSONObject cell) {
        if (label == null || label.isEmpty()) {
            return;
        }
        switch (nodeType) {
            case ELSE_IF, IF -> {
                if (node.getConditionExpr() == null) {
                    node.setConditionExpr(label);
                }
            }
            case SWITCH -> {
                if (node.getSwitchSelector() == null) {
                    node.setSwitchSelector(label);
                }
            }
            case CASE -> {
                if (node.getCaseLabel() == null) {
                    node.setCaseLabel(label);
                }
            }
            case FOR, WHILE, DO_WHILE -> {
                if (node.getLoopExpr() == null) {
                    node.setLoopExpr(label);
                }
            }
            case RETURN, THROW -> {
                if (node.getCodeSnippet() == null) {
                    node.setCodeSnippet(label);
                }
            }
            case TRY -> {
                if (node.getCatchInfo() == null) {
                    node.setCatchInfo(label);
                }
            }
            default -> {
            }
        }

        // Extract fullClassName from data if present
        if (node.getFullClassName() == null) {
            JSONObject data = cell.getJSONObject("data");
            if (data != null) {
                String fullClassName = data.getString("fullClassName");
                if (fullClassName != null && !fullClassName.isEmpty()) {
                    node.setFullClassName(fullClassName);
                }
            }
        }
    }

    // ==================== Loop Varient Resolution ====================

    /**
     * Resolve loop varient from data.varient field.
     * FOR nodes are rendered as loopProcess (may be FOR/WHILE/DO_WHILE loop).
     */
    private NodeType resolveLoopVarient(JSONObject cell, NodeType defaultType) {
        JSONObject data = cell.getJSONObject("data");
        if (data == null) {
            return defaultType;
        }
        String varient = data.getString("varient");
        if (varient == null || varient.isEmpty()) {
            return defaultType;
        }
        // An unrecognized varient such as "DOWHILE" leaves the node as FOR.
        return LOOP_VARIENT_MAP.getOrDefault(varient.toUpperCase(), defaultType);
    }

    // ==================== Label Extraction ====================

    private String extractLabel(JSONObject cell) {
        JSONObject attrs = cell.getJSONObject("attrs");
        if (attrs != null) {
            // Process View: textWrap.text is the display label
            JSONObject text = attrs.getJSONObject("text");
            if (text != null) {
                JSONObject textWrap = text.getJSONObject("textWrap");
                if (textWrap != null) {
                    String textVal = textWrap.getString("text");
                    if (textVal != null && !textVal.isEmpty()) {
                        return textVal;
                    }
                    // Fallback: textWrap.code when it is not a known type code
                    String code = textWrap.getString("code");
                    // A known type code such as "ifProcess" is not shown as a label; an unknown
                    // code is displayed instead of leaving the node blank.
                    if (code != null && !code.isEmpty()
                            && !CODE_TO_NODE_TYPE.containsKey(code)) {
                        return code;
                    }
                }
            }
            // Fallback: direct label attribute
            JSONObject label = attrs.getJSONObject("label");
            if (label != null) {
                String labelText = label.getString("text");
                if (labelText != null && !labelText.isEmpty()) {
                    return labelText;
                }
            }
        }
        // Never returns null; callers treat "" as no label.
        return "";
    }

    // ==================== Method Key Extraction ====================

    /**
     * Extract methodKey from BEGIN node's data.methodKey.
     */
    private String extractMethodKeyFromBeginNode(JSONArray cells) {
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            if (cell == null) continue;
            String shape = cell.getString("shape");
            String visualCode = extractVisualCode(cell);
            // Matches by shape or by code. The first begin cell with a non-blank methodKey wins,
            // and begin cells without one are passed over.
            if ("begin".equals(shape) || "begin".equals(visualCode)) {
                JSONObject data = cell.getJSONObject("data");
                if (data != null) {
                    String methodKey = data.getString("methodKey");
                    if (methodKey != null && !methodKey.isBlank()) {
                        return methodKey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Derive methodKey from filename when extractMethodKeyFromBeginNode returns null.
     * Strips path prefix and extension, replaces the first {@code _} between class
     * and method with {@code #}; without such a separator, {@code #process} is appended.
     */
    private String deriveMethodKeyFromFilename(String filename) {
        // Null or blank becomes "UnknownMethod", which ends as "UnknownMethod#process".
        String safeName = filename != null && !filename.isBlank()
                ? filename.trim() : "UnknownMethod";
        int lastSlash = Math.max(safeName.lastIndexOf('/'), safeName.lastIndexOf('\\'));
        // A name ending in a separator is kept whole instead of becoming empty.
        if (lastSlash >= 0 && lastSlash < safeName.length() - 1) {
            safeName = safeName.substring(lastSlash + 1);
        }
        if (safeName.toLowerCase().endsWith(".json")) {
            // 5 is the length of ".json"; the suffix check ignores case, so "A_b.JSON" becomes
            // "A#b".
            safeName = safeName.substring(0, safeName.length() - 5);
        } else if (safeName.contains(".") && !safeName.contains("#")) {
            // Strip any extension (e.g. .txt, .xml) when not already in methodKey form
            safeName = safeName.substring(0, safeName.lastIndexOf('.'));
        }
        // A name already in methodKey form is returned unchanged: "Order#create.json" gives
        // "Order#create", while "Order#create.txt" keeps its extension, since other extensions are
        // stripped only without '#'.
        if (safeName.contains("#")) {
            return safeName;
        }
        int underscoreIdx = safeName.indexOf('_');
        // Only the first underscore separates, and never one at either end.
        // "flows/OrderService_create_v2.json" gives "OrderService#create_v2", while "Order_" gives
        // "Order_#process".
        if (underscoreIdx > 0 && underscoreIdx < safeName.length() - 1) {
            return safeName.substring(0, underscoreIdx) + "#"
                    + safeName.substring(underscoreIdx + 1);
        }
        return safeName + "#process";
    }

    // ==================== Edge Parsing ====================

    private FlowEdge parseEdge(JSONObject cell, int index) {
        JSONObject source = cell.getJSONObject("source");
        JSONObject target = cell.getJSONObject("target");

        if (source == null || target == null) {
            log.warn("Edge at index {} missing source or target, skipping", index);
            return null;
        }

        // Only the cell ids are read, and they are not checked against parsed nodes, so an edge
        // may point at a skipped cell.
        String sourceId = source.getString("cell");
        String targetId = target.getString("cell");

        if (sourceId == null || sourceId.isEmpty() || targetId == null || targetId.isEmpty()) {
            log.warn("Edge at index {} has empty source.cell or target.cell, skipping", index);
            return null;
        }

        // Extract edge label: simple attrs path first, then labels array fallback
        String label = null;
        JSONObject attrs = cell.getJSONObject("attrs");
        if (attrs != null) {
            JSONObject labelAttr = attrs.getJSONObject("label");
            if (labelAttr != null) {
                label = labelAttr.getString("text");
            }
        }
        if (label == null || label.isEmpty()) {
            JSONArray labels = cell.getJSONArray("labels");
            if (labels != null && !labels.isEmpty()) {
                // Only the first entry of labels is consulted.
                JSONObject firstLabel = labels.getJSONObject(0);
                if (firstLabel != null) {
                    JSONObject labelAttrs = firstLabel.getJSONObject("attrs");
                    if (labelAttrs != null) {
                        JSONObject labelBody = labelAttrs.getJSONObject("label");
                        if (labelBody != null) {
                            label = labelBody.getString("text");
                        }
                    }
                }
            }
        }

        // Third fallback; the label may still be null here and is passed to FlowEdge.of as is.
        if (label == null || label.isEmpty()) {
            // cells laid out by the parser carry the label as a plain "label" field
            label = cell.getString("label");
        }
        return FlowEdge.of(sourceId, targetId, label);
    }
}
