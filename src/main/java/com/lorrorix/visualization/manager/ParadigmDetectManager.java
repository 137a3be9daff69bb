/*
 * Classifies a parsed method body by how many of its top-level statements go through
 * componentService.get(...). A statement counts either by calling get directly or by calling
 * execute on get's result, whether chained or stored in a variable. detect walks the statements in
 * order and remembers variable names assigned from get, so a later execute on one of those names
 * is counted. The ratio of counted statements to executable statements selects NON_PARADIGM,
 * PARADIGM_FULL or PARADIGM_PARTIAL. The public helpers each match one call shape and can be used
 * on their own.
 */
package com.lorrorix.visualization.manager;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.ContinueStmt;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.parser.SourceIndexContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 范式检测管理器。
 * <p>检测 service 方法是否符合低代码范式：校验方法内执行语句是否通过
 * {@code componentService.get(xxx).execute(args)} 模式调用。</p>
 * <p>NON_PARADIGM 判定：方法无执行语句，或没有任何执行语句符合该模式。</p>
 *
 */
@Slf4j
@Component
public class ParadigmDetectManager {

    /**
     * 检测方法是否符合范式。
     * <p>规则：
     * <ul>
     *   <li>NON_PARADIGM：方法无方法体、无执行语句，或没有执行语句包含该模式</li>
     *   <li>PARADIGM_FULL：所有执行语句均包含该模式</li>
     *   <li>PARADIGM_PARTIAL：部分语句包含该模式，部分不包含</li>
     * </ul>
     * 控制流语句（if/for/while/try/switch/return 等）不计入统计。
     * </p>
     *
     * @param method 方法声明
     * @param ctx    源码索引上下文
     * @return 范式级别
     */
    public ParadigmLevel detect(MethodDeclaration method, SourceIndexContext ctx) {
        // A null method or one without a body, such as an abstract or interface method, is
        // non-paradigm.
        if (method == null || method.getBody().isEmpty()) {
            return ParadigmLevel.NON_PARADIGM;
        }

        BlockStmt body = method.getBody().get();
        // Only top-level statements are examined. Statements inside if, loop, try or switch bodies
        // are neither counted nor searched, because those outer statements are skipped as control
        // flow.
        List<Statement> statements = body.getStatements();

        // 统计：总语句数（排除纯控制流），范式语句数
        int totalExecutable = 0;
        int componentCalls = 0;

        // 收集方法体中所有 componentService.get() 返回的变量名
        Set<String> componentVars = new HashSet<>();

        // Order matters: a variable must be declared in an earlier statement for its later execute
        // call to count.
        for (Statement stmt : statements) {
            // 控制流语句不计入统计
            if (isControlFlowStatement(stmt)) {
                continue;
            }

            totalExecutable++;
            // findAll gathers every call nested anywhere in the statement, so
            // foo(componentService.get("k")) also counts as a get statement.
            List<MethodCallExpr> callsInStmt = stmt.findAll(MethodCallExpr.class);

            // 检查是否包含 componentService.get() 调用
            if (containsComponentServiceGet(callsInStmt)) {
                // A statement counts once no matter how many matching calls it contains.
                componentCalls++;
                // 记录变量名（用于后续检测 .execute() 调用）
                String varName = extractComponentVarName(stmt);
                if (varName != null) {
                    componentVars.add(varName);
                }
            } else {
                // 检查是否为 .execute() 调用（变量来源于 componentService.get）
                for (MethodCallExpr call : callsInStmt) {
                    if (isComponentExecuteCall(call, componentVars)) {
                        componentCalls++;
                        // The break keeps a statement with several execute calls at a single
                        // count.
                        break;
                    }
                }
            }
        }

        // For example, a body holding only an if and a return has zero executable statements.
        if (totalExecutable == 0) {
            // 无执行语句视为非范式
            return ParadigmLevel.NON_PARADIGM;
        }

        if (componentCalls == 0) {
            return ParadigmLevel.NON_PARADIGM;
        }

        // For example, a = componentService.get("k"); a.execute(x); log.info(y) gives 2 of 3,
        // which is PARADIGM_PARTIAL. The log.info call has neither a get nor an execute on a known
        // variable.
        if (componentCalls == totalExecutable) {
            return ParadigmLevel.PARADIGM_FULL;
        }

        return ParadigmLevel.PARADIGM_PARTIAL;
    }

    /**
     * 检查方法调用列表中是否包含 componentService.get() 调用。
     */
    public boolean containsComponentServiceGet(List<MethodCallExpr> calls) {
        for (MethodCallExpr call : calls) {
            if (isComponentServiceGetCall(call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断调用是否为 componentService.get(...)。
     */
    public boolean isComponentServiceGetCall(MethodCallExpr call) {
        if (call == null) {
            return false;
        }
        // 方法名必须是 "get"
        if (!"get".equals(call.getNameAsString())) {
            return false;
        }
        // 作用域必须是 componentService
        if (call.getScope().isEmpty()) {
            return false;
        }
        // The scope must be a bare name. this.componentService.get(...) has a field-access scope
        // and does not match, and neither does a differently named variable holding the same
        // service.
        if (call.getScope().get() instanceof NameExpr scope) {
            return "componentService".equals(scope.getNameAsString());
        }
        return false;
    }

    /**
     * 判断调用是否为组件执行调用：xxx.execute(...)，且 xxx 来源于 componentService.get。
     */
    public boolean isComponentExecuteCall(MethodCallExpr call, Set<String> componentVars) {
        if (call == null) {
            return false;
        }
        if (!"execute".equals(call.getNameAsString())) {
            return false;
        }
        if (call.getScope().isEmpty()) {
            return false;
        }
        // 作用域是 componentService.get(...) 的结果（链式调用）
        if (call.getScope().get() instanceof MethodCallExpr scopeCall) {
            return isComponentServiceGetCall(scopeCall);
        }
        // 作用域是变量名
        if (call.getScope().get() instanceof NameExpr scopeName) {
            // The match is by name only, so any variable sharing a recorded name counts,
            // regardless of scope or reassignment.
            return componentVars.contains(scopeName.getNameAsString());
        }
        return false;
    }

    /**
     * 从变量声明语句中提取组件变量名。
     * 例如：{@code Object breathe = componentService.get("key");} → "breathe"
     */
    private String extractComponentVarName(Statement stmt) {
        if (stmt instanceof ExpressionStmt exprStmt
                && exprStmt.getExpression() instanceof VariableDeclarationExpr varDecl
                && !varDecl.getVariables().isEmpty()) {
            // With several declarators, as in Object a = componentService.get("k"), b = ..., only
            // the first name (a) is recorded.
            return varDecl.getVariables().get(0).getNameAsString();
        }
        return null;
    }

    /**
     * 判断是否为控制流语句（不计入统计）。
     */
    private boolean isControlFlowStatement(Statement stmt) {
        // Every other statement kind, including expression statements, nested blocks, synchronized
        // and labeled statements, counts as executable. findAll then searches inside nested
        // blocks.
        return stmt instanceof IfStmt
                || stmt instanceof ForStmt
                || stmt instanceof ForEachStmt
                || stmt instanceof WhileStmt
                || stmt instanceof DoStmt
                || stmt instanceof TryStmt
                || stmt instanceof SwitchStmt
                || stmt instanceof ReturnStmt
                || stmt instanceof ThrowStmt
                || stmt instanceof BreakStmt
                || stmt instanceof ContinueStmt;
    }
}
