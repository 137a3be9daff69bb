/*
 * Turns one indexed method body into a flow graph of nodes and edges, with BEGIN first and END
 * last. translate looks up the declaration, and translateBlock then walks its statements in order,
 * threading the id of the last node so each new node is linked to it. Control-flow statements
 * branch out and join again at IF_END, LOOP_END, SWITCH_END or TRY_END nodes. Calls to components,
 * DAO classes and other expandable methods become process nodes. Calls that resolve to nothing
 * produce no node. return, throw, break and continue end a path; they are collected in exit lists,
 * which enclosing loops and switches consume and translate finally links to END.
 */
package com.lorrorix.visualization.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ContinueStmt;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.lorrorix.visualization.enums.CodeLayer;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.enums.TranslateState;
import com.lorrorix.visualization.manager.ParadigmDetectManager;
import com.lorrorix.visualization.model.FlowEdge;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.registry.ComponentRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AST → MethodFlowGraph 递归翻译器
 * <p>
 * 核心能力：
 * - 控制流（if/for/while/do-while/switch/try-catch/break/continue/return/throw）
 * - PROCESS 节点自动检测
 * - callStack 防递归
 * - MODULE_PROCESS_V2 自动检测
 */
public class FlowGraphTranslator {

    private static final Logger log = LoggerFactory.getLogger(FlowGraphTranslator.class);

    /**
     * Source index consulted for method declarations, field types, DAO classes, expandability,
     * class layers and per-method translate state; nothing here writes to it except the
     * translate-state marking in translateCallStmt.
     */
    private final SourceIndexContext ctx;
    private final long projectId;
    /**
     * Holds the keys of methods whose translation is in progress. translate appends its key and
     * removes it in a finally block. translateCallStmt reads it so that a target already on the
     * stack is not claimed for translation again.
     */
    private final Deque<String> callStack;  // 防递归栈
    private final ProcessCallTranslator processCallTranslator;
    private final ParadigmDetectManager paradigmDetectManager;
    /**
     * Counter behind every node id. It is handed to processCallTranslator as well, so ids made
     * there and ids made here never repeat within one translator. It is never reset, so a second
     * translate on the same instance keeps counting upward.
     */
    private final AtomicLong idSeq = new AtomicLong(0);
    /** 当前正在翻译的方法所属类FQN，用于DAO调用检测时的字段类型解析 */
    private String currentClassFqn;

    /** 局部变量名 → 组件代码映射（如 "smsFactory" → "sysComponentManata_sms"），
     * 由 translateCallStmt 在遇到组件服务获取调用时填充，
     * 在遇到 execute() 调用时消费 */
    private final Map<String, String> componentVarMap = new HashMap<>();

    /**
     * Starts with an empty callStack. currentClassFqn and componentVarMap are overwritten on every
     * translate call, so an instance works through one translate at a time.
     */
    public FlowGraphTranslator(SourceIndexContext ctx, long projectId) {
        this.ctx = ctx;
        this.projectId = projectId;
        this.callStack = new ArrayDeque<>();
        // Sharing idSeq rather than creating a second counter keeps component node ids in the same
        // n1, n2, … sequence as the nodes built here.
        this.processCallTranslator = new ProcessCallTranslator(ctx, idSeq);
        this.paradigmDetectManager = new ParadigmDetectManager();
    }

    private FlowGraphTranslator(SourceIndexContext ctx, long projectId, Deque<String> callStack) {
        this.ctx = ctx;
        this.projectId = projectId;
        this.callStack = callStack;
        this.processCallTranslator = new ProcessCallTranslator(ctx, idSeq);
        this.paradigmDetectManager = new ParadigmDetectManager();
    }

    /**
     * 翻译方法体为 FlowGraph
     *
     * @param methodKey FQN#method(ParamTypes) 格式签名
     * @param graphType 图类型（如 WEB_ENDPOINT_FLOW）
     * @return MethodFlowGraph 或 null（方法不在索引中时）
     */
    public MethodFlowGraph translate(String methodKey, GraphType graphType) {
        // 1. 从上下文获取 MethodDeclaration
        MethodDeclaration method = ctx.getMethodDecl(methodKey);
        // An unknown key yields null and builds no graph, so callers must check for null before
        // using the result.
        if (method == null) {
            log.warn("Method not found in index: {}", methodKey);
            return null;
        }

        MethodFlowGraph graph = new MethodFlowGraph();
        graph.setMethodKey(methodKey);
        graph.setGraphType(graphType);
        graph.setGraphName(buildGraphName(methodKey));

        // 提取当前方法所属类FQN，用于DAO调用检测
        int hashIdx = methodKey.indexOf('#');
        // For "com.a.OrderController#list(String)" this gives "com.a.OrderController". A key with
        // no '#' or with '#' at index 0 gives null, which turns off field-type lookups, same-class
        // checks and scopeless call resolution.
        this.currentClassFqn = hashIdx > 0 ? methodKey.substring(0, hashIdx) : null;
        // Variable-to-component entries from a previously translated method must not resolve
        // execute calls in this one, so the map starts empty for each method.
        this.componentVarMap.clear();

        // 2. BEGIN 节点
        FlowNode begin = newNode(NodeType.BEGIN, "开始");
        // END is created straight after BEGIN, so on a fresh instance it takes id n2. It is only
        // added to the node list after the body has been translated, so it appears last.
        FlowNode end = newNode(NodeType.END, "结束");
        graph.getNodes().add(begin);


        // 3. 收集退出节点
        List<FlowNode> exitNodes = new ArrayList<>();

        // 4. 递归翻译方法体
        callStack.add(methodKey);
        // The method key stays on callStack while its whole body is walked; the finally block
        // removes it even when a DAO lookup throws a RuntimeException out of translateDaoCall.
        try {
            String lastId = begin.getId();

            // A method without a body, such as an abstract one, skips this step, so BEGIN links
            // straight to END.
            if (method.getBody().isPresent()) {
                lastId = translateBlock(method.getBody().get().getStatements(), graph, lastId, exitNodes);
            }

            // 5. 如果正常结束（末尾无 return），添加 end 节点
            if (lastId != null) {
                // A non-null lastId means the body can fall off its end, so that last node gets an
                // edge to END.
                graph.getNodes().add(end);
                graph.getEdges().add(FlowEdge.of(lastId, end.getId()));
            } else {
                // 方法在中途已通过 return/throw/break/continue 退出，仍添加 END 供退出节点连接
                graph.getNodes().add(end);
            }

            // 6. 退出节点连接到 END
            for (FlowNode exit : exitNodes) {
                // Nodes left here are RETURN and THROW nodes, component nodes built from a return
                // execute call, and any break or continue that no enclosing loop or switch
                // absorbed.
                graph.getEdges().add(FlowEdge.of(exit.getId(), end.getId()));
            }

        } finally {
            callStack.remove(methodKey);
        }

        // 7. 统计
        graph.setNodeCount(graph.getNodes().size());
        graph.setEdgeCount(graph.getEdges().size());
        // Counts only the nodes whose isRecursiveRef flag is true when the graph is complete.
        graph.setRecursiveRefCount((int) graph.getNodes().stream().filter(FlowNode::isRecursiveRef).count());

        return graph;
    }

    // ==================== 块级递归翻译 ====================

