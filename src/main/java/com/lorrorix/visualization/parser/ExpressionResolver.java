/*
 * Turns JavaParser expression nodes into plain values for serialization. resolve dispatches on
 * node type and recurses into constructor arguments, list-factory arguments and concatenation
 * operands. Constructor calls look up positional field names in a static registry, which the
 * static block seeds and tryReflectFields extends on a miss. Names resolve against a per-thread
 * variable map, so callers must call setLocalVarContext before resolving and clearLocalVarContext
 * afterwards. Any node no branch handles comes back as its source text rather than failing.
 */
package com.lorrorix.visualization.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AST 表达式求值器：将 Java 表达式还原为对应的值。
 *
 * <p>构造函数调用 → 固定字段列表（位置 → 属性名映射）。
 * <p>静态工厂方法 → 数组/List 或透传。
 * <p>变量引用 → 从局部变量上下文解析或保留 {name} 占位符。
 */
public final class ExpressionResolver {

    private static final Logger log = LoggerFactory.getLogger(ExpressionResolver.class);

    private ExpressionResolver() {}

    /**
     * Maps a simple class name to its constructor's property names in argument order. It is a
     * concurrent map because reflective lookups insert into it at run time, not only in the static
     * block.
     */
    private static final Map<String, List<String>> CONSTRUCTOR_FIELDS = new ConcurrentHashMap<>();
    /**
     * Holds one map per thread, from a local variable name to its resolved JSONObject. While it is
     * unset, every NameExpr falls back to the "{name}" placeholder.
     */
    private static final ThreadLocal<Map<String, JSONObject>> LOCAL_VAR_CONTEXT = new ThreadLocal<>();

    /** 设置当前方法的局部变量上下文，供 NameExpr 解析使用 */
    public static void setLocalVarContext(Map<String, JSONObject> map) {
        // Only the map reference is stored, so entries added to the map later are still visible to
        // resolve on this thread.
        LOCAL_VAR_CONTEXT.set(map);
    }

    /** 清除局部变量上下文 */
    public static void clearLocalVarContext() {
        // Pair this with each set call; otherwise the map stays on the thread and a later resolve
        // there would see stale variables.
        LOCAL_VAR_CONTEXT.remove();
    }

    private static void registerFields(String className, String... fields) {
        // List.of makes the stored list immutable, and registering the same name twice replaces
        // the earlier list.
        CONSTRUCTOR_FIELDS.put(className, List.of(fields));
    }

    /**
     * Uses the same lookup order as resolveObjectCreation: the registry first, then reflection.
     * Returns null when neither knows the name.
     */
    public static List<String> getConstructorFields(String simpleClassName) {
        List<String> fields = CONSTRUCTOR_FIELDS.get(simpleClassName);
        if (fields == null) {
            fields = tryReflectFields(simpleClassName);
        }
        return fields;
    }

    static {
        // DbConfig
        registerFields("DbConfig", "optName", "db", "schema");

        // TableConfig
        registerFields("TableConfig", "table", "columns", "conditions");

        // PageConfig
        registerFields("PageConfig", "controlled", "pageNum", "pageSize", "totalControlled", "totalCountReturnKey", "totalPageReturnKey");

        // SelectConfig（查询列表）
        registerFields("SelectConfig", "sort", "cascade", "join", "returnKey");

        // FieldConfig
        registerFields("FieldConfig", "upperOrLowerCase", "camelCase", "isFilterNullArray", "camelCaseWhenUnderline");

        // 嵌套对象
        registerFields("ConditionItem", "params", "condition", "filterType");
        // Each list must follow the constructor's parameter order, because argument i is stored
        // under the i-th name; a mismatch silently files values under the wrong keys.
        registerFields("CascadeItem", "cascadeKey", "table", "beCascadeedKey", "columns", "cascadeVal", "conditions");
        registerFields("JoinItem", "joinKey", "table", "beJoinedKey", "columns", "joinType", "joinReturnDataType", "returnObjName");

        // 组件配置
        registerFields("SelectConfigQueryOne", "sort", "cascade", "join", "returnDataShow", "returnKey");
        registerFields("QueryConfig", "conditions", "in", "filterEmptyInValue");
        registerFields("InsertConfig", "insertType", "isBatch", "paramsKey", "paramsIsNull", "insertBatchNumber", "pkName", "returnPkNum");
        registerFields("InsertParamsConfig", "insertParams", "insertParamsArray", "syntaxTypeInsertParams");
        registerFields("UpdateConfig", "isBatch", "paramsKey", "paramsIsNull", "updateBatchNumber", "returnPkNum");
        registerFields("UpdateParamsConfig", "updateParams", "updateParamsArray", "syntaxTypeUpdateParams");

        // 校验
        registerFields("CheckItem", "checkTypeControlled", "resultMsg", "checkConditionArray", "expression");
        registerFields("CheckConditionItem", "field", "op", "fieldValue", "global");

        // ComponentConf 外层
        registerFields("QueryComponentConf", "dbConfig", "tableConfig", "pageConfig", "selectConfig", "fieldConfig");
        // Outer configs nest: new QueryComponentConf(new DbConfig(...), ...) resolves its first
        // argument recursively, giving {dbConfig:{optName,db,schema},...}.
        registerFields("QueryOneComponentConf", "dbConfig", "tableConfig", "selectConfigQueryOne", "fieldConfig");
        registerFields("UpdateComponentConf", "dbConfig", "table", "updateConfig", "queryConfig", "updateParamsConfig");
        registerFields("InsertComponentConf", "dbConfig", "table", "insertConfig", "insertParamsConfig");
        registerFields("DeleteComponentConf", "dbConfig", "table", "queryConfig");
        registerFields("CountComponentConf", "dbConfig", "table", "queryConfig");
        registerFields("SqlComponentConf", "dbConfig", "sqlConfig", "resultConfig");
        registerFields("AnalysisComponentConf", "dbConfig", "dbType", "sql", "analysisConfig");
        registerFields("TransactionComponentConf", "optName", "db", "transactionIsolationLevel");
        registerFields("ParamCheckComponentConf", "paramsKey", "check", "resultStatus", "interruptLevel");
        registerFields("ThrowsExceptionComponentConf", "expressionControlled", "checkConditionArray", "resultCode", "resultMsg", "resultStatus", "resultSubCode", "interruptLevel");
        registerFields("TryCatchComponentConf", "catchConfig", "exceptionShowCtl", "exceptionShow");
        registerFields("JsProcessComponentConf", "jsCode", "handleType", "paramsKey", "foreachKey", "valueTo", "excludeKeys");
    }

