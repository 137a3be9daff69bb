package com.lorrorix.visualization.parser;

import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.process.ComponentServiceImpl;
import com.lorrorix.visualization.registry.ComponentCategory;
import com.lorrorix.visualization.registry.ComponentRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates component service method calls into process nodes.
 */
public class ProcessCallTranslator {

    private static final Logger log = LoggerFactory.getLogger(ProcessCallTranslator.class);

    private final SourceIndexContext ctx;
    /**
     * Shared with the caller, so ids stay unique across every translator using the same counter,
     * e.g. "n1", "n2".
     */
    private final AtomicLong idSeq;

    public ProcessCallTranslator(SourceIndexContext ctx, AtomicLong idSeq) {
        this.ctx = ctx;
        this.idSeq = idSeq;
    }

    /** Resolves a component name to its registry type: the name itself if known, the name without a
     * {@code Component} suffix if known, otherwise {@link ComponentServiceImpl#toProcessName}. */
    static String toComponentType(String componentName) {
        // Null in gives null out, so callers must tolerate a null type.
        if (componentName == null) {
            return null;
        }
        if (ComponentRegistry.isKnown(componentName)) {
            return componentName;
        }
        // Example: "FooComponent" maps to "Foo" when only "Foo" is registered.
        if (componentName.endsWith("Component")) {
            String stripped = componentName.substring(0,
                    componentName.length() - "Component".length());
            if (ComponentRegistry.isKnown(stripped)) {
                return stripped;
            }
        }
        // Returned even when the registry does not know it; NodeType lookup then decides on the
        // JS_PROCESS fallback.
        String processName = ComponentServiceImpl.toProcessName(componentName);
        if (ComponentRegistry.isKnown(processName)) {
            return processName;
        }
        return processName;
    }

    /**
     * Adds a process node for a {@code componentService.get(...)} call and links it to {@code prevId}.
     *
     * @param preComputedMeta if non-null, used directly instead of re-extracting meta from {@code precedingStmts}
     */
    public FlowNode translateComponentServiceCall(String componentName,
            MethodCallExpr executeCall, Statement executeStmt,
            MethodFlowGraph graph, String prevId,
            List<Statement> precedingStmts,
            ProcessNodeMeta preComputedMeta) {
        // Falls back to 0 when the call has no source position.
        int line = executeCall.getBegin().map(p -> p.line).orElse(0);
        String label = "componentService.get(\"" + componentName + "\")";

        // A pre-computed meta is filled in place below, so the caller's object ends up carrying
        // the defaults too; no buffer is stripped on this path.
        ProcessNodeMeta meta = preComputedMeta != null ? preComputedMeta
                : extractComponentMeta(componentName, precedingStmts, null);

        String resolvedCode = toComponentType(componentName);

        // fall back to the resolved type and the raw component name
        if (meta.getComponentType() == null) {
            meta.setComponentType(resolvedCode);
        }
        if (meta.getNodeName() == null) {
            meta.setNodeName(componentName);
        }

        NodeType specificType = NodeType.fromComponentType(resolvedCode);
        // Unknown types still produce a node; only its type degrades.
        if (specificType == null) {
            log.warn("Unknown component type '{}' (from componentName '{}'), using JS_PROCESS as fallback",
                    resolvedCode, componentName);
            specificType = NodeType.JS_PROCESS;
        }

        FlowNode node = FlowNode.componentCall(specificType,
                null, label, line, meta);
        node.setId(newId());
        graph.getNodes().add(node);
        // prevId is not checked; the caller must pass an id already in the graph.
        graph.getEdges().add(FlowEdge.of(prevId, node.getId()));
        return node;
    }

