/*
 * Runs a user-supplied Java snippet as one process step. It reads javaCode, imports, inputKeys and
 * outputKeys from the step configuration, then rejects code that is too long or that, like any
 * import, matches a substring pattern or lexes to a listed identifier. It compiles the snippet
 * with a Janino ScriptEvaluator whose parameters are the context values named by inputKeys, runs
 * it on its own thread under a time limit, and writes the result to the response under the output
 * keys. Each rejection or failure is raised as a BizException with BIZ_ERROR.
 */
package com.lorrorix.visualization.process;

import com.alibaba.fastjson.JSONArray;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.visualization.config.VisualizationV3Properties;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.ScriptEvaluator;
import org.codehaus.janino.Token;
import org.codehaus.janino.TokenType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Java 代码片段解释执行引擎
 *
 * <p>使用 Janino ScriptEvaluator 在运行时编译并执行 Java 代码片段。
 *
 * <p>安全机制：
 * <ul>
 *   <li>黑名单扫描：按词法单元检测并拦截 File/Network/Runtime/反射等危险操作</li>
 *   <li>代码长度限制：防止过大代码块</li>
 *   <li>执行超时：超时后强制结束执行线程，防止无限循环占住线程</li>
 * </ul>
 */
@Service("javaCodeInterpreter")
public class JavaCodeInterpreterProcess implements IProcess {

    private static final Logger log = LoggerFactory.getLogger(JavaCodeInterpreterProcess.class);

    private static final String PROCESS_NAME = "javaCodeInterpreter";

    /** 危险模式黑名单（代码或 import 中包含关键字时拒绝执行） */
    private static final List<String> FORBIDDEN_PATTERNS = Arrays.asList(
            "java.io.File",
            "java.net.",
            "Runtime.",
            "Runtime.getRuntime",
            "ProcessBuilder",
            "System.exit"
    );

    /**
     * 禁止出现的标识符（按 Janino 词法单元比较，拆开的字符串、通配导入、Unicode 转义都绕不过）：
     * 文件/网络/反射/Bean 内省所在的包，进程、退出，类加载与反射入口
     */
    private static final Set<String> FORBIDDEN_IDENTIFIERS = new HashSet<>(Arrays.asList(
            "io", "nio", "net", "reflect", "invoke", "beans",
            "Runtime", "ProcessBuilder", "ProcessHandle", "exit",
            "Class", "ClassLoader", "getClass", "forName", "loadClass", "getClassLoader", "getContextClassLoader",
            "getSystemClassLoader", "getDeclaringClass", "getMethod", "getMethods", "getDeclaredMethod",
            "getDeclaredMethods", "getConstructor", "getDeclaredConstructor", "getField", "getDeclaredField",
            "newInstance", "setAccessible", "getResource", "getResourceAsStream"
    ));

    /**
     * Read on each call for javaInterpreter maxCodeLength and timeoutMs, so neither limit is
     * cached in this bean.
     */
    @Resource
    private VisualizationV3Properties visualizationV3Properties;

    @Override
    public String getName() {
        return PROCESS_NAME;
    }

