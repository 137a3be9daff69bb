/*
 * Decides from a parsed JavaParser method declaration whether the method is "atomic": a body with
 * no if, loop, switch, try or throw constructs that performs one component execute call or one
 * direct jsProcess/logProcess call. detect first rejects bodiless, empty and control-flow bodies,
 * then tries the conf/execute pattern and only on failure the direct-call pattern, stamping the
 * method name and first Javadoc line onto whichever result matches. Each pattern walks the
 * top-level statements once, in source order, keeping local state (conf variable, component
 * variable, collected values) that later statements are checked against, so a setter or
 * execute-on-variable call is recognized only after its declaration. Values are reduced by
 * ExpressionResolver where it can, and componentService.get recognition is delegated to
 * ProcessCallTranslator.
 */
package com.lorrorix.visualization.parser;

import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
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
import com.lorrorix.visualization.process.ComponentServiceImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 原子方法检测器 —— 基于 AST 分析判断方法是否为"原子方法"。
 * <p>
 * 原子方法是指方法体中无控制流、只做一次组件执行或直接流程调用的方法。
 * <p>
 * 识别模式：
 * <pre>
 * XxxConf conf = ...         →  VariableDeclarator(XxxConf)
 * conf.setField1(v1)         →  MethodCall(conf, "set...")
 * conf.setField2(v2)         →  MethodCall(conf, "set...")
 * comp.execute(conf)         →  MethodCall(ComponentService, execute)
 * return result              →  可选
 * </pre>
 */
public class AtomicMethodDetector {

    /**
     * Every member is static, so the private constructor only blocks instantiation.
     */
    private AtomicMethodDetector() {
        // 工具类，禁止实例化
    }

    /**
     * 直接流程调用方法名集合（jsProcess/logProcess）
     */
    private static final Set<String> DIRECT_PROCESS_METHODS = Set.of("jsProcess", "logProcess");

    /**
     * 检测方法体是否为原子方法。
     * <p>
     * 检测逻辑：
     * 1. 不包含 IfStmt / ForStmt / WhileStmt / TryStmt 等控制流
     * 2. 包含以下任一模式：
     *    a. XxxConf 声明 → setXxx() → execute(conf)（componentService.get 模式）
     *    b. 直接调用 jsProcess/logProcess（直接流程调用模式）
     *
     * @param method    方法声明
     * @param methodKey 方法签名键
     * @return 原子方法信息，非原子方法返回 null
     */
    public static AtomicMethodInfo detect(MethodDeclaration method, String methodKey) {
        // Abstract and interface methods have no body and are never atomic.
        if (method.getBody().isEmpty()) {
            return null;
        }

        BlockStmt body = method.getBody().get();
        List<Statement> stmts = body.getStatements();
        // An empty block cannot match either pattern, so it is rejected before any further work.
        if (stmts.isEmpty()) {
            return null;
        }

        // 检查是否包含控制流构造（if/for/foreach/while/do/switch/try/throw）
        if (containsControlFlow(body)) {
            // findAll searches the whole subtree, so an if inside a lambda or anonymous class also
            // disqualifies the method; conditional (?:) expressions are not among the checked
            // types.
            return null;
        }

        // 提取 Javadoc 第一行作为方法描述
        String methodName = method.getNameAsString();
        // Only the first line of the Javadoc description is kept, trimmed; a blank first line
        // gives null rather than falling back to the next line, and block tags such as @param are
        // not part of the description.
        String javadocText = null;
        if (method.getJavadoc().isPresent()) {
            javadocText = method.getJavadoc().get().getDescription().toText()
                .lines().findFirst().map(String::trim)
                .filter(s -> !s.isEmpty()).orElse(null);
        }

        // 尝试检测 componentService.get 模式
        AtomicMethodInfo confResult = detectConfExecutePattern(stmts, methodKey);
        // The conf/execute pattern has priority; the direct-call pattern runs only when this
        // returns null.
        if (confResult != null) {
            confResult.setMethodName(methodName);
            confResult.setMethodJavadoc(javadocText);
            return confResult;
        }

        // 尝试检测直接调用 jsProcess/logProcess 模式
        AtomicMethodInfo directResult = detectDirectProcessCall(stmts, methodKey);
        if (directResult != null) {
            directResult.setMethodName(methodName);
            directResult.setMethodJavadoc(javadocText);
        }
        // Null here means neither pattern matched.
        return directResult;
    }