    /**
     * 翻译语句块，返回最后一个节点 ID
     * 如果遇到 return/throw/break/continue，返回 null
     *
     * @param stmts      语句列表
     * @param graph      当前图
     * @param prevId     前一个节点 ID
     * @param exitNodes  收集退出节点（return/throw/break/continue）
     * @return 最后一个节点 ID，null 表示已收敛
     */
    private String translateBlock(Iterable<Statement> stmts, MethodFlowGraph graph,
                                  String prevId, List<FlowNode> exitNodes) {
        // Collects plain statements seen since the last node-producing statement. They never
        // become nodes here: they are handed only to component meta extraction as the statements
        // before a component execute call. Every return, break, continue, control-flow statement
        // and call path clears the buffer.
        List<Statement> buffer = new ArrayList<>();

        for (Statement stmt : stmts) {
            // 裸代码块 { ... }（写回的组件调用即此形式）：其语句同样逐条翻译
            if (stmt instanceof BlockStmt block) {
                // The nested call keeps its own buffer, so statements buffered before the bare
                // block stay in this one. A null result means the inner block ended in an exit, so
                // this block stops as well.
                prevId = translateBlock(block.getStatements(), graph, prevId, exitNodes);
                if (prevId == null) return null;
                continue;
            }

            // return/throw 直接终止
            if (stmt instanceof ReturnStmt || stmt instanceof ThrowStmt) {
                // 在return表达式中提取组件服务调用信息
                if (stmt instanceof ReturnStmt returnStmt && returnStmt.getExpression().isPresent()) {
                    List<MethodCallExpr> returnCalls = returnStmt.findAll(MethodCallExpr.class);
                    for (MethodCallExpr call : returnCalls) {
                        if (ProcessCallTranslator.isComponentServiceGetCall(call)) {
                            String cn = ProcessCallTranslator.extractComponentName(call);
                            if (cn != null) break;
                        }
                    }
                    // 检测 return xxx.execute(param) 模式 → ComponentProcess
                    for (MethodCallExpr call : returnCalls) {
                        // return statements never reach translateCallStmt, so a return of
                        // xxx.execute(param) is caught here. The component node then stands in for
                        // the RETURN node and becomes the exit itself.
                        if ("execute".equals(call.getNameAsString()) && call.getScope().isPresent()) {
                            String componentName = null;
                            // 模式A: scope 是组件获取调用
                            if (call.getScope().get() instanceof MethodCallExpr scopeCall) {
                                if (ProcessCallTranslator.isComponentServiceGetCall(scopeCall)) {
                                    componentName = ProcessCallTranslator.extractComponentName(scopeCall);
                                }
                            }
                            // 模式B: scope 是变量名NameExpr
                            if (componentName == null && call.getScope().get() instanceof NameExpr scopeName) {
                                componentName = componentVarMap.get(scopeName.getNameAsString());
                            }
                            if (componentName != null) {
                                // The copy is taken before the buffer is cleared, so the component
                                // node still gets the statements before the call; an empty buffer
                                // gives null.
                                List<Statement> precedingStmts = buffer.isEmpty() ? null : new ArrayList<>(buffer);
                                ProcessNodeMeta meta = processCallTranslator.extractComponentMeta(
                                        componentName, precedingStmts, buffer);
                                buffer.clear();
                                FlowNode node = processCallTranslator.translateComponentServiceCall(
                                        componentName, call, stmt, graph, prevId, precedingStmts, meta);
                                // Added to the exit list so that translate, or an enclosing
                                // construct, links it onward, as it would a RETURN node.
                                exitNodes.add(node);
                                return null;
                            }
                        }
                    }
                }
                // 先 flush buffer（但return表达式中的调用不进buffer，避免重复）
                buffer.clear();
                // The label and code snippet carry the same text, which snippet cuts to 200
                // characters plus "...".
                FlowNode terminal;
                if (stmt instanceof ReturnStmt) {
                    terminal = newNode(NodeType.RETURN, snippet(stmt));
                    terminal.setCodeSnippet(snippet(stmt));
                } else {
                    terminal = newNode(NodeType.THROW, snippet(stmt));
                    terminal.setCodeSnippet(snippet(stmt));
                }
                setLines(terminal, stmt);
                graph.getNodes().add(terminal);
                graph.getEdges().add(FlowEdge.of(prevId, terminal.getId()));
                exitNodes.add(terminal);
                return null;  // 收敛
            }

            // break/continue
            if (stmt instanceof BreakStmt || stmt instanceof ContinueStmt) {
                buffer.clear();
                // Where the break or continue goes is decided by whichever loop or switch owns the
                // exit list; translateLoop and translateSwitch rewire them, and translate links
                // any that are left over to END.
                NodeType nt = (stmt instanceof BreakStmt) ? NodeType.BREAK : NodeType.CONTINUE;
                String label = (stmt instanceof BreakStmt) ? "break" : "continue";
                FlowNode node = newNode(nt, label);
                node.setCodeSnippet(snippet(stmt));
                setLines(node, stmt);
                graph.getNodes().add(node);
                graph.getEdges().add(FlowEdge.of(prevId, node.getId()));
                exitNodes.add(node);
                return null;  // 收敛
            }

            // 控制流语句优先于可扩展调用检测（防止控制流体内的调用误判为顶层调用）
            if (isControlFlow(stmt)) {
                // Plain statements before a control-flow statement are dropped from the buffer, so
                // they can never count as setup for a component call after it.
                buffer.clear();  // 控制流前 flush buffer
                prevId = translateControlFlow(stmt, graph, prevId, exitNodes);
                if (prevId == null) return null;
                continue;
            }

            // 检查是否包含可展开方法调用（控制流已处理，此处为顶层简单语句）
            if (hasExpandableCall(stmt)) {
                // translateCallStmt never returns null, so the block always continues after a call
                // statement.
                prevId = translateCallStmt(stmt, graph, prevId, exitNodes, buffer);
                // 注意：translateCallStmt 内部管理 buffer
                continue;
            }

            // 普通语句入 buffer
            buffer.add(stmt);
        }

        // A block of only plain statements, or an empty one, returns the prevId it was given.
        // translateBranch and translateLoop rely on this to link a condition or loop head straight
        // onward.
        return prevId;
    }

    // ==================== 控制流翻译 ====================

    /**
     * 翻译控制流语句
     */
    private String translateControlFlow(Statement stmt, MethodFlowGraph graph,
                                         String prevId, List<FlowNode> exitNodes) {
        // Dispatches on the statement type. for and for-each share the FOR node type and differ
        // only in the label text passed in.
        if (stmt instanceof IfStmt) {
            return translateIf((IfStmt) stmt, graph, prevId, exitNodes);
        }
        if (stmt instanceof ForStmt) {
            return translateLoop(stmt, "for", graph, prevId, exitNodes);
        }
        if (stmt instanceof ForEachStmt) {
            return translateLoop(stmt, "for-each", graph, prevId, exitNodes);
        }
        if (stmt instanceof WhileStmt) {
            return translateLoop(stmt, "while", graph, prevId, exitNodes);
        }
        if (stmt instanceof DoStmt) {
            return translateLoop(stmt, "do-while", graph, prevId, exitNodes);
        }
        if (stmt instanceof SwitchStmt) {
            return translateSwitch((SwitchStmt) stmt, graph, prevId, exitNodes);
        }
        if (stmt instanceof TryStmt) {
            return translateTry((TryStmt) stmt, graph, prevId, exitNodes);
        }
        return prevId;
    }