    @Override
    public void process(ProcessContent processContent) throws BizException {
        // 1. 获取配置参数
        String javaCode = (String) processContent.getStepConf("javaCode");
        // Whitespace-only code counts as missing.
        if (javaCode == null || javaCode.trim().isEmpty()) {
            throw new BizException(ResultCode.BIZ_ERROR, PROCESS_NAME + ": javaCode is empty");
        }

        // 2. 代码长度检查
        int maxCodeLength = visualizationV3Properties.getJavaInterpreter().getMaxCodeLength();
        // The limit counts bytes in the platform default charset, not characters: under UTF-8 a
        // snippet of 100 Chinese characters measures 300 bytes.
        if (javaCode.getBytes().length > maxCodeLength) {
            throw new BizException(ResultCode.BIZ_ERROR,
                    PROCESS_NAME + ": code length exceeds maximum allowed " + maxCodeLength + " bytes");
        }

        // 3. 安全扫描：黑名单检测
        validateCodeSecurity(javaCode);

        // 4. 解析 imports（支持逗号分隔或 JSON 数组格式）
        String importsRaw = (String) processContent.getStepConf("imports");
        String[] imports = parseImports(importsRaw);

        // 5. 安全验证 imports
        if (imports != null) {
            // Each import passes the substring patterns and then the same token scan as the code:
            // "java.io.*" contains no pattern but lexes to the identifier io, which
            // validateCodeSecurity rejects.
            for (String imp : imports) {
                for (String forbidden : FORBIDDEN_PATTERNS) {
                    if (imp.contains(forbidden)) {
                        throw new BizException(ResultCode.BIZ_ERROR,
                                PROCESS_NAME + ": forbidden import detected: " + imp);
                    }
                }
                validateCodeSecurity(imp);
            }
        }

        // 6. 解析 inputKeys -> 参数列表
        List<String> inputKeys = parseKeys(processContent.getStepConf("inputKeys"));
        // An absent key list becomes empty, so no inputKeys means zero script parameters and no
        // outputKeys means nothing is written to the response.
        List<String> outputKeys = parseKeys(processContent.getStepConf("outputKeys"));

        // 7. 构建 Janino ScriptEvaluator 参数
        String[] paramNames = new String[inputKeys.size()];
        Class<?>[] paramTypes = new Class<?>[inputKeys.size()];
        Object[] paramValues = new Object[inputKeys.size()];

        // The three arrays stay index-aligned because evaluate later receives paramValues in this
        // same order.
        for (int i = 0; i < inputKeys.size(); i++) {
            String key = inputKeys.get(i);
            paramNames[i] = key;
            Object value = processContent.getValue(key);
            if (value != null) {
                // The declared type is the value's runtime class, so a stored 5 reaches the script
                // as an Integer parameter; a missing value becomes an Object parameter holding
                // null.
                paramTypes[i] = value.getClass();
                paramValues[i] = value;
            } else {
                paramTypes[i] = Object.class;
                paramValues[i] = null;
            }
        }

        // 8. 创建 Janino ScriptEvaluator 并编译
        ScriptEvaluator evaluator = new ScriptEvaluator();
        // An Object return type lets the script return any reference, including an Object[] for
        // multi-key output below.
        evaluator.setReturnType(Object.class);
        evaluator.setParameters(paramNames, paramTypes);
        if (imports != null && imports.length > 0) {
            evaluator.setDefaultImports(imports);
        }

        try {
            // cook compiles the snippet; any failure is rethrown as BizException carrying the
            // compiler message.
            evaluator.cook(javaCode);
        } catch (Exception e) {
            throw new BizException(ResultCode.BIZ_ERROR,
                    PROCESS_NAME + ": code compilation failed: " + e.getMessage(), e);
        }

        // 9. 执行（带超时保护）
        long timeoutMs = visualizationV3Properties.getJavaInterpreter().getTimeoutMs();
        Object result = executeWithTimeout(evaluator, paramValues, timeoutMs);

        // 10. 将结果写入 outputKeys
        if (outputKeys.size() == 1) {
            // With exactly one output key the whole result is stored, even when it is null or an
            // array.
            processContent.putResponse(outputKeys.get(0), result);
        } else if (!outputKeys.isEmpty() && result instanceof Object[] results) {
            // Several keys and an Object[] result pair up by index to the shorter length: keys
            // [a,b,c] with {1,2} write a=1 and b=2, leaving c unwritten.
            for (int i = 0; i < Math.min(outputKeys.size(), results.length); i++) {
                processContent.putResponse(outputKeys.get(i), results[i]);
            }
        } else if (!outputKeys.isEmpty() && result != null) {
            // Several keys and a non-array result: only the first key receives it, and a null
            // result writes nothing.
            processContent.putResponse(outputKeys.get(0), result);
        }
    }

    // ---- 内部工具 ----

    /**
     * 黑名单安全扫描
     *
     * @param code 待编译的 Java 代码
     * @throws BizException 检测到危险模式时抛出
     */
    private void validateCodeSecurity(String code) throws BizException {
        // Patterns are matched against the raw text, so a sequence such as "System.exit" is caught
        // anywhere, including inside string literals.
        for (String pattern : FORBIDDEN_PATTERNS) {
            if (code.contains(pattern)) {
                throw new BizException(ResultCode.BIZ_ERROR,
                        PROCESS_NAME + ": forbidden operation detected in code: " + pattern);
            }
        }
        try {
            Scanner scanner = new Scanner(null, new StringReader(code));
            for (Token token = scanner.produce(); token.type != TokenType.END_OF_INPUT; token = scanner.produce()) {
                // Only IDENTIFIER tokens are compared, so a listed word inside a string literal
                // passes this stage, while the same word used as a name, even a local variable
                // called io, is rejected.
                if (token.type == TokenType.IDENTIFIER && FORBIDDEN_IDENTIFIERS.contains(token.value)) {
                    throw new BizException(ResultCode.BIZ_ERROR,
                            PROCESS_NAME + ": forbidden operation detected in code: " + token.value);
                }
            }
        } catch (CompileException | IOException e) {
            // Lexing errors, such as an unterminated string literal, surface with the same
            // compilation-failed message as errors from cook.
            throw new BizException(ResultCode.BIZ_ERROR,
                    PROCESS_NAME + ": code compilation failed: " + e.getMessage(), e);
        }
    }