    /**
     * 检测 componentService.get 模式的原子方法。
     * <p>
     * 识别模式：<br>
     * {@code XxxConf conf = ...} → {@code conf.setXxx()} → {@code execute(conf)}<br>
     * 或 {@code confVar.setXxx()} → {@code .execute(confVar)} → {@code return result}
     *
     * @param stmts     方法体语句列表
     * @param methodKey 方法签名键
     * @return 原子方法信息，不匹配返回 null
     */
    private static AtomicMethodInfo detectConfExecutePattern(List<Statement> stmts, String methodKey) {
        // A non-null confClassName also marks that a conf declaration was already seen, which is
        // what makes a second one fail.
        String confClassName = null;
        String confVarName = null;
        String componentName = null;
        String componentVarName = null;
        Map<String, Object> setterValues = new LinkedHashMap<>();

        for (Statement stmt : stmts) {
            // Only expression statements and return statements are allowed; a nested block,
            // assert, empty statement or local class makes the method non-atomic.
            if (!(stmt instanceof ExpressionStmt exprStmt)) {
                // return 语句仅允许为执行调用
                if (stmt instanceof ReturnStmt returnStmt) {
                    // return componentService.get(...).execute(conf) 模式：执行调用嵌套在 return 中
                    if (returnStmt.getExpression().isPresent()
                        && returnStmt.getExpression().get() instanceof MethodCallExpr retCall) {
                        // Handles return componentService.get(...).execute(conf), taking the
                        // component name from the chain.
                        String chainCompName = extractComponentNameFromExecuteChain(retCall);
                        if (chainCompName != null) {
                            componentName = chainCompName;
                            continue;
                        }
                        // return comp.execute(...) counts only when comp was declared from a get
                        // call earlier; otherwise componentVarName is null and this is false.
                        if (isExecuteOnVar(retCall, componentVarName)) {
                            continue;
                        }
                    }
                    // return 其他情况不允许
                    return null;
                }
                // Any other non-expression statement rejects the method.
                return null;
            }

            Expression expr = exprStmt.getExpression();

            if (expr instanceof VariableDeclarationExpr varDecl) {
                if (varDecl.getVariables().isEmpty()) {
                    return null;
                }
                // Only the first declarator of a multi-variable declaration such as A a = x, b = y
                // is inspected; the rest are ignored.
                VariableDeclarator variable = varDecl.getVariables().get(0);

                // 模式A：Conf 变量声明（类型名以 Conf 结尾）
                String typeName = variable.getTypeAsString();
                String varName = variable.getNameAsString();
                // The type is compared as written in source, so a qualified name like pkg.FooConf
                // also matches; every name ending in StepConf already ends in Conf.
                if (typeName.endsWith("Conf") || typeName.endsWith("StepConf")) {
                    if (confClassName != null) {
                        // Two conf declarations make the method non-atomic.
                        return null; // 已经找过 conf，不允许多个
                    }
                    confClassName = typeName;
                    confVarName = varName;

                    // 提取 new XxxConf(...) 初始化中可解析的值
                    if (variable.getInitializer().isPresent()
                        && variable.getInitializer().get() instanceof ObjectCreationExpr objCreation) {
                        // Constructor values are seeded only when the resolver yields a
                        // JSONObject; a later setter with the same key replaces the value while
                        // keeping its first insertion position, e.g. seeded {timeout=1} then
                        // conf.setTimeout(5) gives {timeout=5}.
                        Object resolved = ExpressionResolver.resolveObjectCreation(objCreation);
                        if (resolved instanceof JSONObject confObj) {
                            confObj.forEach((key, value) -> setterValues.put(key, value));
                        }
                    }
                    // A conf initialized by something other than new (for example a factory call)
                    // is still accepted, just with no seeded values.
                    continue;
                }

                // 模式B：ProductSensitiveService comp = componentService.get(...) 类变量声明
                if (variable.getInitializer().isPresent()) {
                    Expression init = variable.getInitializer().get();
                    // A variable initialized by a componentService.get call becomes the component
                    // variable; a second such declaration replaces both componentName and
                    // componentVarName.
                    String extracted = extractComponentNameFromGetCall(init);
                    if (extracted != null) {
                        componentName = extracted;
                        componentVarName = varName;
                        continue;
                    }
                }
                // Any other local declaration, such as String s = ..., rejects the method in this
                // pattern although the direct-call pattern allows it.
                return null;
            }

            if (expr instanceof MethodCallExpr call) {
                // setXxx() 调用
                if (isSetterCall(call, confVarName)) {
                    extractSetter(call, setterValues);
                    continue;
                }

                // comp.execute(confVar) —— 执行调用（组件名已通过声明获取）
                if (isExecuteOnVar(call, componentVarName)) {
                    continue;
                }

                // componentService.get(...).execute(...) —— 链式调用
                String chainCompName = extractComponentNameFromExecuteChain(call);
                if (chainCompName != null) {
                    componentName = chainCompName;
                    continue;
                }

                // Any other call, including logging or helper calls, rejects the method.
                return null;
            }

            // Plain assignments and other expression kinds are not allowed.
            return null;
        }

        // A conf with setters but no recognized get call is not atomic.
        if (componentName == null) {
            return null;
        }

        AtomicMethodInfo info = new AtomicMethodInfo();
        info.setMethodKey(methodKey);
        info.setComponentName(componentName);
        info.setConfClassName(confClassName);
        info.setSetterValues(setterValues);
        // The process name is computed from the component name by
        // ComponentServiceImpl.toProcessName.
        info.setProcessName(ComponentServiceImpl.toProcessName(componentName));
        return info;
    }

