package com.lorrorix.visualization.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.process.ComponentReturnType;
import com.lorrorix.visualization.process.ComponentServiceImpl;
import com.lorrorix.visualization.registry.ComponentCategory;
import com.lorrorix.visualization.registry.ComponentRegistry;
import com.lorrorix.visualization.writeback.codegen.CodeStatement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

// Traverses flow edges and synthesizes equivalent Java code statements.

// Orchestrates the recursive traversal of a MethodFlowGraph to produce Java source code.

// The generator walks the graph from its BEGIN node, handling branches, loops,
// try/catch blocks, and switch statements with a single-pass recursive descent.
// Component calls with a step configuration are registered as atomic methods for the
// DAO (DATABASE components) or the service implementation (all other components), and
// the generator records those definitions for later file writing.
public class RecursiveCodeGenerator {

    /**
     * Edges with this label are skipped by every successor walk, so a loop body never re-enters
     * its loop head.
     */
    private static final String LOOP_BACK_LABEL = "loop-back";

    /**
     * Insertion order follows graph.getNodes(). That order decides which BEGIN node is used and
     * the order of orphans and synthesized conditions.
     */
    private final Map<String, FlowNode> nodeIndex;
    private final Map<String, List<FlowEdge>> outEdges;
    /**
     * Each node is emitted at most once. Structural end nodes are marked only by the handler that
     * owns the block.
     */
    private final Set<String> visited;
    private final TemplateWriteBackStrategy strategy;

    private final String daoFieldName;           // receiver for DATABASE component calls
    /**
     * Used only by inline component calls, and shared across the whole method: conf, conf1, conf2.
     */
    private int varIdx = 0;
    private int loopDepth = 0;  // tracks nesting depth for for-loop variable naming

    // Atomic method registry: tracks all registered atomic methods by category
    private final List<AtomicMethodDef> serviceAtomicMethods = new ArrayList<>();
    /**
     * Categories mirror addToCategory: DATABASE components go to the DAO list, all others to the
     * service list.
     */
    private final List<AtomicMethodDef> daoAtomicMethods = new ArrayList<>();
    // methodName -> AtomicMethodDef (for merge logic lookups)
    private final Map<String, AtomicMethodDef> atomicMethodIndex = new HashMap<>();

    public RecursiveCodeGenerator(MethodFlowGraph graph, TemplateWriteBackStrategy strategy) {
        this.strategy = strategy;
        this.nodeIndex = new LinkedHashMap<>();
        this.outEdges = new HashMap<>();
        this.visited = new HashSet<>();

        for (FlowNode node : graph.getNodes()) {
            nodeIndex.put(node.getId(), node);
        }
        for (FlowEdge edge : graph.getEdges()) {
            // Edge order is kept per source. It decides statement order when a node has several
            // outgoing paths.
            outEdges.computeIfAbsent(edge.getSourceId(), k -> new ArrayList<>()).add(edge);
        }

        // Parse method key: format is "com.example.DemoTestBIZ#importProduct(String, List)"
        String methodKey = graph.getMethodKey();
        // "com.example.DemoTestBIZ#importProduct(..)" gives "DemoTestBIZImpl", then
        // "DemoTestBIZDao", then "demoTestBIZDao". These are the same derivation rules
        // ClassFileGenerator uses for the DAO field, so DATABASE call sites name the field it
        // declares.
        String implClassName = deriveImplClassName(methodKey);
        String rawDaoClassName = ClassFileGenerator.deriveDaoClassName(implClassName);
        String daoClassName = ClassFileGenerator.sanitizeJavaIdentifier(rawDaoClassName);
        this.daoFieldName = ClassFileGenerator.deriveDaoFieldName(daoClassName);

        // Register the main method name so it cannot be used as an atomic method name.
        String mainMethodName = ClassFileGenerator.extractMethodName(methodKey);
        // Any atomic method that takes the entry method's name is suffixed (importProduct becomes
        // importProduct1) unless it carries these same marker values. The sentinel is only in the
        // index, not in either category list, so it is never emitted.
        AtomicMethodDef mainSentinel = new AtomicMethodDef();
        mainSentinel.setMethodName(mainMethodName);
        mainSentinel.setProcessName("__MAIN_METHOD__");
        mainSentinel.setStepConfJson("__MAIN_METHOD__");
        atomicMethodIndex.put(mainMethodName, mainSentinel);
    }

    /**
     * Extract the implementation class simple name from the method key.
     * E.g. "com.example.DemoTestBIZ#importProduct(String, List)" -> "DemoTestBIZImpl"
     */
    private static String deriveImplClassName(String methodKey) {
        // Without '#' the DAO becomes "UnknownDao".
        if (methodKey == null || !methodKey.contains("#")) {
            return "UnknownImpl";
        }
        String fullClassName = methodKey.substring(0, methodKey.indexOf('#'));
        // Get simple name (last segment after dot)
        int lastDot = fullClassName.lastIndexOf('.');
        String simpleClassName = lastDot >= 0 ? fullClassName.substring(lastDot + 1) : fullClassName;
        return simpleClassName + "Impl";
    }

    /**
     * Main entry point: find BEGIN node and traverse from it.
     * If first traversal yields no statements, fall back to orphan entry node traversal.
     */
    public List<CodeStatement> generate() {
        // Only the first BEGIN in node order is used.
        String beginNodeId = null;
        for (FlowNode node : nodeIndex.values()) {
            if (node.getNodeType() == NodeType.BEGIN) {
                beginNodeId = node.getId();
                break;
            }
        }
        if (beginNodeId == null) {
            // A graph without a BEGIN node is not recovered here. The exception propagates to the
            // caller.
            throw new RuntimeException("Graph has no BEGIN node");
        }
        List<CodeStatement> result = traverse(beginNodeId, null);

        // Fallback: if standard traversal yielded nothing, try orphan entry nodes.
        if (result.isEmpty()) {
            // Runs only when the BEGIN walk emitted nothing. The visited set carries over, so
            // nodes already emitted are not repeated.
            result = traverseOrphanEntryNodes();
        }
        return result;
    }

    /**
     * Traverse from unvisited entry points that have no incoming edges.
     * If the orphan is an ELSE_IF node, synthesizes a full IF/ELSE_IF/ELSE/IF_END
     * structure from the disconnected condition nodes.
     * If no such node exists, the first unvisited IF or component node is used instead.
     */
    private List<CodeStatement> traverseOrphanEntryNodes() {
        // Build set of all target node IDs (nodes that have at least one incoming edge)
        Set<String> hasIncoming = new HashSet<>();
        // Every edge counts as incoming, loop-back edges included.
        for (List<FlowEdge> edgeList : outEdges.values()) {
            for (FlowEdge edge : edgeList) {
                hasIncoming.add(edge.getTargetId());
            }
        }

        // Collect orphan nodes: have no incoming edges, are not structural end nodes
        List<FlowNode> orphans = new ArrayList<>();
        for (FlowNode node : nodeIndex.values()) {
            if (visited.contains(node.getId())) continue;
            if (hasIncoming.contains(node.getId())) continue;
            NodeType t = node.getNodeType();
            // BEGIN and end nodes are never roots. End nodes are closed by the handlers of their
            // blocks.
            if (t == NodeType.BEGIN
                    || t == NodeType.END
                    || t == NodeType.IF_END
                    || t == NodeType.LOOP_END
                    || t == NodeType.SWITCH_END
                    || t == NodeType.TRY_END) {
                continue;
            }
            orphans.add(node);
        }

        // If no disconnected nodes found, take the first unvisited IF or component node
        // that the BEGIN traversal missed.
        if (orphans.isEmpty()) {
            // At most one node is taken here, because of the break below.
            for (FlowNode node : nodeIndex.values()) {
                if (visited.contains(node.getId())) continue;
                NodeType nt = node.getNodeType();
                if (nt == NodeType.IF ||
                        nt.isComponentType()) {
                    orphans.add(node);
                    break;
                }
            }
        }

        List<CodeStatement> result = new ArrayList<>();
        for (FlowNode orphan : orphans) {
            // Checked again because synthesizing or traversing an earlier orphan can consume later
            // ones, such as the other orphan ELSE_IF nodes.
            if (visited.contains(orphan.getId())) continue;
            // One orphan ELSE_IF builds a chain from all the orphan ELSE_IF and ELSE nodes at
            // once.
            if (orphan.getNodeType() == NodeType.ELSE_IF) {
                // Full if-chain synthesis for disconnected ELSE_IF roots
                result.addAll(synthesizeIfFromOrphanedElseIf(orphan));
            } else {
                result.addAll(traverse(orphan.getId(), null));
            }
        }
        return result;
    }