    /**
     * Extract component configuration and set-method filling info from preceding statements.
     *
     * <p>Recognized patterns:
     * <ul>
     *   <li>{@code Foo x = new Foo(...)} + {@code x.setXxx(...)} — local objects tracked as JSON
     *       for use while resolving expressions</li>
     *   <li>{@code XxxConf conf = new XxxConf(...)} — constructor arguments mapped to constructor
     *       field names (or {@code argN})</li>
     *   <li>{@code conf.setXxx(...)} on that conf variable</li>
     * </ul>
     *
     * <p><strong>Buffer cleanup</strong>: if {@code bufferToStrip} is non-null, statements at
     * indices that were actually <em>consumed</em> (i.e. produced at least one piece of component
     * conf metadata) are removed from the buffer in place. Statements that were scanned but did
     * not produce anything are left intact.
     *
     * @param componentName     key passed to {@code componentService.get(...)}; used to index into
     *                          {@link ComponentRegistry}
     * @param precedingStmts    statements before the {@code get} call
     * @param bufferToStrip     mutable list to strip consumed statements from; may be null if the
     *                          caller does not care about the buffer state
     */
    public ProcessNodeMeta extractComponentMeta(String componentName,
            List<Statement> precedingStmts,
            List<Statement> bufferToStrip) {
        ProcessNodeMeta meta = new ProcessNodeMeta();
        String confVarName = null;
        Map<String, Object> setterValues = new LinkedHashMap<>();
        // indices of precedingStmts that produced component conf metadata (to strip)
        Set<Integer> consumedIndices = new LinkedHashSet<>();

        // local objects built in the preceding statements, keyed by variable name
        Map<String, JSONObject> localVarObjects = new LinkedHashMap<>();

        // Step 0: walk the statements looking for (a) object-creation declarations that seed
        // localVarObjects, and (b) setXxx calls on those objects.
        if (precedingStmts != null) {
            for (Statement stmt : precedingStmts) {
                // Only the first declarator of a declaration is looked at; "Foo a = new Foo(), b =
                // new Foo()" seeds only a.
                if (stmt instanceof ExpressionStmt es) {
                    if (es.getExpression() instanceof VariableDeclarationExpr vde
                            && !vde.getVariables().isEmpty()) {
                        var v = vde.getVariables().get(0);
                        if (v.getInitializer().isPresent()
                                && v.getInitializer().get() instanceof ObjectCreationExpr oce) {
                            // Fall back to a fresh JSONObject when the resolver can't seed one.
                            Object seed = ExpressionResolver.resolveObjectCreation(oce);
                            // fastjson's ordered JSONObject keeps properties in the order the
                            // setters appear.
                            JSONObject seedJson = seed instanceof JSONObject
                                    ? (JSONObject) seed
                                    : new JSONObject(true);
                            localVarObjects.put(v.getNameAsString(), seedJson);
                            // Skips the setter scan for the declaring statement itself, so setters
                            // inside its initializer are not recorded.
                            continue;
                        }
                    }
                    // Record setXxx calls on known local objects as properties.
                    for (MethodCallExpr call : es.findAll(MethodCallExpr.class)) {
                        String mn = call.getNameAsString();
                        if (!mn.startsWith("set") || mn.length() <= 3
                                || call.getScope().isEmpty()
                                || !(call.getScope().get() instanceof NameExpr scope)) {
                            continue;
                        }
                        JSONObject target = localVarObjects.get(scope.getNameAsString());
                        if (target == null || call.getArguments().isEmpty()) {
                            continue;
                        }
                        // Example: "setUserId" becomes property "userId"; later calls to the same
                        // setter overwrite earlier ones.
                        String prop = Character.toLowerCase(mn.charAt(3)) + mn.substring(4);
                        Object resolved = ExpressionResolver.resolve(call.getArgument(0));
                        target.put(prop, resolved);
                    }
                }
            }
        }

        // Makes the local objects visible to the resolve calls below; cleared in finally so later
        // resolves never see them, even if scanning throws.
        ExpressionResolver.setLocalVarContext(localVarObjects);
        try {
            if (precedingStmts != null) {
                for (int idx = 0; idx < precedingStmts.size(); idx++) {
                    Statement stmt = precedingStmts.get(idx);
                    String[] parsed;
                    // Only the first Conf declaration is used; statements before it are never
                    // consumed.
                    if (confVarName == null && (parsed = parseConfDeclaration(stmt)) != null) {
                        confVarName = parsed[1];
                        consumedIndices.add(idx);
                        List<String> fieldNames = ExpressionResolver.getConstructorFields(parsed[0]);
                        for (int i = 2; i < parsed.length; i++) {
                            String key;
                            // Arguments map to constructor fields by position; extras become argN,
                            // e.g. fields [a, b] with three args give a, b, arg2.
                            if (fieldNames != null && i - 2 < fieldNames.size()) {
                                key = fieldNames.get(i - 2);
                            } else {
                                key = "arg" + (i - 2);
                            }
                            // May store null when an argument did not resolve; a later setter for
                            // the same key replaces the value but keeps its map position.
                            setterValues.put(key, parsed[i]);
                        }
                    } else if (confVarName != null) {
                        if (scanSetterCalls(stmt, confVarName, setterValues)) {
                            consumedIndices.add(idx);
                        }
                    }
                }
            }
        } finally {
            ExpressionResolver.clearLocalVarContext();
        }

        // Clear consumed statements from the buffer (strip-on-scan). Remove in reverse index order
        // so earlier indices stay valid.
        if (bufferToStrip != null && !consumedIndices.isEmpty()) {
            // Indices refer to precedingStmts, so stripping removes the right statements only when
            // bufferToStrip lines up with it position by position; the size check skips indices
            // past its end.
            List<Integer> sorted = new ArrayList<>(consumedIndices);
            sorted.sort(Collections.reverseOrder());
            for (int idx : sorted) {
                if (idx < bufferToStrip.size()) {
                    bufferToStrip.remove(idx);
                }
            }
        }

        // Resolve componentType using toComponentType
        String resolvedCode = toComponentType(componentName);

        // Collect setter values as stepConf — parsed via ComponentRegistry
        if (!setterValues.isEmpty()) {
            // The raw JSON is kept even when parsing fails, so confResolved=false still leaves the
            // values visible; with no setter values confResolved is not touched.
            JSONObject confJson = new JSONObject();
            setterValues.forEach(confJson::put);
            meta.setStepConfJson(confJson.toJSONString());
            try {
                Object stepConf = ComponentRegistry.parse(resolvedCode, confJson);
                meta.setStepConf(stepConf);
                meta.setConfResolved(true);
            } catch (Exception e) {
                log.debug("Failed to parse stepConf for component {}: {}", componentName, e.getMessage());
                meta.setConfResolved(false);
            }
        }

        ComponentCategory category = ComponentRegistry.getCategory(resolvedCode);
        // Unknown component types leave the category null.
        meta.setComponentCategory(category != null ? category.name() : null);

        return meta;
    }