    /**
     * Wrapper types, by simple and by qualified name, whose one-argument valueOf call is unwrapped
     * to its argument.
     */
    private static final Set<String> BOX_TYPES = Set.of("Boolean", "Integer", "Long", "Double", "Short", "Byte", "Float",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Short", "java.lang.Byte", "java.lang.Float");

    /**
     * 求值入口：返回 Java 对象（String/Number/Boolean/null/JSONObject/JSONArray）。
     */
    public static Object resolve(Expression expr) {
        // A missing expression, such as an absent optional argument, yields null instead of
        // throwing.
        if (expr == null) return null;

        if (expr instanceof StringLiteralExpr) {
            return ((StringLiteralExpr) expr).getValue();
        }
        if (expr instanceof BooleanLiteralExpr) {
            return ((BooleanLiteralExpr) expr).getValue();
        }
        if (expr instanceof IntegerLiteralExpr) {
            return ((IntegerLiteralExpr) expr).asNumber();
        }
        if (expr instanceof LongLiteralExpr) {
            return ((LongLiteralExpr) expr).asNumber();
        }
        if (expr instanceof DoubleLiteralExpr) {
            return ((DoubleLiteralExpr) expr).asDouble();
        }
        if (expr instanceof CharLiteralExpr) {
            // Returned as a String, which keeps the result within the
            // String/Number/Boolean/null/JSON set.
            return String.valueOf(((CharLiteralExpr) expr).getValue());
        }
        if (expr instanceof NullLiteralExpr) {
            return null;
        }
        // 字符串拼接 "a" + "b" → 合并计算
        if (expr instanceof BinaryExpr binExpr && binExpr.getOperator() == BinaryExpr.Operator.PLUS) {
            // Both sides resolve before the check, so "a" + "b" + "c" folds from the left into
            // "abc".
            Object left = resolve(binExpr.getLeft());
            Object right = resolve(binExpr.getRight());
            // Concatenates only when one side is a String. For example "id=" + 5 gives "id=5" and
            // "a" + x gives "a{x}". 1 + 2 fails the test and falls through to the source-text
            // result "1 + 2".
            if (left instanceof String || right instanceof String) {
                return "" + left + right;
            }
        }
        if (expr instanceof ObjectCreationExpr oce) {
            return resolveObjectCreation(oce);
        }
        if (expr instanceof MethodCallExpr mce) {
            return resolveMethodCall(mce);
        }
        // Boolean.TRUE / Boolean.FALSE → boolean 值
        if (expr instanceof FieldAccessExpr fae) {
            Object boxed = resolveBoxedConstant(fae);
            // Other field accesses, such as enum constants, reach the final fallback and keep
            // their text, for example "Type.X".
            if (boxed != null) return boxed;
        }
        // 变量引用 → 局部变量上下文
        if (expr instanceof NameExpr nameExpr) {
            String name = nameExpr.getNameAsString();
            Map<String, JSONObject> ctx = LOCAL_VAR_CONTEXT.get();
            if (ctx != null) {
                JSONObject resolved = ctx.get(name);
                // A hit returns the context's own JSONObject, not a copy.
                if (resolved != null) return resolved;
            }
            // An unknown variable becomes a placeholder: pageSize gives "{pageSize}".
            return "{" + name + "}";
        }

        // 未识别的表达式节点类型，返回源码文本
        return expr.toString();
    }

    /**
     * 解析 Boolean.TRUE / Boolean.FALSE / java.lang.Boolean.TRUE 等包装类常量字段访问。
     *
     * @return Boolean.TRUE/FALSE 对应的 boolean 值，或 null（不是这类常量）
     */
    private static Boolean resolveBoxedConstant(FieldAccessExpr fae) {
        // The scope is compared as text, so a statically imported TRUE is a NameExpr and becomes
        // "{TRUE}" instead.
        String scope = fae.getScope().toString();
        String name = fae.getNameAsString();
        if ("Boolean".equals(scope) || "java.lang.Boolean".equals(scope)) {
            if ("TRUE".equals(name)) return Boolean.TRUE;
            if ("FALSE".equals(name)) return Boolean.FALSE;
        }
        // Returning null lets resolve keep falling through to its later branches.
        return null;
    }

    static Object resolveObjectCreation(ObjectCreationExpr oce) {
        String typeName = oce.getTypeAsString();
        List<String> fieldNames = CONSTRUCTOR_FIELDS.get(typeName);
        if (fieldNames == null) {
            fieldNames = tryReflectFields(typeName);
        }
        if (fieldNames == null) {
            log.debug("Unknown constructor type for field mapping: {}", typeName);
            // An unmappable type keeps the constructor's source text, for example "new Foo(1)".
            return oce.toString();
        }

        NodeList<Expression> args = oce.getArguments();
        // The true flag makes fastjson keep insertion order, so keys come out in
        // constructor-argument order.
        JSONObject json = new JSONObject(true);
        // Stops at the shorter list: extra arguments are dropped and missing trailing fields are
        // absent. For example new DbConfig("q", "main") gives {optName:"q", db:"main"} with no
        // schema key.
        for (int i = 0; i < args.size() && i < fieldNames.size(); i++) {
            json.put(fieldNames.get(i), resolve(args.get(i)));
        }
        return json;
    }

    private static Object resolveMethodCall(MethodCallExpr mce) {
        String methodName = mce.getNameAsString();

        // Arrays.asList(...), List.of(...), Set.of(...), Collections.singletonList(...)；Map.of 等其他 of 工厂不是列表
        String factoryScope = mce.getScope().map(Object::toString).orElse("");
        // of counts only when its scope text ends in List or Set, while asList and singletonList
        // match under any scope or none. Arrays.asList("a", 1) gives ["a",1] in argument order.
        if (("of".equals(methodName) && (factoryScope.endsWith("List") || factoryScope.endsWith("Set")))
                || "asList".equals(methodName) || "singletonList".equals(methodName)) {
            JSONArray arr = new JSONArray();
            for (Expression arg : mce.getArguments()) {
                arr.add(resolve(arg));
            }
            return arr;
        }
        // Collections.emptyList()
        if ("emptyList".equals(methodName)) {
            // Matched by name alone, under any scope or none.
            return new JSONArray();
        }

        // Boolean.valueOf(a) / Integer.valueOf(a) → 透传唯一参数
        if ("valueOf".equals(methodName) && mce.getScope().isPresent() && mce.getArguments().size() == 1) {
            String scope = mce.getScope().get().toString();
            // The argument passes through unparsed: Integer.valueOf(5) gives 5, but
            // Boolean.valueOf("true") gives the string "true".
            if (BOX_TYPES.contains(scope)) {
                return resolve(mce.getArgument(0));
            }
        }

        // 其他方法调用：返回原始表达式文本
        return mce.toString();
    }

    /**
     * Tries three packages in a fixed order and takes the first loadable class that has at least
     * one instance field. Positions map to fields in the order getDeclaredFields returns them, and
     * that order must line up with the constructor's parameters.
     */
    private static List<String> tryReflectFields(String simpleName) {
        String[] packages = {
            "com.lorrorix.common.domain.db.",
            "com.lorrorix.common.domain.flow.",
            "com.lorrorix.common.domain.",
        };

        for (String pkg : packages) {
            try {
                // A class found in an earlier package wins, and a class with only static fields
                // falls through to the next package.
                Class<?> clazz = Class.forName(pkg + simpleName);
                List<String> fields = new ArrayList<>();
                for (Field f : clazz.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        fields.add(f.getName());
                    }
                }
                if (!fields.isEmpty()) {
                    // Only hits are cached, so a name that is never found repeats the class
                    // lookups on every call.
                    CONSTRUCTOR_FIELDS.put(simpleName, fields);
                    return fields;
                }
            } catch (ClassNotFoundException ignored) {
                // try next package
            }
        }
        // Null tells both callers the type is unknown.
        return null;
    }
}