    /**
     * Synthesize a full IF/ELSE_IF/ELSE/IF_END structure from disconnected ELSE_IF nodes.
     * Collects all unvisited ELSE_IF and ELSE nodes without incoming edges, treats the
     * first condition node as the main IF and the rest as ELSE_IF clauses.
     */
    private List<CodeStatement> synthesizeIfFromOrphanedElseIf(FlowNode firstElseIf) {
        // Collect all orphaned condition nodes (ELSE_IF type with no incoming edges)
        List<FlowNode> conditionNodes = new ArrayList<>();
        FlowNode elseNode = null;

        // Nodes that have at least one incoming edge
        Set<String> hasIncoming = new HashSet<>();
        for (List<FlowEdge> edgeList : outEdges.values()) {
            for (FlowEdge edge : edgeList) {
                hasIncoming.add(edge.getTargetId());
            }
        }

        // Collect unvisited ELSE_IF and ELSE nodes without incoming edges
        for (FlowNode node : nodeIndex.values()) {
            // Conditions are collected in node order, and the first one becomes the main IF.
            if (visited.contains(node.getId())) continue;
            if (node.getNodeType() == NodeType.ELSE_IF
                    && !hasIncoming.contains(node.getId())) {
                conditionNodes.add(node);
            } else if (node.getNodeType() == NodeType.ELSE
                    && !hasIncoming.contains(node.getId())) {
                // If there are several orphan ELSE nodes, the last in node order is used.
                elseNode = node;
            }
        }

        // Ensure we have at least one condition node
        if (conditionNodes.isEmpty()) {
            // Makes sure mainCond exists even when no unvisited orphan ELSE_IF is found.
            conditionNodes.add(firstElseIf);
        }

        // First condition node becomes the main IF
        FlowNode mainCond = conditionNodes.get(0);
        // Marked before its body is walked, so a path that leads back to it stops there.
        visited.add(mainCond.getId());
        String mainCondExpr = sanitizeConditionExpr(mainCond.getConditionExpr());

        // Traverse main IF body until IF_END
        List<CodeStatement> thenBody = traverseSuccessorsUntil(mainCond.getId(), NodeType.IF_END);

        // Remaining condition nodes become ELSE_IF clauses
        List<CodeStatement.ElseIfClause> elseIfClauses = new ArrayList<>();
        for (int i = 1; i < conditionNodes.size(); i++) {
            FlowNode eiNode = conditionNodes.get(i);
            visited.add(eiNode.getId());
            String eiCondExpr = sanitizeConditionExpr(eiNode.getConditionExpr());
            if (eiCondExpr.startsWith("true /* TODO: condition")) {
                eiCondExpr = "true /* TODO: else-if condition #" + i + " */";
            }
            List<CodeStatement> eiBody = traverseSuccessorsUntil(eiNode.getId(), NodeType.IF_END);
            elseIfClauses.add(new CodeStatement.ElseIfClause(eiCondExpr, eiBody));
        }

        // Else body
        List<CodeStatement> elseBody = Collections.emptyList();
        if (elseNode != null) {
            visited.add(elseNode.getId());
            elseBody = traverseSuccessorsUntil(elseNode.getId(), NodeType.IF_END);
        }

        List<CodeStatement> result = new ArrayList<>();
        result.add(new CodeStatement.IfBlock(mainCondExpr, thenBody, elseIfClauses, elseBody));
        return result;
    }

    /**
     * Get the list of atomic method definitions for ServiceImpl (normal components).
     */
    public List<AtomicMethodDef> getServiceAtomicMethods() {
        // Returns the live list, not a copy.
        return serviceAtomicMethods;
    }

    /**
     * Get the list of atomic method definitions for DaoImpl (database components).
     */
    public List<AtomicMethodDef> getDaoAtomicMethods() {
        return daoAtomicMethods;
    }

    /**
     * Core recursive traversal.
     *
     * @param nodeId       start from this node (inclusive)
     * @param stopNodeType if non-null, stop when reaching a node of this type (exclusive)
     * @return list of code statements
     */
    List<CodeStatement> traverse(String nodeId, NodeType stopNodeType) {
        // The guard against cycles and against repeating a branch that several paths converge on.
        if (nodeId == null || visited.contains(nodeId)) {
            return Collections.emptyList();
        }
        FlowNode node = nodeIndex.get(nodeId);
        if (node == null) {
            return Collections.emptyList();
        }

        NodeType type = node.getNodeType();

        // If this is a structural end node (IF_END, LOOP_END, etc.),
        // do NOT mark it visited — other branches converge here and need traverseUntil() to stop.
        // Return immediately so the caller handles it correctly.
        if (type == NodeType.IF_END
                || type == NodeType.LOOP_END
                || type == NodeType.SWITCH_END
                || type == NodeType.TRY_END) {
            // This check comes before the stop-type check and before marking, so converging
            // branches all stop here and the owning handler can still mark and continue from the
            // end node.
            return Collections.emptyList();
        }

        // If we should stop at this node type (but it's NOT a structural end), return empty
        if (stopNodeType != null && type == stopNodeType) {
            return Collections.emptyList();
        }

        // Marked before dispatch, so recursion reaching this node again through a cycle returns
        // empty.
        visited.add(nodeId);

        switch (type) {
            case BEGIN:
                return traverseSuccessors(nodeId);
            case END:
                // END closes the path. Its successors are not walked.
                return Collections.emptyList();
            case RETURN:
                return handleReturn(node);
            case THROW:
                return handleThrow(node);
            // Break and continue close their path. Their successors are not walked.
            case BREAK: {
                List<CodeStatement> breakResult = new ArrayList<>();
                breakResult.add(new CodeStatement.BreakStatement());
                return breakResult;
            }
            case CONTINUE: {
                List<CodeStatement> continueResult = new ArrayList<>();
                continueResult.add(new CodeStatement.ContinueStatement());
                return continueResult;
            }
            case IF:
                return handleIf(node);
            case ELSE_IF: {
                // ELSE_IF nodes are structural — they should be traversed by handleIf().
                // If we reach one here, it means we're hitting it directly (e.g., traverseUntil in another branch).
                // This shouldn't normally happen for well-structured graphs.
                // Produce a commentary but try to traverse successors.
                List<CodeStatement> eiResult = new ArrayList<>();
                eiResult.add(new CodeStatement.CommentStatement("TODO: ELSE_IF node reached outside IF handler -- review graph structure"));
                // Successors are still walked, so statements downstream of a misplaced ELSE_IF are
                // not lost.
                eiResult.addAll(traverseSuccessors(nodeId));
                return eiResult;
            }
            case ELSE:
                // ELSE nodes are structural — they should be traversed by handleIf().
                // If reached here, just traverse successors.
                return traverseSuccessors(nodeId);
            case FOR:
            case WHILE:
            case DO_WHILE:
                return handleLoop(node);
            case TRY:
                return handleTry(node);
            case SWITCH:
                return handleSwitch(node);
            case CASE:
                // CASE should be handled within handleSwitch; if reached here, just continue
                return traverseSuccessors(nodeId);
            default:
                if (type.isComponentType()) {
                    return handleProcessCall(node);
                }
                // Unknown type — fallback
                List<CodeStatement> result = new ArrayList<>();
                result.add(new CodeStatement.CommentStatement("TODO: unknown node type " + type));
                result.addAll(traverseSuccessors(nodeId));
                return result;
        }
    }

    /**
     * Traverse all successors of a node (excluding loop-back edges and IF_END).
     */
    List<CodeStatement> traverseSuccessors(String nodeId) {
        // Every non-loop-back edge is followed in order and the paths are concatenated.
        List<FlowEdge> edges = outEdges.getOrDefault(nodeId, Collections.emptyList());
        List<CodeStatement> result = new ArrayList<>();
        for (FlowEdge edge : edges) {
            if (LOOP_BACK_LABEL.equals(edge.getLabel())) {
                continue; // skip loop-back edges
            }
            // No sentinel is passed on. Nested paths are stopped by the structural end check.
            result.addAll(traverse(edge.getTargetId(), null));
        }
        return result;
    }

    /**
     * Traverse with a sentinel type: stop (don't visit) nodes of this type.
     * Used inside branches to stop at IF_END.
     */
    private List<CodeStatement> traverseUntil(String nodeId, NodeType sentinelType) {
        // Same checks as traverse(). The sentinel affects only this first node; the successors
        // traverse() visits get null, so deeper paths stop only at structural end nodes.
        if (nodeId == null || visited.contains(nodeId)) {
            return Collections.emptyList();
        }
        FlowNode node = nodeIndex.get(nodeId);
        if (node == null) {
            return Collections.emptyList();
        }
        NodeType t = node.getNodeType();
        if (t == NodeType.IF_END
                || t == NodeType.LOOP_END
                || t == NodeType.SWITCH_END
                || t == NodeType.TRY_END) {
            // Return empty — the caller is responsible for marking these IDs as visited
            return Collections.emptyList();
        }
        // Stop at the sentinel type (don't mark visited)
        if (t == sentinelType) {
            return Collections.emptyList();
        }
        // Continue traversal
        return traverse(nodeId, sentinelType);
    }