    /**
     * if/else if/else 翻译规则：
     * <ol>
     *   <li>起点创建 IF 节点（委派中枢）</li>
     *   <li>每个分支创建 ELSE_IF 节点（语义条件），由 IF 节点发出到每个分支的边</li>
     *   <li>ELSE 分支创建 ELSE 节点</li>
     *   <li>各分支末端统一收敛到唯一的 IF_END 节点</li>
     *   <li>多条边汇聚到同一个 IF_END，不做连续边压缩</li>
     * </ol>
     */
    private String translateIf(IfStmt rootIf, MethodFlowGraph graph, String prevId, List<FlowNode> exitNodes) {
        // Step 1: 创建 IF 节点
        FlowNode ifNode = newNode(NodeType.IF, "if else");
        // Every condition node below hangs off this one IF node, so an else-if chain is laid out
        // flat rather than as nested IF nodes.
        setLines(ifNode, rootIf);
        graph.getNodes().add(ifNode);
        graph.getEdges().add(FlowEdge.of(prevId, ifNode.getId()));

        List<String> branchEndIds = new ArrayList<>();
        boolean endsWithElse = false;

        // Step 2: 第一个 if 的分支
        FlowNode firstCond = newNode(NodeType.ELSE_IF, "if (" + snippet(rootIf.getCondition()) + ")");
        // The label uses the possibly truncated snippet, while conditionExpr keeps the full
        // condition text.
        firstCond.setConditionExpr(rootIf.getCondition().toString());
        setLines(firstCond, rootIf);
        graph.getNodes().add(firstCond);
        graph.getEdges().add(FlowEdge.of(ifNode.getId(), firstCond.getId()));

        // Exits found inside the branch go into the caller's exitNodes, so a break inside an if
        // inside a loop still reaches that loop's exit list.
        String thenEnd = translateBranch(rootIf.getThenStmt(), graph, firstCond.getId(), null, exitNodes);
        if (thenEnd != null) branchEndIds.add(thenEnd);

        // Step 3: 遍历 else-if / else 链
        Optional<Statement> elseOpt = rootIf.getElseStmt();
        while (elseOpt.isPresent()) {
            Statement elseStmt = elseOpt.get();

            // An else whose statement is itself an if is read as an else-if: it gets its own
            // ELSE_IF node under the same IF node, and the walk moves on to that if's own else.
            if (elseStmt instanceof IfStmt) {
                // else-if: 创建 ELSE_IF 节点
                IfStmt elseIf = (IfStmt) elseStmt;
                FlowNode elseIfCond = newNode(NodeType.ELSE_IF, "else if (" + snippet(elseIf.getCondition()) + ")");
                elseIfCond.setConditionExpr(elseIf.getCondition().toString());
                setLines(elseIfCond, elseIf);
                graph.getNodes().add(elseIfCond);
                // 从 IF 节点发出边到 ELSE_IF 节点
                graph.getEdges().add(FlowEdge.of(ifNode.getId(), elseIfCond.getId()));

                String eiBranchEnd = translateBranch(elseIf.getThenStmt(), graph, elseIfCond.getId(), null, exitNodes);
                if (eiBranchEnd != null) branchEndIds.add(eiBranchEnd);

                elseOpt = elseIf.getElseStmt();
            } else {
                // else: 创建 ELSE 节点
                FlowNode elseNode = newNode(NodeType.ELSE, "else");
                setLines(elseNode, elseStmt);
                graph.getNodes().add(elseNode);
                graph.getEdges().add(FlowEdge.of(ifNode.getId(), elseNode.getId()));

                // An else without braces is wrapped as a one-statement list so that translateBlock
                // can walk it.
                List<Statement> stmts = (elseStmt instanceof BlockStmt)
                        ? ((BlockStmt) elseStmt).getStatements() : List.of(elseStmt);

                String elseEnd = translateBlock(stmts, graph, elseNode.getId(), exitNodes);
                if (elseEnd != null) branchEndIds.add(elseEnd);

                endsWithElse = true;
                elseOpt = Optional.empty();  // else 是最后一个分支
            }
        }

        // Step 4: 创建统一的 IF_END 节点
        if (branchEndIds.isEmpty() && endsWithElse) {
            // e.g. if (a) { return x; } else { throw e; }: both branch ends are null and an else
            // exists, so no path continues and the caller stops too. Without an else, the skip
            // edge keeps the statement open even when every branch exits.
            return null;  // 所有分支都包含 return/throw/break/continue
        }

        // IF_END is built through FlowNode.endNode and then given an id from the shared counter,
        // so it takes its number only after all the branch nodes.
        FlowNode endNode = FlowNode.endNode(NodeType.IF_END, "if else结束");
        endNode.setId(newId());
        graph.getNodes().add(endNode);

        // 所有分支边汇聚到 IF_END，不做连续边压缩
        for (String endId : branchEndIds) {
            graph.getEdges().add(FlowEdge.of(endId, endNode.getId()));
        }

        // 无 else 时，IF 节点直接连到 IF_END（条件不满足时跳过全部分支）
        if (!endsWithElse) {
            // For if (a) return; the only branch end is null, so IF_END is entered only through
            // this edge from IF, which is the path where the condition is false.
            graph.getEdges().add(FlowEdge.of(ifNode.getId(), endNode.getId()));
        }

        return endNode.getId();
    }

    /**
     * 翻译分支体，返回分支末端节点 ID
     * 如果分支中包含 return/throw/break/continue，返回 null
     */
    private String translateBranch(Statement branchStmt, MethodFlowGraph graph,
                                    String fromId, String label, List<FlowNode> exitNodes) {
        // 获取分支中的语句列表
        List<Statement> stmts = (branchStmt instanceof BlockStmt)
                ? ((BlockStmt) branchStmt).getStatements()
                : List.of(branchStmt);

        // An empty then-block, as in if (a) {}, returns the condition node id, which the caller
        // then links straight to IF_END.
        if (stmts.isEmpty()) return fromId;

        // 记录添加前的边数，只检查新添加的边
        int edgeCountBefore = graph.getEdges().size();

        // translateBlock only appends edges, so the edges added from edgeCountBefore onward are
        // exactly those for this branch.
        String result = translateBlock(stmts, graph, fromId, exitNodes);

        // 给从条件节点到分支首节点的新添加边设置标签
        for (int i = edgeCountBefore; i < graph.getEdges().size(); i++) {
            FlowEdge edge = graph.getEdges().get(i);
            // Only the first new edge leaving the condition node, the one into the branch's first
            // node, gets the given label.
            if (fromId.equals(edge.getSourceId())) {
                edge.setLabel(label);
                break;
            }
        }

        return result;
    }

    /**
     * 翻译循环（for/foreach/while/do-while）
     */
    private String translateLoop(Statement stmt, String loopType, MethodFlowGraph graph,
                                  String prevId, List<FlowNode> exitNodes) {
        // Any loopType other than the three named ones maps to DO_WHILE; translateControlFlow
        // passes only "for", "for-each", "while" or "do-while".
        NodeType type;
        switch (loopType) {
            case "for":
            case "for-each":
                type = NodeType.FOR; break;
            case "while":
                type = NodeType.WHILE; break;
            default:
                type = NodeType.DO_WHILE; break;
        }

        FlowNode loopNode = newNode(type, loopType + " loop");
        // For a do-while the head still comes before the body in the graph; only the node type and
        // the stored condition differ from a while loop.
        loopNode.setLoopExpr(extractLoopExpr(stmt));
        setLines(loopNode, stmt);
        graph.getNodes().add(loopNode);
        graph.getEdges().add(FlowEdge.of(prevId, loopNode.getId()));

        // 获取循环体
        Statement body = getLoopBody(stmt);
        // A separate exit list keeps this loop's break and continue nodes from reaching outer
        // lists until they have been sorted below.
        List<FlowNode> bodyExits = new ArrayList<>();

        if (body != null) {
            List<Statement> bodyStmts = (body instanceof BlockStmt)
                    ? ((BlockStmt) body).getStatements() : List.of(body);

            // An empty body returns the head's own id, which yields a loop-back edge from the head
            // to itself.
            String bodyEnd = translateBlock(bodyStmts, graph, loopNode.getId(), bodyExits);

            // 循环体末端回连到循环头
            if (bodyEnd != null) {
                graph.getEdges().add(FlowEdge.of(bodyEnd, loopNode.getId(), "loop-back"));
            }
        }

        // 循环结束：循环头有条件退出到 LOOP_END
        FlowNode afterLoop = FlowNode.endNode(NodeType.LOOP_END, "循环结束");
        afterLoop.setId(newId());
        graph.getNodes().add(afterLoop);
        // The head always gets an exit edge to LOOP_END, so a loop never returns null, even when
        // every path through its body returns or throws.
        graph.getEdges().add(FlowEdge.of(loopNode.getId(), afterLoop.getId(), "exit"));

        // 循环体内的 break/continue/return 退出
        for (FlowNode exit : bodyExits) {
            // A break jumps to LOOP_END, and a continue goes back to the head with a loop-back
            // label. A return, a throw, a component exit node and any other node are passed
            // outward.
            if (exit.getNodeType() == NodeType.BREAK) {
                graph.getEdges().add(FlowEdge.of(exit.getId(), afterLoop.getId()));
            } else if (exit.getNodeType() == NodeType.CONTINUE) {
                graph.getEdges().add(FlowEdge.of(exit.getId(), loopNode.getId(), "loop-back"));
            } else {
                exitNodes.add(exit);  // return/throw 传递到外层
            }
        }

        return afterLoop.getId();
    }