    /**
     * Parse a Conf variable declaration, extracting the class name, variable name,
     * and constructor argument values (positional).
     *
     * <p>Recognized: declarations whose type name ends in {@code Conf} or {@code StepConf}.</p>
     *
     * @return String array: [className, varName, arg1, arg2, ...] where args are resolved values,
     *         or null if this is not a parseable Conf declaration
     */
    String[] parseConfDeclaration(Statement stmt) {
        if (stmt instanceof ExpressionStmt exprStmt) {
            if (exprStmt.getExpression() instanceof VariableDeclarationExpr varDecl) {
                // Only the first declarator is inspected, matching the Step 0 scan.
                if (varDecl.getVariables().isEmpty()) return null;
                var variable = varDecl.getVariables().get(0);
                String typeName = variable.getTypeAsString();
                String varName = variable.getNameAsString();

                // Only care about *Conf or *StepConf
                if (!typeName.endsWith("Conf") && !typeName.endsWith("StepConf")) return null;

                if (variable.getInitializer().isPresent() &&
                        variable.getInitializer().get() instanceof ObjectCreationExpr objCreation) {
                    var args = objCreation.getArguments();
                    // A no-arg constructor falls through to the two-element result, still marking
                    // the conf variable.
                    if (!args.isEmpty()) {
                        // Resolve constructor arguments to values
                        String[] result = new String[2 + args.size()];
                        result[0] = typeName;
                        result[1] = varName;
                        for (int i = 0; i < args.size(); i++) {
                            Object resolved = ExpressionResolver.resolve(args.get(i));
                            // Resolved values are stringified; unresolved ones stay null in the
                            // array.
                            result[2 + i] = resolved != null ? resolved.toString() : null;
                        }
                        return result;
                    }
                }
                // Also returned when there is no initializer or it is not a "new" expression, so
                // the variable is still tracked for setters.
                return new String[]{typeName, varName};
            }
        }
        return null;
    }