    /**
     * 检测直接调用 jsProcess/logProcess 模式的原子方法。
     * <p>
     * 识别模式：<br>
     * {@code logProcess("level", msg)} / {@code jsProcess(jsCode, input)}<br>
     * 可含本地变量声明及其他无作用域的方法调用，无控制流
     *
     * @param stmts        方法体语句列表
     * @param methodKey    方法签名键
     * @return 原子方法信息，不匹配返回 null
     */
    private static AtomicMethodInfo detectDirectProcessCall(List<Statement> stmts, String methodKey) {
        // A non-null processMethodName marks that the single allowed direct call was already seen.
        String processMethodName = null;
        Map<String, Object> argValues = new LinkedHashMap<>();
        // 跟踪本地变量赋值：变量名 → 表达式字符串（用于参数解析）
        Map<String, String> localVarValues = new LinkedHashMap<>();

        for (Statement stmt : stmts) {
            if (!(stmt instanceof ExpressionStmt exprStmt)) {
                // Returns are skipped whatever they return, so return helper() does not reject the
                // method.
                if (stmt instanceof ReturnStmt) {
                    // return 语句允许，但暂不提取值
                    continue;
                }
                // Any other non-expression statement rejects the method.
                return null;
            }
            Expression expr = exprStmt.getExpression();

            if (expr instanceof VariableDeclarationExpr varDecl) {
                // 记录本地变量赋值
                varDecl.getVariables().forEach(v -> {
                    if (v.getInitializer().isPresent()) {
                        Expression init = v.getInitializer().get();
                        Object resolved = ExpressionResolver.resolve(init);
                        localVarValues.put(v.getNameAsString(),
                            resolved != null ? resolved.toString() : init.toString());
                    }
                });
                continue;
            }

            // Only unscoped calls are considered; a scoped call like obj.run() falls through to
            // rejection.
            if (expr instanceof MethodCallExpr call && call.getScope().isEmpty()) {
                // 检查是否为 jsProcess 或 logProcess 调用
                String name = call.getNameAsString();
                if (DIRECT_PROCESS_METHODS.contains(name)) {
                    if (processMethodName != null) {
                        // A second jsProcess/logProcess call makes the method non-atomic.
                        return null; // 多个直接流程方法，不算原子方法
                    }
                    processMethodName = name;
                    extractDirectProcessArgs(call, name, argValues, localVarValues);
                }
                // Other unscoped calls, such as helper(), are tolerated and ignored.
                continue;
            }

            // 带作用域的方法调用及其他表达式不允许
            return null;
        }

        // Exactly one direct process call is required.
        if (processMethodName == null) {
            return null;
        }

        AtomicMethodInfo info = new AtomicMethodInfo();
        info.setMethodKey(methodKey);
        // Component name and process name are both the called method name, and there is no conf
        // class.
        info.setComponentName(processMethodName);  // 直接存 jsProcess/logProcess
        info.setConfClassName(null);
        info.setSetterValues(argValues);
        info.setProcessName(processMethodName);
        return info;
    }

    /**
     * 提取直接流程调用的参数值
     */
    private static void extractDirectProcessArgs(
        MethodCallExpr call, String processName,
        Map<String, Object> argValues,
        Map<String, String> localVarValues
    ) {
        // jsProcess needs at least one argument, stored as jsCode; logProcess needs at least two,
        // stored as level and logMessage. With fewer arguments nothing is stored, yet the method
        // still counts as atomic.
        if ("jsProcess".equals(processName) && call.getArguments().size() >= 1) {
            argValues.put("jsCode", resolveArgValue(call.getArgument(0), localVarValues));
        } else if ("logProcess".equals(processName) && call.getArguments().size() >= 2) {
            argValues.put("level", resolveArgValue(call.getArgument(0), localVarValues));
            argValues.put("logMessage", resolveArgValue(call.getArgument(1), localVarValues));
        }
    }