    /**
     * Traverse successor edges until sentinel (used inside IF/ELSE/LOOP/CASE bodies).
     */
    private List<CodeStatement> traverseSuccessorsUntil(String nodeId, NodeType sentinelType) {
        List<FlowEdge> edges = outEdges.getOrDefault(nodeId, Collections.emptyList());
        List<CodeStatement> result = new ArrayList<>();
        for (FlowEdge edge : edges) {
            if (LOOP_BACK_LABEL.equals(edge.getLabel())) {
                continue;
            }
            result.addAll(traverseUntil(edge.getTargetId(), sentinelType));
        }
        return result;
    }

    /**
     * BFS to find the matching END node of a given type reachable from startNodeId via outgoing edges.
     * Used to locate IF_END/LOOP_END after traversing branches. A nested block of the start node's
     * type (not a catch clause) opens one level; its END node closes it and is not the match.
     */
    private String findEndNodeId(String startNodeId, NodeType endType) {
        // Each node keeps the depth of the first path that reaches it, because a node is queued
        // only once.
        Set<String> seen = new HashSet<>();
        List<String> queue = new ArrayList<>();
        Map<String, Integer> depth = new HashMap<>();
        NodeType startType = nodeIndex.get(startNodeId).getNodeType();
        queue.add(startNodeId);
        seen.add(startNodeId);
        depth.put(startNodeId, 0);

        while (!queue.isEmpty()) {
            // remove(0) makes this a FIFO queue, which is breadth-first.
            String current = queue.remove(0);
            List<FlowEdge> edges = outEdges.getOrDefault(current, Collections.emptyList());
            for (FlowEdge edge : edges) {
                String targetId = edge.getTargetId();
                if (seen.contains(targetId)) continue;
                seen.add(targetId);
                FlowNode targetNode = nodeIndex.get(targetId);
                int d = depth.get(current);
                // Example: IF, inner IF, IF_END, IF_END. The inner IF raises the depth to 1, the
                // first IF_END lowers it to 0 without matching, and the second IF_END is reached
                // at depth 0 and returned.
                if (targetNode != null && targetNode.getNodeType() == endType) {
                    if (d == 0) {
                        return targetId;
                    }
                    d--;
                } else if (targetNode != null && targetNode.getNodeType() == startType && !"catch".equals(edge.getLabel())) {
                    d++;
                }
                depth.put(targetId, d);
                queue.add(targetId);
            }
        }
        // Null when no matching end is reachable. Callers then skip marking the end and emit
        // nothing after the block.
        return null;
    }

    // ==================== Node Handlers ====================

    /**
     * Handle a node as a plain code block (used for TRY nodes without catch edges), with two modes:
     * 1. Subgraph marker ([...]) — traverse into the subgraph's successor nodes.
     * 2. Pre-generate mode — output codeSnippet as raw code.
     */
    private List<CodeStatement> handleCodeBlock(FlowNode node) {
        // A label wrapped in brackets, such as "[sub]", ignores the snippet and only walks
        // successors.
        String label = node.getLabel();
        String snippet = node.getCodeSnippet();

        // Subgraph marker detection: [subgraph-name]
        if (label != null && label.matches("^\\[.*\\]$")) {
            // Traverse into subgraph successors
            return traverseSuccessors(node.getId());
        }

        List<CodeStatement> result = new ArrayList<>();
        // A whitespace-only snippet counts as empty.
        if (snippet != null && !snippet.trim().isEmpty()) {
            // Pre-generate mode: output codeSnippet as raw code
            result.add(new CodeStatement.RawCodeBlock(snippet));
        } else {
            result.add(new CodeStatement.CommentStatement("TODO: code block"));
        }
        result.addAll(traverseSuccessors(node.getId()));
        return result;
    }

    /**
     * Handle METHOD_CALL nodes: output a direct method call for local class methods.
     * <p>
     * METHOD_CALL nodes represent calls to other methods within the same class.
     * We extract the method name from the label (e.g. "generateReport" or
     * "generateReport(List, String)") and emit: this.methodName(content)
     * <p>
     * If the label cannot be parsed, fall back to a TODO comment.
     */
    private List<CodeStatement> handleMethodCall(FlowNode node) {
        String methodName = null;

        // Try to extract method name from label
        if (node.getLabel() != null && !node.getLabel().trim().isEmpty()) {
            methodName = node.getLabel().trim();
            // Strip parentheses and parameters if present: "foo(a, b)" → "foo"
            int parenIdx = methodName.indexOf('(');
            // A label that starts with '(' has parenIdx 0 and is kept whole.
            if (parenIdx > 0) {
                methodName = methodName.substring(0, parenIdx);
            }
        } else if (node.getTargetMethodKey() != null) {
            // Fallback: extract from target method key
            String key = node.getTargetMethodKey();
            int hashIdx = key.indexOf('#');
            if (hashIdx >= 0) {
                String afterHash = key.substring(hashIdx + 1);
                int parenIdx = afterHash.indexOf('(');
                methodName = parenIdx > 0 ? afterHash.substring(0, parenIdx) : afterHash;
            }
        }

        // Validate method name: reject empty strings
        if (methodName != null && methodName.isEmpty()) {
            methodName = null;
        }

        List<CodeStatement> result = new ArrayList<>();
        if (methodName != null) {
            result.add(new CodeStatement.SimpleStatement(
                    "this." + methodName + "(content)"));
        } else {
            result.add(new CodeStatement.CommentStatement("TODO: method call"));
        }
        result.addAll(traverseSuccessors(node.getId()));
        return result;
    }

    /**
     * Handle component call nodes.
     * With a non-empty stepConfJson, registers an atomic method in DaoImpl or ServiceImpl
     * and emits a call site; otherwise emits an inline component call.
     */
    private List<CodeStatement> handleProcessCall(FlowNode node) {
        List<CodeStatement> result = new ArrayList<>();

        ProcessNodeMeta meta = node.getProcessNodeMeta();
        // An empty stepConfJson takes the inline path, the same as a missing one.
        if (meta != null && meta.getStepConfJson() != null && !meta.getStepConfJson().isEmpty()) {
            // All components → Atomic Method mode: extract setters, register atomic method
            result.addAll(buildAtomicMethodCallSite(node, meta));
        } else {
            // Fallback: no stepConfJson available
            result.addAll(buildComponentCallInline(node));
        }

        result.addAll(traverseSuccessors(node.getId()));
        return result;
    }

    /**
     * Fallback: build inline component call statements with setters supplied by the strategy.
     */
    private List<CodeStatement> buildComponentCallInline(FlowNode node) {
        // Any exception from the strategy or registry calls, including a null conf class, becomes
        // an ERROR comment instead of propagating.
        try {
            ProcessNodeMeta meta = node.getProcessNodeMeta();
            String processName = strategy.resolveProcessName(node, meta);
            String componentName = ComponentServiceImpl.toComponentName(processName);
            Class<?> confClass = ComponentRegistry.getConfClass(processName);
            String confClassName = confClass.getSimpleName();
            ComponentReturnType returnType = ComponentRegistry.getReturnType(processName);
            String returnTypeGeneric = returnType.getGeneric();

            // Numeric suffix keeps variable names unique: conf, conf1, conf2 ...
            String suffix = (varIdx > 0) ? String.valueOf(varIdx) : "";
            // The first inline call gets no suffix, the second gets "1", and so on.
            varIdx++;
            String confVarName = "conf" + suffix;
            String componentVarName = "component" + suffix;

            List<Map<String, String>> rawSetters = strategy.extractSetters(meta);
            List<AtomicMethodDef.SetterCall> setters = new ArrayList<>();
            for (Map<String, String> s : rawSetters) {
                // A missing "method" or "value" key gives a null part in the setter call.
                setters.add(new AtomicMethodDef.SetterCall(s.get("method"), s.get("value")));
            }

            CodeStatement.ComponentCallBlock call = new CodeStatement.ComponentCallBlock();
            call.setConfClassName(confClassName);
            call.setConfVarName(confVarName);
            call.setSetters(setters);
            call.setComponentName(componentName);
            call.setComponentVarName(componentVarName);
            call.setReturnTypeGeneric(returnTypeGeneric);

            return List.of(call);
        } catch (Exception e) {
            return List.of(new CodeStatement.CommentStatement(
                    "ERROR: failed to generate component call for " + node.getLabel()));
        }
    }