    /**
     * Scan a statement for setter calls on the given conf variable.
     *
     * @param setterValues mutable map to collect field=value pairs
     * @return whether the statement set a value (also one that replaces an earlier value of the same field)
     */
    boolean scanSetterCalls(Statement stmt, String confVarName,
            Map<String, Object> setterValues) {
        boolean found = false;
        List<MethodCallExpr> calls = stmt.findAll(MethodCallExpr.class);
        for (MethodCallExpr call : calls) {
            String methodName = call.getNameAsString();
            if (methodName.startsWith("set") && methodName.length() > 3 &&
                    call.getScope().isPresent() &&
                    call.getScope().get() instanceof NameExpr scope &&
                    confVarName.equals(scope.getNameAsString())) {
                String propName = Character.toLowerCase(methodName.charAt(3))
                        + methodName.substring(4);
                if (!call.getArguments().isEmpty()) {
                    Object resolved = ExpressionResolver.resolve(call.getArgument(0));
                    setterValues.put(propName, resolved);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Extract the component name from a {@code get(...)} call.
     */
    public static String extractComponentName(MethodCallExpr getCall) {
        // Checks only the method name, not the scope; pair with isComponentServiceGetCall when the
        // receiver matters.
        if (getCall == null || !"get".equals(getCall.getNameAsString())) {
            return null;
        }
        if (getCall.getArguments().isEmpty()) {
            return null;
        }
        Expression firstArg = getCall.getArgument(0);
        // Only a string literal is accepted; a constant or variable argument yields null.
        if (firstArg instanceof StringLiteralExpr strLit) {
            return strLit.getValue();
        }
        return null;
    }

    /**
     * Check whether {@code call} is {@code componentService.get(...)}.
     */
    public static boolean isComponentServiceGetCall(MethodCallExpr call) {
        if (call == null || !"get".equals(call.getNameAsString())) {
            return false;
        }
        // Only the bare name "componentService" matches; "this.componentService.get(...)" has a
        // field-access scope and returns false.
        if (call.getScope().isPresent() && call.getScope().get() instanceof NameExpr scope) {
            return "componentService".equals(scope.getNameAsString());
        }
        return false;
    }

    /**
     * Build a {@link FlowNode} for an atomic method.
     *
     * <p>Shares the same {@link ProcessNodeMeta} model as the {@code componentService.get(...)}
     * path. The node type is resolved from the component name, falling back to
     * {@link NodeType#JS_PROCESS} when unknown.</p>
     */
    public FlowNode buildAtomicMethodProcessNode(AtomicMethodInfo atomicInfo, int line) {
        // Unlike translateComponentServiceCall, this assigns no id and adds nothing to a graph;
        // the caller must do both.
        String resolvedCode = toComponentType(atomicInfo.getComponentName());

        ProcessNodeMeta meta = new ProcessNodeMeta();
        meta.setComponentType(resolvedCode);
        meta.setNodeName(atomicInfo.getComponentName());
        ComponentCategory category = ComponentRegistry.getCategory(resolvedCode);
        meta.setComponentCategory(category != null ? category.name() : null);

        // setter values → stepConf via ComponentRegistry
        if (atomicInfo.getSetterValues() != null && !atomicInfo.getSetterValues().isEmpty()) {
            JSONObject confJson = new JSONObject();
            atomicInfo.getSetterValues().forEach(confJson::put);
            meta.setStepConfJson(confJson.toJSONString());
            try {
                Object stepConf = ComponentRegistry.parse(resolvedCode, confJson);
                meta.setStepConf(stepConf);
                meta.setConfResolved(true);
            } catch (Exception e) {
                log.debug("Failed to parse stepConf for atomic method {}: {}", atomicInfo.getMethodKey(), e.getMessage());
                meta.setConfResolved(false);
            }
        }

        // label: methodJavadoc (if available) > methodName > componentService.get(...) > resolvedCode()
        String label;
        if (atomicInfo.getMethodJavadoc() != null && !atomicInfo.getMethodJavadoc().isEmpty()) {
            label = atomicInfo.getMethodJavadoc();
        } else if (atomicInfo.getMethodName() != null) {
            label = atomicInfo.getMethodName();
        } else if (atomicInfo.getConfClassName() != null) {
            label = "componentService.get(\"" + atomicInfo.getComponentName() + "\")";
        } else {
            label = resolvedCode + "()";
        }

        NodeType specificType = NodeType.fromComponentType(resolvedCode);
        if (specificType == null) {
            log.warn("Unknown component type '{}' (from atomic method '{}'), using JS_PROCESS as fallback",
                    resolvedCode, atomicInfo.getMethodKey());
            specificType = NodeType.JS_PROCESS;
        }
        return FlowNode.componentCall(specificType, null, label, line, meta);
    }

    private String newId() {
        return "n" + idSeq.incrementAndGet();
    }
}