    /**
     * 解析参数值：字面量优先，其次本地变量赋值，否则解析结果或表达式字符串
     */
    private static String resolveArgValue(Expression arg, Map<String, String> localVarValues) {
        // A string literal yields its contents without the surrounding quotes.
        if (arg instanceof StringLiteralExpr strLit) {
            return strLit.getValue();
        }
        if (arg instanceof NameExpr nameExpr) {
            // Names not tracked as local variables (fields, parameters or declarations without
            // initializer) fall through to the resolver.
            String resolved = localVarValues.get(nameExpr.getNameAsString());
            if (resolved != null) {
                return resolved;
            }
        }
        // A non-String resolver result is not used; the argument's source text is returned
        // instead.
        Object resolved = ExpressionResolver.resolve(arg);
        if (resolved instanceof String s) {
            return s;
        }
        return arg.toString();
    }

    /**
     * 检查方法体中是否包含控制流构造
     */
    private static boolean containsControlFlow(BlockStmt body) {
        // Each findAll walks every descendant node, not only top-level statements.
        return !body.findAll(IfStmt.class).isEmpty()
            || !body.findAll(ForStmt.class).isEmpty()
            || !body.findAll(ForEachStmt.class).isEmpty()
            || !body.findAll(WhileStmt.class).isEmpty()
            || !body.findAll(DoStmt.class).isEmpty()
            || !body.findAll(SwitchStmt.class).isEmpty()
            || !body.findAll(TryStmt.class).isEmpty()
            || !body.findAll(ThrowStmt.class).isEmpty();
    }

    /**
     * 从 componentService.get(...) 调用中提取组件名。
     *
     * @param expr Expression（可能是 componentService.get 调用本身）
     * @return 组件名，不是 componentService 调用返回 null
     */
    private static String extractComponentNameFromGetCall(Expression expr) {
        // Only a bare method call is recognized; a cast or parenthesized get call returns null.
        if (expr instanceof MethodCallExpr call) {
            if (ProcessCallTranslator.isComponentServiceGetCall(call)) {
                return ProcessCallTranslator.extractComponentName(call);
            }
        }
        return null;
    }

    /**
     * 从 componentService.get(...).execute(...) 链式调用中提取组件名。
     *
     * @param call 方法调用
     * @return 组件名，不匹配返回 null
     */
    private static String extractComponentNameFromExecuteChain(MethodCallExpr call) {
        // 仅处理 execute 调用
        if (!"execute".equals(call.getNameAsString())) {
            // Only execute calls can carry a component name here.
            return null;
        }
        if (call.getScope().isEmpty()) {
            return null;
        }
        Expression scope = call.getScope().get();
        // componentService.get(...).execute(...) 链式调用
        if (scope instanceof MethodCallExpr getCall) {
            // The scope must itself be the get call, so a longer chain like
            // get(...).with(x).execute() returns null.
            if (ProcessCallTranslator.isComponentServiceGetCall(getCall)) {
                return ProcessCallTranslator.extractComponentName(getCall);
            }
            return null;
        }
        return null;
    }

    /**
     * 检查是否为 componentVarName.execute(...) 调用（变量方式调用）。
     *
     * @param call             方法调用
     * @param componentVarName 已知的组件变量名（可为 null）
     * @return 匹配返回 true
     */
    private static boolean isExecuteOnVar(MethodCallExpr call, String componentVarName) {
        // False while no component variable has been declared yet.
        if (componentVarName == null) return false;
        if (!"execute".equals(call.getNameAsString())) return false;
        if (call.getScope().isEmpty()) return false;
        // The receiver must be a bare name; this.comp.execute(...) does not match.
        if (call.getScope().get() instanceof NameExpr scope) {
            return componentVarName.equals(scope.getNameAsString());
        }
        return false;
    }

    /**
     * 检查是否为 confVar.setXxx() 调用
     */
    private static boolean isSetterCall(MethodCallExpr call, String confVarName) {
        if (confVarName == null) return false;
        String name = call.getNameAsString();
        // Requiring a name longer than "set" guarantees that charAt(3) in extractSetter exists.
        if (!name.startsWith("set") || name.length() <= 3) return false;
        if (call.getScope().isEmpty()) return false;
        if (call.getScope().get() instanceof NameExpr scope) {
            return confVarName.equals(scope.getNameAsString());
        }
        return false;
    }

    /**
     * 提取 setXxx() 调用的值
     */
    private static void extractSetter(MethodCallExpr call, Map<String, Object> setterValues) {
        String methodName = call.getNameAsString();
        // The property name drops "set" and lowercases the next character: setTimeoutMs gives
        // timeoutMs, setURL gives uRL.
        String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
        // Setters without arguments record nothing, extra arguments are ignored, and a null
        // resolver result is stored as a null value.
        if (!call.getArguments().isEmpty()) {
            setterValues.put(propName, ExpressionResolver.resolve(call.getArgument(0)));
        }
    }
}