    /**
     * Build an atomic method call site: extract stepConfJson setters and emit a
     * private method call in DaoImpl or ServiceImpl.
     */
    private List<CodeStatement> buildAtomicMethodCallSite(FlowNode node, ProcessNodeMeta meta) {
        // The process name comes from the component type here, while the inline path asks the
        // strategy.
        String processName = meta.getComponentType();
        String stepConfJson = meta.getStepConfJson();
        ComponentCategory category = ComponentRegistry.getCategory(processName);
        // Unlike the inline path, nothing here catches exceptions from the registry lookups. They
        // propagate out of generate().
        String confClassName = ComponentRegistry.getConfClass(processName).getSimpleName();
        String returnType = ComponentRegistry.getReturnType(processName).getGeneric();
        String componentName = ComponentServiceImpl.toComponentName(processName);

        // Derive atomic method name with merge logic
        String atomicMethodName = deriveAtomicMethodName(node, meta, processName);

        // Extract setters from stepConfJson
        Class<?> confClass = ComponentRegistry.getConfClass(processName);
        // Malformed JSON throws IllegalArgumentException from extractSetters.
        List<AtomicMethodDef.SetterCall> setters = extractSetters(stepConfJson, confClass);

        // Build AtomicMethodDef
        AtomicMethodDef atomicMethod = new AtomicMethodDef();
        atomicMethod.setMethodName(atomicMethodName);
        atomicMethod.setReturnType(returnType);
        atomicMethod.setConfClassName(confClassName);
        atomicMethod.setSetters(setters);
        atomicMethod.setComponentName(componentName);
        atomicMethod.setProcessName(processName);
        atomicMethod.setStepConfJson(stepConfJson);

        // Apply merge logic: same signature+body → skip, different body → suffix
        String resolvedMethodName = applyMergeLogic(atomicMethod);

        // DATABASE components are called through the DAO field; all others on this.
        boolean isDatabase = (category == ComponentCategory.DATABASE);
        // applyMergeLogic may return a suffixed or reused name, and only that name is emitted. The
        // DAO receiver matches the field name derived in the constructor.
        String receiver = isDatabase ? daoFieldName : "this";
        return List.of(new CodeStatement.AtomicMethodCallSite(receiver, resolvedMethodName));
    }

    /**
     * Derive the base atomic method name using the priority: label → nodeName → processName.
     * The name is converted to lowerCamelCase and sanitized.
     */
    private String deriveAtomicMethodName(FlowNode node, ProcessNodeMeta meta, String processName) {
        // Source priority: label → nodeName → processName
        String source = null;
        // The label wins over the node name, then the process name. Whitespace-only values count
        // as absent.
        if (node.getLabel() != null && !node.getLabel().trim().isEmpty()) {
            source = node.getLabel().trim();
        }
        if (source == null && meta.getNodeName() != null && !meta.getNodeName().trim().isEmpty()) {
            source = meta.getNodeName().trim();
        }
        if (source == null) {
            source = processName;
        }

        // "select all" gives "selectAll". "2nd step" gives "2ndStep" and then "_2ndStep".
        return ClassFileGenerator.sanitizeJavaIdentifier(toLowerCamelCase(source));
    }

    /**
     * Apply the merge strategy:
     * - Same methodName + same signature + same body → skip (reuse existing)
     * - Same methodName + different body → append numeric suffix (e.g. selectAll1, selectAll2)
     * - Different methodName → register as new atomic method
     */
    private String applyMergeLogic(AtomicMethodDef atomicMethod) {
        String baseName = atomicMethod.getMethodName();

        // One index covers service and DAO methods and the entry-method sentinel, so none of them
        // share a name within one entry method.
        AtomicMethodDef existing = atomicMethodIndex.get(baseName);
        if (existing != null) {
            // Same method name exists — check if it's an exact duplicate
            if (existing.getProcessName().equals(atomicMethod.getProcessName())
                    && existing.getStepConfJson().equals(atomicMethod.getStepConfJson())) {
                // Same process with same stepConfJson → skip (no new method needed)
                return baseName;
            }
            // Different body → need suffix
            int suffix = 1;
            // Tries name1, name2 and so on, stopping at the first free name or one whose body
            // matches. If "query" differs and "query1" matches, "query1" is reused.
            while (true) {
                String candidateName = baseName + suffix;
                AtomicMethodDef existingSuffix = atomicMethodIndex.get(candidateName);
                if (existingSuffix == null) {
                    // Free name — register it
                    atomicMethod.setMethodName(candidateName);
                    // The final name is set before indexing, so the stored definition carries its
                    // suffixed name.
                    atomicMethodIndex.put(candidateName, atomicMethod);
                    addToCategory(atomicMethod);
                    return candidateName;
                }
                // Check if this suffixed name also has the same body
                if (existingSuffix.getProcessName().equals(atomicMethod.getProcessName())
                        && existingSuffix.getStepConfJson().equals(atomicMethod.getStepConfJson())) {
                    return candidateName;
                }
                suffix++;
            }
        } else {
            // New method name — register directly
            atomicMethodIndex.put(baseName, atomicMethod);
            addToCategory(atomicMethod);
            return baseName;
        }
    }

    /**
     * Add an atomic method to the appropriate category list.
     */
    private void addToCategory(AtomicMethodDef atomicMethod) {
        // Uses the same registry lookup as the receiver choice at the call site, so the method is
        // listed in the class that its caller addresses.
        ComponentCategory category = ComponentRegistry.getCategory(atomicMethod.getProcessName());
        if (category == ComponentCategory.DATABASE) {
            daoAtomicMethods.add(atomicMethod);
        } else {
            serviceAtomicMethods.add(atomicMethod);
        }
    }

    /**
     * Parse stepConfJson and build a list of SetterCall entries.
     */
    static List<AtomicMethodDef.SetterCall> extractSetters(String stepConfJson) {
        return extractSetters(stepConfJson, null);
    }