    /**
     * switch/case 翻译规则：
     * <ol>
     *   <li>起点创建 SWITCH 节点</li>
     *   <li>每个 case 创建 CASE 节点</li>
     *   <li>所有 case 末端统一收敛到 SWITCH_END 节点</li>
     *   <li>多条边汇聚到同一个 SWITCH_END，不做连续边压缩</li>
     * </ol>
     */
    private String translateSwitch(SwitchStmt stmt, MethodFlowGraph graph,
                                    String prevId, List<FlowNode> exitNodes) {
        // Step 1: 创建 SWITCH 起点节点
        FlowNode switchNode = newNode(NodeType.SWITCH, "switch (" + snippet(stmt.getSelector()) + ")");
        switchNode.setSwitchSelector(stmt.getSelector().toString());
        setLines(switchNode, stmt);
        graph.getNodes().add(switchNode);
        graph.getEdges().add(FlowEdge.of(prevId, switchNode.getId()));

        FlowNode endNode = FlowNode.endNode(NodeType.SWITCH_END, "switch case 结束");
        endNode.setId(newId());
        graph.getNodes().add(endNode);

        // Step 2: 遍历所有 case
        for (SwitchEntry entry : stmt.getEntries()) {
            // Labels are joined with a comma, so case 1, 2 gives "1,2", and an entry with no
            // labels gives "default". The edge from SWITCH also carries this text.
            String caseLabelText = entry.getLabels().isEmpty() ? "default"
                    : entry.getLabels().stream()
                        .map(Object::toString)
                        .reduce((a, b) -> a + "," + b)
                        .orElse("case");

            // 创建 CASE 节点
            FlowNode caseNode = newNode(NodeType.CASE, "case " + caseLabelText);
            caseNode.setCaseLabel(caseLabelText);
            graph.getNodes().add(caseNode);

            // SWITCH → CASE（标签为 case 值）
            graph.getEdges().add(FlowEdge.of(switchNode.getId(), caseNode.getId(), caseLabelText));

            // 递归翻译 case 语句体
            List<FlowNode> caseExits = new ArrayList<>();
            // Each entry gets its own exit list, so its break nodes can be wired to SWITCH_END
            // below.
            String caseEnd = translateBlock(entry.getStatements(), graph, caseNode.getId(), caseExits);

            // 收敛到 SWITCH_END
            if (caseEnd != null) {
                // A case that falls off its end is joined straight to SWITCH_END, not to the next
                // case; an empty entry such as case 1: followed by case 2: links its CASE node
                // there directly.
                graph.getEdges().add(FlowEdge.of(caseEnd, endNode.getId()));
            }

            // 处理 case 内的 break/return 退出节点
            for (FlowNode exit : caseExits) {
                // A continue is not a BREAK, so it is passed outward; when the switch sits in a
                // loop body, that list is the loop's bodyExits, and the continue becomes a
                // loop-back edge there.
                if (exit.getNodeType() == NodeType.BREAK) {
                    // break 直接连到 SWITCH_END
                    graph.getEdges().add(FlowEdge.of(exit.getId(), endNode.getId()));
                } else {
                    // return/throw 传递到外层
                    exitNodes.add(exit);
                }
            }
        }

        // Like loops, a switch always returns SWITCH_END and never ends the enclosing block.
        return endNode.getId();
    }

    /**
     * try-catch-finally 翻译
     * <p>
     * try 与各 catch 的末端收敛到 TRY_END 节点，内部的退出节点传递到外层；
     * finally 块挂在 TRY_END 之后并回连到 TRY_END。
     */
    private String translateTry(TryStmt stmt, MethodFlowGraph graph,
                                 String prevId, List<FlowNode> exitNodes) {
        FlowNode tryNode = newNode(NodeType.TRY, "try");
        // Stores a JSON array of exception type and variable name for each catch clause, or null
        // when there are none.
        tryNode.setCatchInfo(buildCatchInfo(stmt.getCatchClauses()));
        setLines(tryNode, stmt);
        graph.getNodes().add(tryNode);
        graph.getEdges().add(FlowEdge.of(prevId, tryNode.getId()));

        FlowNode endNode = FlowNode.endNode(NodeType.TRY_END, "try catch结束");
        endNode.setId(newId());
        graph.getNodes().add(endNode);

        List<FlowNode> tryExits = new ArrayList<>();
        // Exits inside the try block are passed outward unchanged, so a break in a try inside a
        // loop still reaches that loop.
        String tryEnd = translateBlock(stmt.getTryBlock().getStatements(), graph, tryNode.getId(), tryExits);
        if (tryEnd != null) {
            graph.getEdges().add(FlowEdge.of(tryEnd, endNode.getId()));
        }
        exitNodes.addAll(tryExits);

        for (CatchClause cc : stmt.getCatchClauses()) {
            // A catch node reuses the TRY node type and differs only in its label; its entry edge
            // comes from the TRY node and is labeled "catch". Catch nodes get no source lines.
            FlowNode catchNode = newNode(NodeType.TRY, "catch (" + cc.getParameter().getTypeAsString() + ")");
            graph.getNodes().add(catchNode);
            graph.getEdges().add(FlowEdge.of(tryNode.getId(), catchNode.getId(), "catch"));

            List<FlowNode> catchExits = new ArrayList<>();
            String catchEnd = translateBlock(cc.getBody().getStatements(), graph, catchNode.getId(), catchExits);
            if (catchEnd != null) {
                graph.getEdges().add(FlowEdge.of(catchEnd, endNode.getId()));
            }
            exitNodes.addAll(catchExits);
        }

        // The finally node hangs after TRY_END and leads back to it, so statements after the try
        // still attach to TRY_END, the id returned below.
        stmt.getFinallyBlock().ifPresent(fb -> {
            FlowNode finallyNode = newNode(NodeType.TRY, "finally");
            graph.getNodes().add(finallyNode);
            graph.getEdges().add(FlowEdge.of(endNode.getId(), finallyNode.getId()));
            List<FlowNode> finallyExits = new ArrayList<>();
            String finallyEnd = translateBlock(fb.getStatements(), graph, finallyNode.getId(), finallyExits);
            if (finallyEnd != null) {
                graph.getEdges().add(FlowEdge.of(finallyEnd, endNode.getId()));
            }
        });

        return endNode.getId();
    }

    // ==================== 可扩展调用处理 ====================

    /**
     * 处理包含方法调用的语句
     */
    private String translateCallStmt(Statement stmt, MethodFlowGraph graph,
                                      String prevId, List<FlowNode> exitNodes,
                                      List<Statement> buffer) {
        // 1. 流程值存取类语句——透明透传，不产生独立节点
        if (isTransparentStatement(stmt)) return prevId;

        // findAll collects every call in the statement, nested ones included, so the loops below
        // see argument calls and scope calls as well as the outer call.
        List<MethodCallExpr> calls = stmt.findAll(MethodCallExpr.class);

        // 1.6 组件服务获取调用：记录变量名→组件代码映射，不产生独立节点
        for (MethodCallExpr call : calls) {
            // A mapping is stored only when the statement is a declaration, e.g. SmsFactory f =
            // componentService.get(…) maps f to the component name. A get call inside any other
            // statement falls through to the later checks.
            if (ProcessCallTranslator.isComponentServiceGetCall(call)) {
                String componentName = ProcessCallTranslator.extractComponentName(call);
                String varName = extractComponentDeclVarName(stmt);
                if (componentName != null && varName != null) {
                    componentVarMap.put(varName, componentName);
                    return prevId;  // 组件获取本身不产生图节点
                }
            }
        }

        // 1.7 组件执行检测：XXXComponent.execute(param) → ComponentProcess节点
        for (MethodCallExpr call : calls) {
            // Pattern A handles a chained get(…).execute(p); pattern B handles f.execute(p) where
            // f was mapped earlier in the same method by step 1.6.
            if ("execute".equals(call.getNameAsString()) && call.getScope().isPresent()) {
                String componentName = null;
                // 模式A: scope 是组件获取调用
                if (call.getScope().get() instanceof MethodCallExpr scopeCall) {
                    if (ProcessCallTranslator.isComponentServiceGetCall(scopeCall)) {
                        componentName = ProcessCallTranslator.extractComponentName(scopeCall);
                    }
                }
                // 模式B: scope 是变量名NameExpr
                if (componentName == null && call.getScope().get() instanceof NameExpr scopeName) {
                    componentName = componentVarMap.get(scopeName.getNameAsString());
                }
                if (componentName != null) {
                    // 尝试从Conf声明中提取参数
                    List<Statement> precedingStmts = buffer.isEmpty() ? null : new ArrayList<>(buffer);
                    ProcessNodeMeta meta = processCallTranslator.extractComponentMeta(
                            componentName, precedingStmts, buffer);
                    buffer.clear();
                    FlowNode node = processCallTranslator.translateComponentServiceCall(
                            componentName, call, stmt, graph, prevId, precedingStmts, meta);
                    return node.getId();
                }
            }
        }

        // 2. 提前提取 precedingStmts 并清空 buffer
        List<Statement> precedingStmts = buffer.isEmpty() ? null : new ArrayList<>(buffer);
        buffer.clear();

        // 3. 方法调用处理
        for (MethodCallExpr call : calls) {
            // The first call that resolves to an indexed method decides the outcome, and every
            // branch inside returns, so later calls in the same statement are not looked at, here
            // or in step 3.7.
            String targetKey = resolveMethodKey(call);
            if (targetKey != null && ctx.containsMethod(targetKey)) {
                // ===== 原子方法桩检测：跳过展开，直接生成 PROCESS 节点 =====
                AtomicMethodInfo atomicInfo = ctx.getAtomicMethodInfo(targetKey);
                // An atomic-method stub becomes a single PROCESS node without looking into the
                // target body; the line is 0 when the call has no source position.
                if (atomicInfo != null) {
                    int line = call.getBegin().map(p -> p.line).orElse(0);
                    FlowNode node = processCallTranslator.buildAtomicMethodProcessNode(atomicInfo, line);
                    node.setId(newId());
                    node.setTargetMethodKey(targetKey);
                    graph.getNodes().add(node);
                    graph.getEdges().add(FlowEdge.of(prevId, node.getId()));
                    return node.getId();
                }

                // ===== 跨 class 业务方法检测：先于所有透明逻辑 =====
                if (!isSameClass(targetKey, currentClassFqn)) {
                    // Cross-class targets are checked for DAO classes first, and only then for
                    // expandability, so a DAO method becomes a DAO process node even if it is also
                    // expandable.
                    int crossHash = targetKey.indexOf('#');
                    String targetClassFqn = crossHash > 0 ? targetKey.substring(0, crossHash) : null;

                    // ① DAO/Service类检测：生成 LORRORIX_*_PROCESS 节点
                    if (targetClassFqn != null && ctx.isDaoClass(targetClassFqn)) {
                        return translateDaoCall(targetKey, call, graph, prevId);
                    }

                    // ② 可展开方法：生成 MODULE_PROCESS_V2 节点
                    if (ctx.isExpandableMethod(targetKey)) {
                        return translateCrossChartCall(targetKey, call, graph, prevId);
                    }
                }

                // 3.5 不可展开的流程值存取调用：透传
                if (!ctx.isExpandableMethod(targetKey) && isTransparentMethodCall(call)) {
                    // Both this return and the next one give back prevId, so a non-expandable
                    // target adds nothing to the graph either way.
                    return prevId;
                }

                // 不可展开的方法调用，也不展开
                if (!ctx.isExpandableMethod(targetKey)) {
                    return prevId;
                }

                // 检查防递归
                boolean recursive = callStack.contains(targetKey);

                // The target is claimed only when it is not on callStack and its state is INIT; a
                // successful tryStartTranslating moves it to PARSING. In every case the call adds
                // no node here.
                if (!recursive) {
                    // 通过 TranslateState 标记方法开始解析
                    TranslateState state = ctx.getTranslateState(targetKey);
                    if (state == TranslateState.INIT) {
                        if (ctx.tryStartTranslating(targetKey)) {
                            ctx.setTranslateState(targetKey, TranslateState.PARSING);
                        }
                    }
                }
                // 方法调用透传：不生成独立节点
                return prevId;
            }
        }

        // 3.7 DAO/Service调用检测：scope是已知DAO/Service类或字段
        for (MethodCallExpr call : calls) {
            // Reached only when no call resolved to an indexed method: a call whose scope is a DAO
            // class name, or a field of the current class whose declared type is a DAO class,
            // becomes a DAO node.
            if (call.getScope().isEmpty()) continue;
            String scopeExpr = call.getScope().get().toString();
            // 直接scope是DAO类名
            if (ctx.isDaoClass(scopeExpr)) {
                // 构造合成targetKey：DaoClass#methodName()
                String syntheticKey = scopeExpr + "#" + call.getNameAsString() + "()";
                // The synthetic key, e.g. "OrderDao#insert()", is looked up as given by
                // extractDaoMethodConf, which throws a RuntimeException when no declaration exists
                // under that exact key.
                return translateDaoCall(syntheticKey, call, graph, prevId);
            }
            // scope是字段名 → 解析字段类型判断是否是DAO
            if (currentClassFqn != null) {
                String fieldType = ctx.getFieldType(currentClassFqn, scopeExpr);
                if (fieldType != null && ctx.isDaoClass(fieldType)) {
                    String syntheticKey = fieldType + "#" + call.getNameAsString() + "()";
                    // The field's declared type replaces the scope text in the key, e.g. field
                    // orderDao of type OrderDao gives "OrderDao#insert()".
                    return translateDaoCall(syntheticKey, call, graph, prevId);
                }
            }
        }

        // 3.8 未命中任何规则：不生成节点
        return prevId;
    }