    /**
     * 解析 imports 配置（支持逗号分隔字符串或 JSON 数组）
     */
    private String[] parseImports(String importsRaw) {
        // Returning null tells process to skip both import validation and setDefaultImports.
        if (importsRaw == null || importsRaw.trim().isEmpty()) {
            return null;
        }
        importsRaw = importsRaw.trim();
        // JSON 数组格式: ["java.util.Map","java.util.List"]
        if (importsRaw.startsWith("[")) {
            JSONArray arr = JSONArray.parseArray(importsRaw);
            String[] result = new String[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                result[i] = arr.getString(i).trim();
            }
            return result;
        }
        // 逗号分隔格式: java.util.Map,java.util.List
        String[] parts = importsRaw.split(",");
        String[] result = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // " java.util.Map , java.util.List " yields ["java.util.Map", "java.util.List"];
            // unlike parseKeys, empty segments are kept as empty strings.
            result[i] = parts[i].trim();
        }
        return result;
    }

    /**
     * 解析 keys 配置（支持逗号分隔字符串、JSON 数组或 List）
     */
    @SuppressWarnings("unchecked")
    private List<String> parseKeys(Object keysObj) {
        // A fresh empty list lets process size the parameter arrays without a null check.
        if (keysObj == null) {
            return new ArrayList<>();
        }
        // An existing List is returned as the same object, with elements neither trimmed nor
        // checked to be strings.
        if (keysObj instanceof List) {
            return (List<String>) keysObj;
        }
        if (keysObj instanceof JSONArray arr) {
            List<String> result = new ArrayList<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                result.add(arr.getString(i).trim());
            }
            return result;
        }
        String str = keysObj.toString().trim();
        if (str.isEmpty()) {
            return new ArrayList<>();
        }
        // JSON 数组格式: ["key1","key2"]
        if (str.startsWith("[")) {
            JSONArray arr = JSONArray.parseArray(str);
            List<String> result = new ArrayList<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                result.add(arr.getString(i).trim());
            }
            return result;
        }
        // 逗号分隔格式: key1,key2
        String[] parts = str.split(",");
        List<String> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            String trimmed = part.trim();
            // Blank segments are dropped: "a, ,b" yields [a, b].
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * 带超时保护的代码执行
     */
    @SuppressWarnings("removal")
    private Object executeWithTimeout(ScriptEvaluator evaluator, Object[] paramValues, long timeoutMs)
            throws BizException {
        // A one-element array lets the thread factory lambda record the thread it creates, since a
        // captured local must be effectively final.
        Thread[] worker = new Thread[1];
        // A fresh single-thread executor per call gives each script its own thread, so stopping it
        // affects no other call.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> worker[0] = new Thread(r, PROCESS_NAME));
        try {
            Callable<Object> task = () -> evaluator.evaluate(paramValues);
            Future<Object> future = executor.submit(task);
            try {
                // Blocks up to timeoutMs: with 500, a script still running after 500 ms takes the
                // timeout branch.
                return future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // cancel(true) only interrupts; a loop that never checks interruption keeps
                // running, hence the stop call next.
                future.cancel(true);
                // 脚本不响应中断时强制结束执行线程，否则线程会一直空转
                worker[0].stop();
                throw new BizException(ResultCode.BIZ_ERROR,
                        PROCESS_NAME + ": execution timed out after " + timeoutMs + "ms");
            } catch (Exception e) {
                // future.get wraps script failures in ExecutionException; a BizException thrown
                // inside the script is rethrown as-is, any other cause contributes only its
                // message.
                Throwable cause = e.getCause();
                if (cause instanceof BizException bizEx) {
                    throw bizEx;
                }
                String message = cause != null ? cause.getMessage() : e.getMessage();
                throw new BizException(ResultCode.BIZ_ERROR,
                        PROCESS_NAME + ": execution failed: " + message, e);
            }
        } finally {
            // Runs on success and failure alike, so the executor and its thread are released after
            // every call.
            executor.shutdownNow();
        }
    }
}