    /**
     * Parse stepConfJson and build a list of SetterCall entries with type validation.
     * When confClass is provided, ensures value types match setter parameter types.
     */
    static List<AtomicMethodDef.SetterCall> extractSetters(String stepConfJson, Class<?> confClass) {
        List<AtomicMethodDef.SetterCall> setters = new ArrayList<>();
        // A null or blank config yields no setters.
        if (stepConfJson == null || stepConfJson.trim().isEmpty()) {
            return setters;
        }
        try {
            JSONObject json = JSONObject.parseObject(stepConfJson);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                String fieldName = entry.getKey();
                Object rawValue = entry.getValue();
                // A field "pageSize" gives "setPageSize". An empty key throws inside charAt and is
                // rethrown below as IllegalArgumentException.
                String setterMethod = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                String javaValue = toJavaLiteralTypeSafe(rawValue, confClass, setterMethod);
                // Null means the field has no usable setter or type, and the field is dropped.
                if (javaValue == null) {
                    // No usable setter or incompatible type: skip this setter
                    continue;
                }
                setters.add(new AtomicMethodDef.SetterCall(setterMethod, javaValue));
            }
        } catch (Exception e) {
            // Any parse or conversion failure is rethrown with the original cause attached.
            throw new IllegalArgumentException("Failed to parse stepConfJson: " + e.getMessage(), e);
        }
        return setters;
    }

    /**
     * Type-safe variant of toJavaLiteral: uses the confClass setter method to
     * determine the expected parameter type and returns a type-compatible value,
     * or null if the raw value cannot be safely converted (type mismatch).
     */
    private static String toJavaLiteralTypeSafe(Object value, Class<?> confClass, String setterMethod) {
        if (confClass == null) {
            // Without a conf class nothing is filtered: every field becomes a setter call.
            return toJavaLiteral(value);
        }
        try {
            Class<?> paramType = findSetterParamType(confClass, setterMethod);
            // A field without a public one-argument setter is dropped.
            if (paramType == null) {
                // Setter not found: skip setter entirely
                return null;
            }
            // JSON covers fastjson's JSONObject and JSONArray, which are rebuilt by the strategy
            // rather than as literals here.
            if (value instanceof JSON) {
                // Nested object or list: rebuilt from its JSON text as the setter's parameter type
                return TemplateWriteBackStrategy.toJsonLiteral(confClass, setterMethod, value);
            }
            return toJavaLiteralForType(value, paramType);
        } catch (Exception e) {
            // A failure during the typed conversion falls back to the untyped literal.
            return toJavaLiteral(value);
        }
    }

    /**
     * Reflectively find the single-parameter setter method matching setterName
     * and return its parameter type. Returns null if not found.
     */
    private static Class<?> findSetterParamType(Class<?> clazz, String setterName) {
        // getMethods includes inherited public methods. If there are several one-argument
        // overloads, whichever getMethods lists first wins.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
                return m.getParameterTypes()[0];
            }
        }
        return null;
    }

    /**
     * Convert a raw JSON/Map value to a Java literal, ensuring the result
     * is type-compatible with targetType. Returns null for incompatible types.
     */
    private static String toJavaLiteralForType(Object value, Class<?> targetType) {
        if (value == null) {
            return "null";
        }
        // String compatibility
        if (targetType == String.class) {
            // Any value is stringified for String parameters: the number 5 gives "5".
            String s = String.valueOf(value);
            s = s.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            return "\"" + s + "\"";
        }
        // boolean: emit value as-is
        if (targetType == boolean.class || targetType == Boolean.class) {
            return String.valueOf(value);
        }
        // int: emit value as-is
        if (targetType == int.class || targetType == Integer.class) {
            return String.valueOf(value);
        }
        if (targetType == long.class || targetType == Long.class) {
            // 5 gives 5L.
            return value + "L";
        }
        // Collection/List: can't literal-ize, return null
        if (Collection.class.isAssignableFrom(targetType)) {
            // Returning null drops the setter. JSON arrays have already been handled by the JSON
            // branch.
            return null;
        }
        // Default: fall back to general literal conversion
        return toJavaLiteral(value);
    }

    /**
     * Convert a raw JSON value to a Java literal string.
     * Strings are double-quoted; other types produce unquoted literals.
     */
    private static String toJavaLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            String s = (String) value;
            // Escape double quotes and backslashes in the string
            s = s.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            return "\"" + s + "\"";
        }
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Lists, Maps, or other objects — fallback to string representation
        String str = value.toString();
        str = str.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + str + "\"";
    }

    /**
     * Convert a string to lowerCamelCase (e.g. "insert" → "insert", "homListMemberListActive" → "homListMemberListActive").
     * If the input is already a valid Java identifier (only letters and digits), returns it as-is with lowercased first letter.
     */
    static String toLowerCamelCase(String source) {
        if (source == null || source.trim().isEmpty()) {
            return "process";
        }
        source = source.trim();

        // If it looks like a valid Java identifier already, just lowercase the first char
        if (source.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
            // A plain alphanumeric name only has its first letter lowered: "SelectAll" gives
            // "selectAll".
            return Character.toLowerCase(source.charAt(0)) + source.substring(1);
        }

        // Otherwise, split on non-alphanumeric chars and camelCase
        String[] parts = source.split("[^a-zA-Z0-9]+");
        // Non-ASCII letters act as separators too, so a label with no ASCII letters or digits
        // gives "process".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A leading separator leaves an empty first part. "_load data" gives "loadData".
            if (part.isEmpty()) continue;
            if (result.length() == 0) {
                result.append(Character.toLowerCase(part.charAt(0)));
                if (part.length() > 1) result.append(part.substring(1));
            } else {
                result.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) result.append(part.substring(1));
            }
        }
        if (result.length() == 0) return "process";
        return result.toString();
    }

    private List<CodeStatement> handleReturn(FlowNode node) {
        String expr = node.getCodeSnippet();
        if (expr == null || expr.trim().isEmpty()) {
            expr = node.getLabel();
        }
        if (expr != null && !expr.trim().isEmpty()) {
            // The translator and the canvas form both give the whole return statement: keep its expression
            String value = expr.trim().replaceFirst("^return\\b", "").replaceFirst(";$", "").trim();
            // "return x;" gives "x". "return;" leaves nothing and gives a bare return. The \b
            // keeps "returnValue" intact.
            return List.of(new CodeStatement.ReturnStatement(value.isEmpty() ? null : value));
        }
        return List.of(new CodeStatement.ReturnStatement(null));
    }

    /**
     * Handle THROW nodes.
     * Supports both legacy mode (individual fields) and conditionExpr merge mode.
     * When conditionExpr is present:
     *   conditionExpr + resultCode + resultMsg → if (cond) throw new BizException(ResultCode.XXX, "msg");
     *   conditionExpr only → if (cond) throw expr;
     *   conditionExpr empty → fall through to legacy behavior (unconditional throw)
     */
    private List<CodeStatement> handleThrow(FlowNode node) {
        String conditionExpr = node.getConditionExpr();
        String resultCode = node.getThrowResultCode();
        String resultMsg = node.getThrowResultMsg();

        // Build the throw expression (used by both conditioned and unconditioned paths)
        String throwExpr;
        // Either field is enough for a BizException with a mapped code. A missing message becomes
        // "".
        if (resultCode != null || resultMsg != null) {
            String resultCodeEnum = mapToResultCodeEnum(resultCode);
            String msgArg = resultMsg != null ? "\"" + escapeJavaString(resultMsg) + "\"" : "\"\"";
            throwExpr = "new BizException(" + resultCodeEnum + ", " + msgArg + ")";
        } else {
            String expr = node.getCodeSnippet();
            if (expr == null || expr.trim().isEmpty()) {
                expr = node.getLabel();
            }
            if (expr != null && !expr.trim().isEmpty()) {
                String trimmed = expr.trim();
                // A snippet starting with "new" is used verbatim. Any other text becomes the
                // message of a BizException with the code string "biz_error".
                throwExpr = trimmed.startsWith("new ") || trimmed.startsWith("new\t")
                        ? trimmed
                        : "new BizException(\"biz_error\", \"" + escapeJavaString(trimmed) + "\")";
            } else {
                throwExpr = "new RuntimeException() /* TODO */";
            }
        }

        List<CodeStatement> result = new ArrayList<>();
        String javaCondition = null;
        if (conditionExpr != null && !conditionExpr.trim().isEmpty()) {
            javaCondition = sanitizeConditionExpr(conditionExpr);
        }
        // A null condition means an unconditional throw, and then the successors are not walked.
        result.add(new CodeStatement.ThrowStatement(javaCondition, throwExpr));
        // If we emitted a conditional if-throw, continue traversal to other successors
        if (javaCondition != null) {
            // After a conditional throw the flow goes on, so the successors are walked.
            result.addAll(traverseSuccessors(node.getId()));
        }
        return result;
    }

    private List<CodeStatement> handleIf(FlowNode ifNode) {
        List<FlowEdge> edges = outEdges.getOrDefault(ifNode.getId(), Collections.emptyList());
        FlowEdge trueEdge = null;
        FlowEdge falseEdge = null;
        for (FlowEdge edge : edges) {
            // If several edges share a label, the last one wins.
            if ("true".equals(edge.getLabel())) {
                trueEdge = edge;
            } else if ("false".equals(edge.getLabel())) {
                falseEdge = edge;
            }
        }

        // Find the matching IF_END node
        String ifEndId = findEndNodeId(ifNode.getId(), NodeType.IF_END);

        // Declare variables before if/else so both branches can reference them
        List<CodeStatement> thenBody = Collections.emptyList();
        List<CodeStatement> elseBody = Collections.emptyList();
        List<CodeStatement.ElseIfClause> elseIfClauses = new ArrayList<>();
        String conditionExpr = ifNode.getConditionExpr();

        // If no edges labeled true/false, look for ELSE_IF/ELSE structural nodes
        if (trueEdge == null && falseEdge == null) {
            // Find chained structural nodes: ELSE_IF and ELSE via edges
            List<FlowEdge> conditionEdges = new ArrayList<>();
            // With no true or false labels, ELSE_IF and ELSE children form the chain, and the IF's
            // own condition is replaced by the first ELSE_IF's.
            FlowEdge elseEdge = null;
            for (FlowEdge edge : edges) {
                FlowNode target = nodeIndex.get(edge.getTargetId());
                if (target == null) continue;
                if (target.getNodeType() == NodeType.ELSE_IF) {
                    conditionEdges.add(edge);
                } else if (target.getNodeType() == NodeType.ELSE) {
                    elseEdge = edge;
                }
            }

            if (!conditionEdges.isEmpty()) {
                // First condition edge becomes the main IF condition
                FlowNode firstCond = nodeIndex.get(conditionEdges.get(0).getTargetId());
                // Marked before its body is walked, so a path that leads back to it stops there.
                visited.add(firstCond.getId()); // mark so traverse() won't re-process it
                // Still raw here. It is sanitized once, below.
                conditionExpr = firstCond.getConditionExpr();
                thenBody = traverseSuccessorsUntil(firstCond.getId(), NodeType.IF_END);

                // Subsequent condition edges become ELSE_IF clauses
                for (int i = 1; i < conditionEdges.size(); i++) {
                    FlowNode elseIfNode = nodeIndex.get(conditionEdges.get(i).getTargetId());
                    visited.add(elseIfNode.getId()); // mark visited
                    String eiCondExpr = sanitizeConditionExpr(elseIfNode.getConditionExpr());
                    // Rewrite TODO fallback with clause context for clarity
                    if (eiCondExpr.startsWith("true /* TODO: condition")) {
                        eiCondExpr = "true /* TODO: else-if condition #" + i + " */";
                    }
                    List<CodeStatement> eiBody = traverseSuccessorsUntil(elseIfNode.getId(), NodeType.IF_END);
                    elseIfClauses.add(new CodeStatement.ElseIfClause(eiCondExpr, eiBody));
                }
            }

            if (elseEdge != null) {
                FlowNode elseNode = nodeIndex.get(elseEdge.getTargetId());
                visited.add(elseNode.getId()); // mark visited
                elseBody = traverseSuccessorsUntil(elseNode.getId(), NodeType.IF_END);
            }
        } else {
            // True branch: traverse from true edge target until IF_END
            if (trueEdge != null) {
                // The true branch stops at IF_END or any other structural end.
                thenBody = traverseUntil(trueEdge.getTargetId(), NodeType.IF_END);
            }

            // False branch: may contain ELSE_IF/ELSE structural node chains
            if (falseEdge != null) {
                elseBody = traverseFalseBranch(falseEdge, elseIfClauses, ifEndId);
            }
        }

        // Translate and validate the condition expression
        conditionExpr = sanitizeConditionExpr(conditionExpr);

        List<CodeStatement> result = new ArrayList<>();
        result.add(new CodeStatement.IfBlock(conditionExpr, thenBody, elseIfClauses, elseBody));

        // Mark IF_END as visited and continue from its successor(s)
        if (ifEndId != null) {
            // IF_END is marked only here. Branches stop at it unmarked, so every branch can reach
            // it.
            visited.add(ifEndId);
            result.addAll(traverseSuccessors(ifEndId));
        }

        return result;
    }

    /**
     * Collect a chain of ELSE_IF structural nodes.
     * Each ELSE_IF node becomes an ElseIfClause(condition, body).
     * The chain continues if the false edge leads to another ELSE_IF node;
     * an ELSE node or plain statements there give the returned else body.
     */
    private List<CodeStatement> collectElseIfChain(FlowNode elseIfNode,
                                     List<CodeStatement.ElseIfClause> elseIfClauses,
                                     String ifEndId) {
        // This method and traverseFalseBranch recurse into each other. Clauses are appended in
        // chain order, and the chain's final else body is returned up.
        visited.add(elseIfNode.getId()); // mark ELSE_IF as visited so subsequent traverse() won't re-process

        String condExpr = sanitizeConditionExpr(elseIfNode.getConditionExpr());

        List<FlowEdge> edges = outEdges.getOrDefault(elseIfNode.getId(), Collections.emptyList());
        FlowEdge trueEdge = null;
        FlowEdge falseEdge = null;
        for (FlowEdge edge : edges) {
            if ("true".equals(edge.getLabel())) {
                trueEdge = edge;
            } else if ("false".equals(edge.getLabel())) {
                falseEdge = edge;
            }
        }

        // Body of this ELSE_IF
        List<CodeStatement> body = Collections.emptyList();
        if (trueEdge != null) {
            body = traverseUntil(trueEdge.getTargetId(), NodeType.IF_END);
        }
        elseIfClauses.add(new CodeStatement.ElseIfClause(condExpr, body));

        // Continue chain if false edge leads to another ELSE_IF
        if (falseEdge != null) {
            return traverseFalseBranch(falseEdge, elseIfClauses, ifEndId);
        }
        // Without a false edge the chain ends with an empty else body.
        return Collections.emptyList();
    }

    /**
     * The false branch of an IF or ELSE_IF: a further ELSE_IF chain, an ELSE node or plain statements,
     * returned as the else body.
     */
    private List<CodeStatement> traverseFalseBranch(FlowEdge falseEdge,
                                                    List<CodeStatement.ElseIfClause> elseIfClauses,
                                                    String ifEndId) {
        List<CodeStatement> elseBody = Collections.emptyList();
        FlowNode falseTarget = nodeIndex.get(falseEdge.getTargetId());
        if (falseTarget != null) {
            if (falseTarget.getNodeType() == NodeType.ELSE_IF) {
                // Structural ELSE_IF chain — collect all ELSE_IF clauses and the chain's final else body
                // falseTarget is marked visited inside collectElseIfChain
                elseBody = collectElseIfChain(falseTarget, elseIfClauses, ifEndId);
            } else if (falseTarget.getNodeType() == NodeType.ELSE) {
                // ELSE structural node — traverse its successors
                visited.add(falseTarget.getId()); // mark ELSE as visited
                elseBody = traverseSuccessorsUntil(falseTarget.getId(), NodeType.IF_END);
            } else if (falseTarget.getNodeType() == NodeType.IF_END) {
                // False branch directly to IF_END — empty else body
                elseBody = Collections.emptyList();
            } else {
                // False branch has real content
                elseBody = traverseUntil(falseEdge.getTargetId(), NodeType.IF_END);
            }
        }
        return elseBody;
    }

    private List<CodeStatement> handleLoop(FlowNode loopNode) {
        List<FlowEdge> edges = outEdges.getOrDefault(loopNode.getId(), Collections.emptyList());
        // Save current loopDepth for use in ensureForLoopVarType BEFORE incrementing.
        // The top-level for-loop's handleLoop runs with currentLoopDepth=0, and its
        // body children's handleLoop runs with currentLoopDepth=1, etc.
        final int currentLoopDepth = loopDepth;
        // The captured depth is 0 for a top-level loop and 1 for a loop inside it.
        loopDepth++;  // body children need to know they're inside a loop
        // Collect body: non-exit, non-loop-back edges, traversed until LOOP_END
        List<CodeStatement> loopBody = new ArrayList<>();
        for (FlowEdge edge : edges) {
            // Exit edges lead out of the loop. All other edges form the body.
            if ("exit".equals(edge.getLabel()) || LOOP_BACK_LABEL.equals(edge.getLabel())) {
                continue;
            }
            loopBody.addAll(traverseUntil(edge.getTargetId(), NodeType.LOOP_END));
        }
        // Decremented after the body, so sibling loops at the same level see the same depth.
        loopDepth--;  // reset after body traversal

        // Add placeholder if body is empty
        if (loopBody.isEmpty()) {
            // The placeholder keeps the generated loop body from being empty.
            loopBody.add(new CodeStatement.CommentStatement("TODO: loop body appears empty -- verify graph edges"));
        }

        String loopExpr = loopNode.getLoopExpr();
        // Sanitize loop expression: reject raw text that isn't a valid Java expression
        boolean fallback = loopExpr == null || loopExpr.trim().isEmpty()
                || !looksLikeJavaExpression(loopExpr);

        // Fix for-loop variable naming when nested loops share the default "k" variable
        NodeType loopType = loopNode.getNodeType();
        if (!fallback && loopType == NodeType.FOR) {
            loopExpr = ensureForLoopVarType(loopExpr, currentLoopDepth);
        }

        // Generate loop statement based on type
        CodeStatement loopStmt;
        if (fallback) {
            loopStmt = new CodeStatement.WhileBlock("true /* TODO: loop expression */", loopBody);
        } else if (loopType == NodeType.DO_WHILE) {
            loopStmt = new CodeStatement.DoWhileBlock(loopBody, loopExpr);
        } else if (loopType == NodeType.WHILE) {
            loopStmt = new CodeStatement.WhileBlock(loopExpr, loopBody);
        } else {
            // FOR type: check if loopExpr is a standard 3-part for, or an enhanced for (colon form)
            String[] parts = loopExpr.split(";", 3);
            // Limit 3: "int i=0; i<n; i++" splits into three parts. The enhanced form has no ';'.
            if (parts.length == 3) {
                loopStmt = CodeStatement.ForBlock.standardFor(parts[0].trim(), parts[1].trim(), parts[2].trim(), loopBody);
            } else {
                // Detect enhanced for: "Type varName:Collection" or "Type varName : Collection"
                int colonIdx = loopExpr.indexOf(':');
                // "String s : list" gives type "String", variable "s" and iterable "list".
                if (colonIdx > 0) {
                    String leftPart = loopExpr.substring(0, colonIdx).trim();
                    String iterable = loopExpr.substring(colonIdx + 1).trim();
                    // Split leftPart into elementType and varName (last space-delimited token)
                    int spaceIdx = leftPart.lastIndexOf(' ');
                    // The last space separates the variable, so "Map<String, X> e : m" keeps
                    // "Map<String, X>" as the type.
                    if (spaceIdx > 0) {
                        String elementType = leftPart.substring(0, spaceIdx).trim();
                        String varName = leftPart.substring(spaceIdx + 1).trim();
                        loopStmt = CodeStatement.ForBlock.enhancedFor(elementType, varName, iterable, loopBody);
                    } else {
                        loopStmt = new CodeStatement.WhileBlock("true /* TODO: " + loopExpr + " */", loopBody);
                    }
                } else {
                    // Not a valid for-loop expression — fall back to TODO
                    loopStmt = new CodeStatement.WhileBlock("true /* TODO: " + loopExpr + " */", loopBody);
                }
            }
        }

        List<CodeStatement> result = new ArrayList<>();
        result.add(loopStmt);

        // Mark LOOP_END as visited and continue
        String loopEndId = findEndNodeId(loopNode.getId(), NodeType.LOOP_END);
        // LOOP_END is found after the body is walked. It is marked and followed only here.
        if (loopEndId != null) {
            visited.add(loopEndId);
            result.addAll(traverseSuccessors(loopEndId));
        }

        return result;
    }

    /**
     * Handle TRY node: if the node has catch edges, generate
     * a try/catch/finally block; otherwise fall back to code block behavior.
     */
    private List<CodeStatement> handleTry(FlowNode tryNode) {
        List<FlowEdge> edges = outEdges.getOrDefault(tryNode.getId(), Collections.emptyList());

        // Check if TRY node has proper catch edges
        boolean hasCatchEdge = edges.stream()
                .anyMatch(e -> "catch".equals(e.getLabel()));

        // A TRY node without a "catch" edge is emitted as a plain code block.
        if (!hasCatchEdge) {
            // No proper try/catch structure — fall back to code block behavior
            return handleCodeBlock(tryNode);
        }

        // Collect try body: follow all edges not labeled "catch"
        List<CodeStatement> tryBody = new ArrayList<>();
        for (FlowEdge edge : edges) {
            if ("catch".equals(edge.getLabel())) {
                continue; // handled below
            }
            // Non-catch edges form the try body, which stops at TRY_END.
            tryBody.addAll(traverseUntil(edge.getTargetId(), NodeType.TRY_END));
        }

        // Collect catch clauses
        List<CodeStatement.CatchClause> catchClauses = new ArrayList<>();
        for (FlowEdge edge : edges) {
            if ("catch".equals(edge.getLabel())) {
                FlowNode catchNode = nodeIndex.get(edge.getTargetId());
                if (catchNode != null) {
                    // Marked before its body is walked, so paths back to it stop there.
                    visited.add(catchNode.getId());
                    // Parse catch type from label, e.g. "catch (Exception e)" or "catch Exception e"
                    String exceptionInfo = extractExceptionType(catchNode.getLabel());
                    String exceptionType;
                    String varName;
                    // "IOException ex" gives type "IOException" and variable "ex". A single word
                    // gets the variable "e".
                    int spaceIdx = exceptionInfo.lastIndexOf(' ');
                    if (spaceIdx > 0) {
                        exceptionType = exceptionInfo.substring(0, spaceIdx).trim();
                        varName = exceptionInfo.substring(spaceIdx + 1).trim();
                    } else {
                        exceptionType = exceptionInfo;
                        varName = "e";
                    }
                    List<CodeStatement> catchBody = traverseSuccessorsUntil(catchNode.getId(), NodeType.TRY_END);
                    // An empty catch logs through the clause's own variable and the generated
                    // class's log field.
                    if (catchBody.isEmpty()) {
                        catchBody = new ArrayList<>();
                        catchBody.add(new CodeStatement.SimpleStatement("log.error(" + varName + ".getMessage())"));
                    }
                    catchClauses.add(new CodeStatement.CatchClause(exceptionType, varName, catchBody));
                }
            }
        }

        // Ensure at least one catch clause
        if (catchClauses.isEmpty()) {
            // Reached only when no catch edge's target is in the node index.
            List<CodeStatement> defaultCatchBody = new ArrayList<>();
            defaultCatchBody.add(new CodeStatement.SimpleStatement("log.error(e.getMessage())"));
            catchClauses.add(new CodeStatement.CatchClause("Exception", "e", defaultCatchBody));
        }

        // Find TRY_END node
        String tryEndId = findEndNodeId(tryNode.getId(), NodeType.TRY_END);

        // Detect finally block: a successor of TRY_END whose label is "finally"
        List<CodeStatement> finallyBody = null;
        List<CodeStatement> afterTryStatements = new ArrayList<>();

        if (tryEndId != null) {
            // TRY_END is marked only here, after the try and catch bodies have stopped at it.
            visited.add(tryEndId);

            // Check for finally node after TRY_END
            finallyBody = collectFinallyBody(tryEndId);

            // Find successors that are NOT "finally"-labeled (continue after try)
            List<FlowEdge> tryEndEdges = outEdges.getOrDefault(tryEndId, Collections.emptyList());
            // The finally node was marked by collectFinallyBody and is also skipped here by label,
            // so it is not emitted again as a continuation.
            for (FlowEdge edge : tryEndEdges) {
                FlowNode target = nodeIndex.get(edge.getTargetId());
                // The "finally" label is compared ignoring case.
                if (target != null && !"finally".equalsIgnoreCase(target.getLabel())) {
                    afterTryStatements.addAll(traverse(edge.getTargetId(), null));
                }
            }
        }

        List<CodeStatement> result = new ArrayList<>();
        result.add(new CodeStatement.TryCatchBlock(tryBody, catchClauses, finallyBody));
        result.addAll(afterTryStatements);
        return result;
    }

    /**
     * Check if TRY_END leads to a "finally" node and collect the finally body.
     */
    private List<CodeStatement> collectFinallyBody(String tryEndId) {
        List<FlowEdge> edges = outEdges.getOrDefault(tryEndId, Collections.emptyList());
        for (FlowEdge edge : edges) {
            FlowNode target = nodeIndex.get(edge.getTargetId());
            if (target != null && "finally".equalsIgnoreCase(target.getLabel())) {
                visited.add(target.getId());
                List<CodeStatement> finallyBody = traverseSuccessorsUntil(target.getId(), NodeType.TRY_END);
                // The first finally node with a non-empty body wins. If all are empty, the result
                // is null and no finally clause is emitted.
                if (!finallyBody.isEmpty()) {
                    return finallyBody;
                }
            }
        }
        return null;
    }

    /**
     * Handle SWITCH node: generate switch statement with CASE branches.
     */
    private List<CodeStatement> handleSwitch(FlowNode switchNode) {
        List<FlowEdge> edges = outEdges.getOrDefault(switchNode.getId(), Collections.emptyList());

        // Sanitize selector expression: use placeholder for non-Java expressions
        String switchSelector = switchNode.getSwitchSelector();
        if (switchSelector == null || switchSelector.trim().isEmpty()
                || !looksLikeJavaExpression(switchSelector)) {
            switchSelector = "0 /* TODO: switch selector */";
        }

        // Collect CASE branches
        List<CodeStatement.CaseClause> cases = new ArrayList<>();
        for (FlowEdge edge : edges) {
            FlowNode caseNode = nodeIndex.get(edge.getTargetId());
            // Only edges to CASE nodes count. Other edges from the switch are ignored.
            if (caseNode != null && caseNode.getNodeType() == NodeType.CASE) {
                visited.add(caseNode.getId());

                String caseLabel = caseNode.getCaseLabel();
                if (caseLabel == null || caseLabel.trim().isEmpty()) {
                    // Use edge label as fallback
                    caseLabel = edge.getLabel();
                }

                // The edge label is the fallback label. "default" matches only exactly and
                // case-sensitively.
                boolean isDefault = "default".equals(caseLabel);

                List<CodeStatement> caseBody = traverseSuccessorsUntil(caseNode.getId(), NodeType.SWITCH_END);
                cases.add(new CodeStatement.CaseClause(
                        isDefault ? null : (caseLabel != null ? caseLabel : "/* TODO */"),
                        isDefault,
                        caseBody));
            }
        }

        List<CodeStatement> result = new ArrayList<>();
        result.add(new CodeStatement.SwitchBlock(switchSelector, cases));

        // Mark SWITCH_END as visited and continue
        String switchEndId = findEndNodeId(switchNode.getId(), NodeType.SWITCH_END);
        if (switchEndId != null) {
            visited.add(switchEndId);
            result.addAll(traverseSuccessors(switchEndId));
        }

        return result;
    }

    /**
     * Extract exception type and variable name from catch block label.
     * Supports both "catch (Type var)" and "catch Type e" formats.
     * @param label the catch node label
     * @return e.g. "Exception e" or "ArgumentException e"
     */
    private String extractExceptionType(String label) {
        // A canvas cell shows the node's origin name, not its catch clause
        if (label == null || label.trim().isEmpty() || !label.trim().startsWith("catch")) {
            // Any label not starting with "catch" gives "Exception e".
            return "Exception e";
        }
        String trimmed = label.trim();
        // Remove "catch" keyword prefix
        if (trimmed.startsWith("catch")) {
            trimmed = trimmed.substring(5).trim();
        }
        // If it starts with '(', strip parentheses
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            // "catch (IOException ex)" and "catch IOException ex" both give "IOException ex".
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    // ==================== Utility Methods ====================

    static String mapToResultCodeEnum(String resultCode) {
        if (resultCode == null || resultCode.trim().isEmpty()) {
            return "ResultCode.BIZ_ERROR";
        }
        // The match ignores case. Blank or unknown codes map to BIZ_ERROR.
        switch (resultCode.trim().toLowerCase()) {
            case "biz_error":
                return "ResultCode.BIZ_ERROR";
            case "param_is_error":
                return "ResultCode.PARAM_IS_ERROR";
            case "system_error":
                return "ResultCode.SYSTEM_ERROR";
            case "conf_error":
                return "ResultCode.CONF_ERROR";
            case "not_authorized":
                return "ResultCode.NOT_AUTHORIZED";
            case "not_login":
                return "ResultCode.NOT_LOGIN";
            case "result_is_null":
                return "ResultCode.RESULT_IS_NULL";
            default:
                return "ResultCode.BIZ_ERROR";
        }
    }

    /**
     * Returns true if the given expression looks like a Java expression
     * rather than raw pseudo-code from the flow source.
     */
    static boolean looksLikeJavaExpression(String expr) {
        if (expr == null || expr.trim().isEmpty()) return false;
        // Quoted text is removed before the checks, so its contents cannot cause a rejection.
        String trimmed = expr.trim();

        // Remove string literals to avoid false positives on CJK characters inside
        // quoted strings
        String withoutStrings = trimmed.replaceAll("\"[^\"]*\"", "")
                .replaceAll("'[^']*'", "");

        // Reject text with CJK characters outside string literals
        if (withoutStrings.codePoints().anyMatch(cp ->
                Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN)) {
            // Any Han character outside quotes rejects the expression.
            return false;
        }

        // Reject raw lowcode function name references
        if (withoutStrings.contains("_fun.")) return false;

        // Reject remaining unquoted EL-style function calls: functionName(
        if (LOWCODE_FUNCTION_PATTERN.matcher(withoutStrings).find()) {
            // This also rejects an ordinary Java call such as x.toString().
            return false;
        }

        // Reject expressions that are exactly a Java reserved word
        if (ClassFileGenerator.JAVA_RESERVED_WORDS.contains(trimmed)) {
            return false;
        }

        return true;
    }

    /**
     * Pattern matching known lowcode function calls used in EL expressions.
     */
    private static final Pattern LOWCODE_FUNCTION_PATTERN = Pattern.compile(
            "\\b(getListValue|strSplit|listJoinString|randomId|toString|toInt|toDouble|toBoolean)\\s*\\(");

    /**
     * Ensure a for-loop expression includes a type prefix on the loop variable.
     *
     * Handles expressions like {@code k=0;k<condition;k+=1}:
     *   1. Adds {@code int} type if missing
     *   2. Prevents nested loop variable collisions by assigning depth-based names
     *      (e.g. {@code k1} instead of re-declaring {@code k} inside an outer {@code k} loop)
     *
     * @param expr     the for-loop expression
     * @param loopDepth the nesting depth of this loop (0 = top-level, 1 = first nested, etc.)
     * @return the loop expression with {@code int} type prefix and unique variable name
     */
    static String ensureForLoopVarType(String expr, int loopDepth) {
        if (expr == null) return expr;
        int semicolonIdx = expr.indexOf(';');
        // Without ';' (for example, the enhanced form) the text is returned unchanged and no int
        // is added.
        if (semicolonIdx < 0) return expr;

        String initPart = expr.substring(0, semicolonIdx).trim();
        String rest = expr.substring(semicolonIdx); // includes leading ';'

        // Extract the loop variable name before any renaming
        String varName = extractVarName(initPart);
        // Only the default "k" variable is renamed
        if ("k".equals(varName) && loopDepth > 0) {
            // Nested loop with "k": assign depth-based name
            // depth 1 → k1, depth 2 → k2, etc.
            String newVar = "k" + loopDepth;
            // Only "k" is renamed, and only when nested. At depth 1, "k=0;k<n;k+=1" gives "int
            // k1=0;k1<n;k1+=1".
            initPart = replaceLoopVar(initPart, "k", newVar);
            rest = replaceLoopVar(rest, "k", newVar);
        }

        // Add an int type prefix if the variable has none
        int eqIdx = initPart.indexOf('=');
        // "i=0" and "i = 0" get "int ". "int i=0" already has a space before '=' and is left
        // unchanged.
        if (eqIdx > 0) {
            String beforeEq = initPart.substring(0, eqIdx).trim();
            // If beforeEq has no spaces, it's likely just a variable name without Java type
            if (!beforeEq.contains(" ")) {
                return "int " + initPart + rest;
            }
        }
        // Already has a type, or is not a recognizable pattern — leave as-is
        return initPart + rest;
    }

    /** Convenience overload with depth=0. */
    static String ensureForLoopVarType(String expr) {
        return ensureForLoopVarType(expr, 0);
    }

    /**
     * Extract the loop variable name from a for-loop init part (e.g. "int j=0" → "j").
     */
    private static String extractVarName(String initPart) {
        int eqIdx = initPart.indexOf('=');
        // Without a '=' there is no variable name, so nothing is renamed.
        if (eqIdx <= 0) return null;
        String beforeEq = initPart.substring(0, eqIdx).trim();
        // Take the last space-delimited token as the variable name
        int spaceIdx = beforeEq.lastIndexOf(' ');
        if (spaceIdx >= 0) {
            return beforeEq.substring(spaceIdx + 1).trim();
        }
        return beforeEq; // no type prefix → it's just the variable name
    }

    /**
     * Replace all occurrences of an old loop variable name with a new one,
     * respecting word boundaries.
     *
     * @param text   the text containing the loop expression parts
     * @param oldVar the variable name to replace
     * @param newVar the replacement variable name
     * @return text with variable names replaced
     */
    private static String replaceLoopVar(String text, String oldVar, String newVar) {
        StringBuilder sb = new StringBuilder();
        int len = text.length();
        int varLen = oldVar.length();
        for (int i = 0; i < len; i++) {
            // The word-boundary test leaves "kk" and "k1" unchanged but renames the k in "arr[k]".
            if (text.startsWith(oldVar, i)) {
                // Check word boundaries: char before must not be Java identifier part,
                // char after must not be Java identifier part
                boolean leftBound = (i == 0) || !Character.isJavaIdentifierPart(text.charAt(i - 1));
                boolean rightBound = (i + varLen >= len) || !Character.isJavaIdentifierPart(text.charAt(i + varLen));
                if (leftBound && rightBound) {
                    sb.append(newVar);
                    i += varLen - 1; // skip the rest of oldVar (loop i++ will advance past last char)
                    continue;
                }
            }
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Sanitize an IF condition expression that may contain raw text or
     * low-code specific patterns instead of valid Java.
     * <p>
     * Strategy: translate known lowcode API patterns to Java, validate, then wrap bare
     * variable names and fix object/primitive comparisons.
     *
     * @param expr the raw condition expression from the node
     * @return a Java expression, or a TODO placeholder if it does not look like Java
     */
    static String sanitizeConditionExpr(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            return "true /* TODO: condition */";
        }
        // Step 1: translate lowcode-specific API calls
        String translated = LowcodeExpressionTranslator.toJava(expr.trim());
        // Validated after EL translation, so "${a} > 1" passes once it becomes
        // content.getValue("a") > 1.
        if (!looksLikeJavaExpression(translated)) {
            return "true /* TODO: condition */";
        }
        // Step 2: wrap bare variable names
        String wrapped = LowcodeExpressionTranslator.wrapBareVariables(translated);

        // Step 3: fix Integer/Object primitive comparisons
        wrapped = LowcodeExpressionTranslator.fixObjectPrimitiveComparisons(wrapped);

        // Example: "${age} >= 18" gives ((Number) content.getValue("age")).doubleValue() >= 18.
        // "status == 1" gives java.util.Objects.equals(content.getValue("status"), 1).
        return wrapped;
    }

    static String escapeJavaString(String s) {
        if (s == null) {
            return "";
        }
        // Null gives "". Only backslash, double quote, newline and carriage return are escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

}