    /**
     * 从 targetKey 提取 simpleMethodName，翻译为跨图调用 MODULE_PROCESS_V2 节点
     * <p>
     * 不内联目标方法体，仅在当前流程中插入一个引用节点。
     */
    private String translateCrossChartCall(String targetKey, MethodCallExpr call,
                                            MethodFlowGraph graph, String prevId) {
        // 提取 simpleMethodName：FQN#methodName(Param1,Param2) → methodName
        int hashIdx = targetKey.indexOf('#');
        // "com.a.OrderService#create(Order)" gives the sig "create(Order)" and then "create"; a
        // key with no '#' or no '(' falls back to the whole key or to the whole sig.
        String sig = hashIdx > 0 ? targetKey.substring(hashIdx + 1) : targetKey;
        int parenIdx = sig.indexOf('(');
        String methodName = parenIdx > 0 ? sig.substring(0, parenIdx) : sig;

        // moduleCode = methodName（同名）
        // moduleName = methodName（同名）
        // 参数自动检测：
        // 1. 从 ControllerServiceLink 获取已有参数映射（如果有）
        LinkedHashSet<String> moduleParamKeys = new LinkedHashSet<>();
        LinkedHashSet<String> returnParamKeys = new LinkedHashSet<>();
        // Parameter keys from the controller link are used first; the scan below only fills
        // whichever of the two sets is still empty.
        ControllerServiceLink link = ctx.getControllerLink(targetKey);
        if (link != null) {
            if (link.getInputParams() != null) {
                moduleParamKeys.addAll(link.getInputParams());
            }
            if (link.getOutputParams() != null) {
                returnParamKeys.addAll(link.getOutputParams());
            }
        }
        // 2. 如果调用者是 Controller 类，扫描调用前后对首个参数变量的存取
        CodeLayer callerLayer = ctx.getClassLayer(currentClassFqn);
        // Only callers in the CONTROLLER layer get the scan; a null currentClassFqn is handed to
        // getClassLayer as is.
        boolean callerIsController = (callerLayer == CodeLayer.CONTROLLER);
        if (callerIsController) {
            if (moduleParamKeys.isEmpty() || returnParamKeys.isEmpty()) {
                NameExpr contentVar = null;
                // The scan needs the first argument to be a bare variable name, such as
                // service.create(content); any other first argument leaves both sets as the link
                // gave them.
                if (call.getArguments().size() > 0 && call.getArgument(0).isNameExpr()) {
                    contentVar = call.getArgument(0).asNameExpr();
                }
                if (contentVar != null) {
                    // The nearest enclosing block and the nearest enclosing statement are used;
                    // the statement must be a direct child of that block, or crossIdx stays -1 and
                    // nothing is scanned.
                    Optional<BlockStmt> enclosingBlockOpt = call.findAncestor(BlockStmt.class);
                    Optional<Statement> enclosingStmtOpt = call.findAncestor(Statement.class);
                    if (enclosingBlockOpt.isPresent() && enclosingStmtOpt.isPresent()) {
                        BlockStmt enclosingBlock = enclosingBlockOpt.get();
                        Statement crossStmt = enclosingStmtOpt.get();

                        List<Statement> blockStmts = enclosingBlock.getStatements();
                        // Matching by identity (==) picks out this exact statement node even if
                        // another statement in the block has the same text.
                        int crossIdx = -1;
                        for (int i = 0; i < blockStmts.size(); i++) {
                            if (blockStmts.get(i) == crossStmt) {
                                crossIdx = i;
                                break;
                            }
                        }
                        if (crossIdx >= 0) {
                            if (moduleParamKeys.isEmpty()) {
                                // Before the call, only expression statements that are themselves
                                // method calls on the content variable are read for put keys.
                                for (int i = 0; i < crossIdx; i++) {
                                    Statement s = blockStmts.get(i);
                                    if (s instanceof ExpressionStmt) {
                                        Expression expr = ((ExpressionStmt) s).getExpression();
                                        if (expr instanceof MethodCallExpr) {
                                            Optional<String> putKey = ProcessContextKeyExtractor.tryExtractPutKey(
                                                    (MethodCallExpr) expr, contentVar);
                                            putKey.ifPresent(moduleParamKeys::add);
                                        }
                                    }
                                }
                            }
                            if (returnParamKeys.isEmpty()) {
                                // After the call, every method call anywhere in the later
                                // statements is read for export keys and get keys on the content
                                // variable.
                                for (int i = crossIdx + 1; i < blockStmts.size(); i++) {
                                    Statement s = blockStmts.get(i);
                                    for (MethodCallExpr mce : s.findAll(MethodCallExpr.class)) {
                                        List<String> exportKeys = ProcessContextKeyExtractor.collectExportKeys(mce, contentVar);
                                        returnParamKeys.addAll(exportKeys);
                                        Optional<String> getKey = ProcessContextKeyExtractor.tryExtractGetKey(mce, contentVar);
                                        getKey.ifPresent(returnParamKeys::add);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 3. 构建 moduleParams 字符串：key1 = key1; key2 = key2;
        String params = formatParamAssignments(moduleParamKeys);
        // Keys {"a","b"} give "a = a; b = b;", and an empty set gives "".
        String returnParams = formatParamAssignments(returnParamKeys);
        // With no input keys found, the module is marked to receive the whole context instead.
        boolean isTransmitContext = moduleParamKeys.isEmpty();

        String moduleCode = methodName;
        String moduleName = methodName;

        // moduleCode and moduleName both reuse the bare method name, so overloads of one method
        // build identical configs.
        ProcessNodeMeta meta = new ProcessNodeMeta();
        meta.setComponentType("moduleProcessV2");
        meta.setNodeName(moduleName);
        meta.setComponentCategory("MODULE");

        JSONObject confObj = new JSONObject();
        confObj.put("moduleCode", moduleCode);
        confObj.put("moduleName", moduleName);
        // projectId is stored as a string in the config JSON, not as a number.
        confObj.put("projectId", String.valueOf(projectId));
        confObj.put("moduleParams", params);
        confObj.put("returnParams", returnParams);
        confObj.put("isTransmitContext", isTransmitContext);
        meta.setStepConfJson(confObj.toJSONString());

        int line = call.getBegin().map(p -> p.line).orElse(0);
        // The node records the call's line and the module meta; its targetMethodKey, set below,
        // keeps the full signature.
        FlowNode node = FlowNode.componentCall(NodeType.MODULE_PROCESS_V2, null,
                "调用模块: " + moduleName, line, meta);
        node.setId(newId());
        node.setTargetMethodKey(targetKey);

        graph.getNodes().add(node);
        graph.getEdges().add(FlowEdge.of(prevId, node.getId()));
        return node.getId();
    }

    // ==================== DAO/Service调用翻译 ====================

    /**
     * DAO/Service调用翻译 → LORRORIX_*_PROCESS节点
     *
     * 从DAO方法体中提取 XxxConf xxxConf = new XxxConf(); xxxConf.setXxx(value) 模式，
     * 填充 componentType 与 stepConfJson。
     *
     * @param targetKey 目标方法签名（DaoClass#methodName(params)）
     * @param call     方法调用表达式
     * @param graph   当前图
     * @param prevId  前一个节点ID
     * @return 新创建的节点ID
     */
    private String translateDaoCall(String targetKey, MethodCallExpr call,
                                    MethodFlowGraph graph, String prevId) {
        // 提取 simpleMethodName：FQN#methodName(Param1,Param2) → methodName
        int hashIdx = targetKey.indexOf('#');
        // Same name extraction as translateCrossChartCall: "OrderDao#selectOneById(Long)" gives
        // "selectOneById".
        String sig = hashIdx > 0 ? targetKey.substring(hashIdx + 1) : targetKey;
        int parenIdx = sig.indexOf('(');
        String methodName = parenIdx > 0 ? sig.substring(0, parenIdx) : sig;

        // 从方法名推断节点类型
        NodeType nodeType = matchDaoNodeType(methodName);

        // The prefix-derived component type is set first; extractDaoMethodConf may overwrite it
        // with one read from the DAO body.
        ProcessNodeMeta meta = new ProcessNodeMeta();
        meta.setComponentType(nodeType.getComponentType());
        meta.setNodeName(methodName);
        meta.setComponentCategory("DAO");

        // 从DAO方法体提取真实组件类型 + Conf配置
        extractDaoMethodConf(targetKey, methodName, meta);

        // 如果从DAO方法体中解析到了真实组件类型，用它替代前缀推断的类型
        if (meta.getComponentType() != null && !meta.getComponentType().equals(nodeType.getComponentType())) {
            // The prefix type is replaced only when the body gave a different type that NodeType
            // also knows; otherwise the prefix guess stays, along with its Chinese label below.
            NodeType realType = NodeType.fromComponentType(meta.getComponentType());
            if (realType != null) {
                nodeType = realType;
                log.debug("DAO nodeType overridden from prefix-matched {} to real component {}",
                        matchDaoNodeType(methodName), nodeType);
            }
        }

        int line = call.getBegin().map(p -> p.line).orElse(0);
        FlowNode node = FlowNode.componentCall(nodeType, null,
                nodeType.getChineseName() + ": " + methodName, line, meta);
        node.setId(newId());
        node.setTargetMethodKey(targetKey);

        graph.getNodes().add(node);
        graph.getEdges().add(FlowEdge.of(prevId, node.getId()));
        return node.getId();
    }

    /**
     * 从DAO方法体中提取组件类型 + Conf配置
     * <p>
     * 分两步：
     * <ol>
     *   <li>找到 Conf 声明（含构造函数参数，记为 arg0、arg1…）</li>
     *   <li>收集声明之后对该 Conf 变量的 setter 等调用</li>
     * </ol>
     * componentType 来自方法体中首个可提取组件名的调用；
     * 方法不存在、方法体为空或未找到 Conf 声明时抛出异常。
     *
     * @param targetKey  目标方法签名（DaoClass#methodName(params)）
     * @param methodName  方法名
     * @param meta       输出：componentType、stepConfJson、stepConf
     */
    private void extractDaoMethodConf(String targetKey, String methodName, ProcessNodeMeta meta) {
        // Each RuntimeException thrown by this method is not caught in this file, so it leaves
        // translate and aborts the whole graph.
        MethodDeclaration methodDecl = ctx.getMethodDecl(targetKey);
        if (methodDecl == null || methodDecl.getBody().isEmpty()) {
            // 严格模式：DAO方法必须存在且具有方法体
            throw new RuntimeException(
                    "DAO method has no body or not found: " + targetKey
                    + ". Cannot extract stepConfJson for LORRORIX_*_PROCESS node.");
        }

        List<Statement> statements = methodDecl.getBody().get().getStatements();
        if (statements.isEmpty()) {
            throw new RuntimeException(
                    "DAO method body is empty: " + targetKey
                    + ". Cannot extract stepConfJson for LORRORIX_*_PROCESS node.");
        }

        // Insertion order is kept, so constructor arguments come first, followed by setter values
        // in the order they appear in the body, in the resulting JSON.
        String confVarName = null;
        Map<String, Object> setterValues = new LinkedHashMap<>();

        // 遍历 DAO 方法体中的所有语句
        for (Statement stmt : statements) {
            // Step 1: 查找 Conf 声明（含构造函数参数）
            if (confVarName == null) {
                // Only the first statement that parses as a Conf declaration is used. Index 1 of
                // the result is the variable name, and from index 2 on come the constructor
                // arguments.
                String[] parsed = processCallTranslator.parseConfDeclaration(stmt);
                if (parsed != null) {
                    confVarName = parsed[1];
                    // A result of length 4 stores its indexes 2 and 3 as "arg0" and "arg1".
                    for (int i = 2; i < parsed.length; i++) {
                        setterValues.put("arg" + (i - 2), parsed[i]);
                    }
                    // The declaring statement itself is not scanned for setters, and statements
                    // before it are ignored entirely.
                    continue;
                }
            }
            // Step 2: 在 Conf 声明之后收集对 Conf 变量的调用
            if (confVarName != null) {
                processCallTranslator.scanSetterCalls(stmt, confVarName, setterValues);
            }
        }

        if (confVarName == null) {
            // 严格模式：未找到 Conf 声明，报错中断
            throw new RuntimeException(
                    "No Conf declaration found in DAO method: " + targetKey
                    + ". Expected pattern: XxxConf conf = new XxxConf(); conf.setXxx(value);");
        }

        // 生成 stepConfJson
        JSONObject confJson = new JSONObject();
        // Values go into the JSON as scanSetterCalls produced them, under the same keys.
        setterValues.forEach(confJson::put);
        meta.setStepConfJson(confJson.toJSONString());

        // 从DAO方法体中的调用提取真实组件名
        for (Statement stmt : statements) {
            // The break leaves only the inner loop, so each later statement holding an extractable
            // call may set componentType again. The last one that resolves to a non-empty code
            // wins.
            List<MethodCallExpr> calls = stmt.findAll(MethodCallExpr.class);
            for (MethodCallExpr mc : calls) {
                String componentName = ProcessCallTranslator.extractComponentName(mc);
                if (componentName != null) {
                    String resolvedCode = ProcessCallTranslator.toComponentType(componentName);
                    if (resolvedCode != null && !resolvedCode.isEmpty()) {
                        meta.setComponentType(resolvedCode);
                    }
                    break;
                }
            }
        }

        // 解析 typed stepConf
        try {
            // Typed parsing may fail without stopping the translation: the JSON config is kept and
            // confResolved simply records the failure.
            Object stepConf = ComponentRegistry.parse(meta.getComponentType(), confJson);
            meta.setStepConf(stepConf);
            meta.setConfResolved(true);
        } catch (Exception e) {
            log.debug("Failed to parse typed stepConf for DAO method {}: {}", targetKey, e.getMessage());
            meta.setConfResolved(false);
        }

        log.debug("Extracted DAO config for {}: confVar={}, props={}, componentType={}",
                targetKey, confVarName, setterValues.size(), meta.getComponentType());
    }

    /**
     * 根据方法名匹配DAO节点类型
     */
    private NodeType matchDaoNodeType(String methodName) {
        // 按常见前缀匹配，单条查询优先于列表查询
        if (methodName.startsWith("selectOne") || methodName.startsWith("findOne")
                || methodName.startsWith("getById") || methodName.startsWith("findById")) {
            // The single-row prefixes are checked first because "selectOne" and "findOne" would
            // otherwise match the wider "select" and "find" list below.
            return NodeType.LORRORIX_QUERY_ONE_PROCESS;
        }
        // Order decides overlaps: "getCount" matches "get" here and becomes a query, never a
        // count.
        if (methodName.startsWith("select") || methodName.startsWith("find")
                || methodName.startsWith("get") || methodName.startsWith("query") || methodName.startsWith("list")) {
            return NodeType.LORRORIX_QUERY_PROCESS;
        }
        if (methodName.startsWith("insert") || methodName.startsWith("save") || methodName.startsWith("add")) {
            return NodeType.LORRORIX_INSERT_PROCESS;
        }
        if (methodName.startsWith("update") || methodName.startsWith("modify") || methodName.startsWith("edit")) {
            return NodeType.LORRORIX_UPDATE_PROCESS;
        }
        if (methodName.startsWith("delete") || methodName.startsWith("remove")) {
            return NodeType.LORRORIX_DELETE_PROCESS;
        }
        if (methodName.startsWith("count")) {
            return NodeType.LORRORIX_COUNT_PROCESS;
        }
        // A name matching no prefix, e.g. "process", falls back to the generic SQL node type.
        return NodeType.LORRORIX_SQL_PROCESS;
    }

    /**
     * 将参数集合格式化为 "key1 = key1; key2 = key2;" 格式
     * <p>
     * 用于 MODULE_PROCESS_V2 节点的 moduleParams/returnParams 配置。
     *
     * @param keys 参数名集合
     * @return 格式化字符串，如 "key1 = key1; key2 = key2;"
     */
    private String formatParamAssignments(Set<String> keys) {
        // The items are joined with a single space, so the result has no trailing space after the
        // last semicolon.
        return keys.stream()
                .map(k -> k + " = " + k + ";")
                .collect(Collectors.joining(" "));
    }

    /**
     * 判断 targetKey 是否属于指定 class（不含方法签名比较）
     */
    private boolean isSameClass(String targetKey, String classFqn) {
        // A null class, which is what translate stores for a key without '#', never counts as the
        // same class, so every indexed target is then treated as cross-class.
        if (classFqn == null || targetKey == null) return false;
        int hash = targetKey.indexOf('#');
        if (hash < 0) return false;
        return classFqn.equals(targetKey.substring(0, hash));
    }

    /**
     * 检查语句是否为无需独立节点的透明语句：
     * <ul>
     *   <li>无 scope 的 putProcessValue/getProcessValue 调用</li>
     *   <li>无初始化的变量声明，如 int a;</li>
     *   <li>以流程值存取或类型转换调用初始化的变量声明</li>
     * </ul>
     * 以字面值初始化的声明（如 int x = 3）不透传。
     */
    private boolean isTransparentStatement(Statement stmt) {
        // Only expression statements qualify. An assignment such as x = getProcessValue("k") is
        // not a declaration, so it is not transparent here.
        if (!(stmt instanceof ExpressionStmt)) return false;
        Expression expr = ((ExpressionStmt) stmt).getExpression();
        // 无 scope 的流程值存取调用
        if (expr instanceof MethodCallExpr call) {
            if (call.getScope().isEmpty()) {
                String name = call.getNameAsString();
                if ("putProcessValue".equals(name) || "getProcessValue".equals(name)) {
                    return true;
                }
            }
        }
        if (expr instanceof VariableDeclarationExpr) {
            VariableDeclarationExpr varDecl = (VariableDeclarationExpr) expr;
            // One matching declarator is enough: int a = 3, b; is transparent because b has no
            // initializer.
            for (VariableDeclarator v : varDecl.getVariables()) {
                if (v.getInitializer().isEmpty())  return true;  // 空声明 int a;
                Expression init = v.getInitializer().get();
                if (isProcessValueOrConversion(init)) return true;
            }
        }
        return false;
    }

    /**
     * 检查表达式是否为 getProcessValue/putProcessValue 或常见转换调用
     * （parseInt/parseLong/parseDouble/valueOf/toString）。
     * <p>
     * 三元表达式递归检查两个分支。
     */
    private boolean isProcessValueOrConversion(Expression expr) {
        // Only the method name is compared, so obj.toString() and Integer.valueOf(s) both match
        // whatever their scope.
        if (expr instanceof MethodCallExpr) {
            String name = ((MethodCallExpr) expr).getNameAsString();
            if ("getProcessValue".equals(name) || "putProcessValue".equals(name)) {
                return true;
            }
            if ("parseInt".equals(name) || "parseLong".equals(name) ||
                "parseDouble".equals(name) || "valueOf".equals(name) || "toString".equals(name)) {
                return true;
            }
        }
        if (expr instanceof ConditionalExpr) {
            ConditionalExpr condExpr = (ConditionalExpr) expr;
            // e.g. flag ? Integer.valueOf(a) : b matches because the then-branch does.
            return isProcessValueOrConversion(condExpr.getThenExpr())
                    || isProcessValueOrConversion(condExpr.getElseExpr());
        }
        return false;
    }

    /**
     * 判断方法调用是否为流程值存取（putProcessValue/getProcessValue）
     */
    private boolean isTransparentMethodCall(MethodCallExpr call) {
        // Unlike isTransparentStatement, this ignores whether the call has a scope.
        String name = call.getNameAsString();
        if ("putProcessValue".equals(name) || "getProcessValue".equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为控制流语句
     */
    private boolean isControlFlow(Statement stmt) {
        // Only these seven kinds are walked as control flow; a synchronized or labeled statement
        // falls through to the call check or the buffer.
        return stmt instanceof IfStmt
                || stmt instanceof ForStmt
                || stmt instanceof ForEachStmt
                || stmt instanceof WhileStmt
                || stmt instanceof DoStmt
                || stmt instanceof SwitchStmt
                || stmt instanceof TryStmt;
    }

    /**
     * 检查语句是否包含需由 translateCallStmt 处理的方法调用
     */
    private boolean hasExpandableCall(Statement stmt) {
        // Returns true when any call in the statement is a component get call, an execute on a
        // mapped component variable, a DAO-scoped call or a call that resolves to an indexed
        // method. These are the cases translateCallStmt can turn into nodes or into
        // component-variable mappings.
        return stmt.findAll(MethodCallExpr.class).stream().anyMatch(call -> {
            // 组件服务获取调用
            if (ProcessCallTranslator.isComponentServiceGetCall(call)) {
                return true;
            }
            // 组件execute调用：scope是已知组件变量名（如 smsFactory.execute）
            if ("execute".equals(call.getNameAsString())) {
                if (call.getScope().isPresent()) {
                    Object scope = call.getScope().get();
                    if (scope instanceof NameExpr) {
                        String varName = ((NameExpr) scope).getNameAsString();
                        if (componentVarMap.containsKey(varName)) {
                            return true;
                        }
                    }
                }
            }
            // DAO/Service调用（scope 为 DAO 类名或 DAO 类型字段）
            if (call.getScope().isPresent()) {
                String scopeExpr = call.getScope().get().toString();
                // The DAO test here uses the same two scope forms as step 3.7 in
                // translateCallStmt, so statements it accepts reach that step.
                if (ctx.isDaoClass(scopeExpr)) return true;
                // scope是字段名 → 解析字段类型
                if (currentClassFqn != null) {
                    String fieldType = ctx.getFieldType(currentClassFqn, scopeExpr);
                    if (fieldType != null && ctx.isDaoClass(fieldType)) return true;
                }
            }
            // Any call that resolves to an indexed key counts, even a non-expandable one that
            // translateCallStmt later passes through without a node.
            String key = resolveMethodKey(call);
            if (key == null || !ctx.containsMethod(key)) {
                return false;
            }
            return true;
        });
    }

    // ==================== 辅助方法 ====================

    /**
     * 解析方法调用对应的 methodKey（按 simpleName 匹配索引中所有 class）
     * <p>
     * 支持 scope = 变量名（如 search2Service.selectAcdByPage）和 scope = 类名（如 UserService.getUser）两种形式
     */
    private String resolveMethodKey(MethodCallExpr call) {
        String methodName = call.getNameAsString();

        // method()：当前类方法调用（scope 缺失）
        if (call.getScope().isEmpty()) {
            return resolveScopelessMethodKey(methodName);
        }

        String scopeExpr = call.getScope().get().toString();

        // scope 如果是字段，用字段声明类型
        String resolvedType = null;
        // A scope that is a field of the current class is replaced by the field's declared type; a
        // local variable or class name is matched by its own text.
        if (currentClassFqn != null) {
            resolvedType = ctx.getFieldType(currentClassFqn, scopeExpr);
        }

        // 通过 simpleName 匹配：支持 scope 是变量名或类名
        String primaryMatch = resolvedType != null ? resolvedType : scopeExpr;
        // For "com.x.UserService" the simple name is "UserService"; for a plain variable such as
        // "userService" the text stays as is.
        String primarySimple = primaryMatch.contains(".")
                ? primaryMatch.substring(primaryMatch.lastIndexOf('.') + 1) : primaryMatch;

        // The first key in the order getRegisteredMethodKeys yields wins, so overloads that share
        // a name are not told apart by argument types.
        for (String key : ctx.getRegisteredMethodKeys()) {
            int hash = key.indexOf('#');
            if (hash < 0) continue;
            String fullClass = key.substring(0, hash);
            String sig = key.substring(hash + 1);
            if (!sig.startsWith(methodName + "(")) continue;

            String simpleClass = fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf('.') + 1) : fullClass;

            // 类名匹配（simpleName 或 FQN，大小写不敏感）
            if (simpleClass.equalsIgnoreCase(primarySimple) || fullClass.equalsIgnoreCase(primaryMatch)) {
                // Ignoring case lets a variable named userService match class UserService when no
                // field type is known.
                return key;
            }

            // ClassImpl 兜底：字段类型是接口 ClassName → 匹配 ClassNameImpl
            if (simpleClass.equalsIgnoreCase(primarySimple + "Impl")) {
                // A field typed as interface UserService also matches a class named
                // UserServiceImpl, again ignoring case.
                return key;
            }
        }

        return null;
    }

    /**
     * 解析scope为空的当前类方法调用
     * <p>
     * 遍历类继承链（最多 10 层），尝试匹配方法名。
     */
    private String resolveScopelessMethodKey(String methodName) {
        if (currentClassFqn == null) return null;

        String prefix = methodName + "(";

        String classFqn = currentClassFqn;
        // Starts at the current class and steps to its parent each round, checking at most 10
        // classes and stopping early when getParentClass returns null.
        for (int depth = 0; depth < 10 && classFqn != null; depth++, classFqn = ctx.getParentClass(classFqn)) {
            for (String key : ctx.getRegisteredMethodKeys()) {
                int hash = key.indexOf('#');
                if (hash < 0) continue;
                String fullClass = key.substring(0, hash);
                String sig = key.substring(hash + 1);
                if (fullClass.equals(classFqn) && sig.startsWith(prefix)) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Returns null for any other statement type; translateLoop then skips the body and only adds
     * LOOP_END.
     */
    private Statement getLoopBody(Statement stmt) {
        if (stmt instanceof ForStmt) return ((ForStmt) stmt).getBody();
        if (stmt instanceof ForEachStmt) return ((ForEachStmt) stmt).getBody();
        if (stmt instanceof WhileStmt) return ((WhileStmt) stmt).getBody();
        if (stmt instanceof DoStmt) return ((DoStmt) stmt).getBody();
        return null;
    }

    private FlowNode newNode(NodeType type, String label) {
        FlowNode n = new FlowNode();
        n.setId(newId());
        n.setNodeType(type);
        n.setLabel(label);
        return n;
    }

    /**
     * incrementAndGet runs before the first use, so the first id is "n1".
     */
    private String newId() {
        return "n" + idSeq.incrementAndGet();
    }

    private void setLines(FlowNode node, Node astNode) {
        node.setStartLine(astNode.getBegin().map(p -> p.line).orElse(0));
        node.setEndLine(astNode.getEnd().map(p -> p.line).orElse(0));
    }

    private String snippet(Node node) {
        String s = node.toString();
        // At most 203 characters: the first 200 followed by "...".
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    private String buildGraphName(String methodKey) {
        int hash = methodKey.indexOf('#');
        if (hash < 0) return methodKey;
        String fullClass = methodKey.substring(0, hash);
        String sig = methodKey.substring(hash + 1);
        String simpleClass = fullClass.contains(".") ? fullClass.substring(fullClass.lastIndexOf('.') + 1) : fullClass;
        // "com.a.UserController#list(String)" becomes "UserController.list(String)"; a key without
        // '#' is returned whole.
        return simpleClass + "." + sig;
    }

    private String extractLoopExpr(Statement stmt) {
        if (stmt instanceof ForStmt) {
            ForStmt fs = (ForStmt) stmt;
            String init = fs.getInitialization().stream().map(Object::toString).reduce((a, b) -> a + ", " + b).orElse("");
            String cond = fs.getCompare().map(Object::toString).orElse("");
            String update = fs.getUpdate().stream().map(Object::toString).reduce((a, b) -> a + ", " + b).orElse("");
            // for (int i = 0; i < n; i++) gives "int i = 0; i < n; i++", and for (;;) gives "; ;
            // ".
            return init + "; " + cond + "; " + update;
        }
        if (stmt instanceof ForEachStmt) {
            ForEachStmt fe = (ForEachStmt) stmt;
            return fe.getVariable().toString() + " : " + fe.getIterable().toString();
        }
        if (stmt instanceof WhileStmt) {
            return ((WhileStmt) stmt).getCondition().toString();
        }
        if (stmt instanceof DoStmt) {
            return ((DoStmt) stmt).getCondition().toString();
        }
        return null;
    }

    private String buildCatchInfo(List<CatchClause> catchClauses) {
        // Returns null for no catch clauses, which leaves a try-finally node without catch info.
        if (catchClauses == null || catchClauses.isEmpty()) return null;
        JSONArray arr = new JSONArray();
        for (CatchClause cc : catchClauses) {
            JSONObject obj = new JSONObject();
            obj.put("exceptionType", cc.getParameter().getTypeAsString());
            obj.put("varName", cc.getParameter().getNameAsString());
            arr.add(obj);
        }
        return arr.toJSONString();
    }

    /**
     * 从语句中提取赋值变量名（如 String orgType = xxx; → "orgType"）
     */
    private String extractAssignVarName(Statement stmt) {
        // Takes the first declarator's name, or for an assignment the whole target text, e.g.
        // "this.x" stays as written.
        if (stmt instanceof ExpressionStmt) {
            Expression expr = ((ExpressionStmt) stmt).getExpression();
            if (expr instanceof VariableDeclarationExpr) {
                VariableDeclarationExpr varDeclExpr = (VariableDeclarationExpr) expr;
                List<VariableDeclarator> vars = varDeclExpr.getVariables();
                if (!vars.isEmpty()) {
                    return vars.get(0).getNameAsString();
                }
            }
            if (expr instanceof AssignExpr) {
                return ((AssignExpr) expr).getTarget().toString();
            }
        }
        return null;
    }

    /**
     * 提取组件获取调用的变量声明名
     * 从声明语句（如 SmsFactory smsFactory = componentService.get("comp.key")）提取 smsFactory
     */
    private String extractComponentDeclVarName(Statement stmt) {
        // Only declarations count; for SmsFactory a = …, b = … the name a is taken.
        if (stmt instanceof ExpressionStmt) {
            Expression expr = ((ExpressionStmt) stmt).getExpression();
            if (expr instanceof VariableDeclarationExpr varDecl) {
                if (!varDecl.getVariables().isEmpty()) {
                    return varDecl.getVariables().get(0).getNameAsString();
                }
            }
        }
        return null;
    }

    /**
     * 判断当前翻译上下文是否属于半范式链路
     * <p>
     * 检查 callStack 末尾的方法是否标记为 PARADIGM_PARTIAL。
     */
    private boolean isInParadigmPartialContext() {
        // ArrayDeque.add appends at the tail, so getLast is the key most recently pushed, which is
        // the method whose body is being translated.
        if (callStack.isEmpty()) return false;
        String parentMethodKey = callStack.getLast();
        return ctx.getMethodParadigmLevel(parentMethodKey) == ParadigmLevel.PARADIGM_PARTIAL;
    }
}
