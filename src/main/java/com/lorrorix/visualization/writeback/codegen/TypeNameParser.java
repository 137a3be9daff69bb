/*
 * Converts a Java type written as source text into a JavaPoet TypeName. parse trims the input and
 * maps null or blank text to void. parseInternal then tries primitive names, an array suffix,
 * wildcards, generic forms, a fixed table of JDK simple names, and finally ClassName.bestGuess, in
 * that order. If bestGuess throws, the result falls back to Object. Generic arguments are split at
 * top-level commas and each is parsed through the same path, so nested forms such as Map<String,
 * List<Integer>> resolve recursively.
 */
package com.lorrorix.visualization.writeback.codegen;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.WildcardTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类型字符串 → JavaPoet TypeName 解析器
 */
public final class TypeNameParser {

    private TypeNameParser() {}

    /**
     * Both tables are filled once in the static block and looked up only by exact, case-sensitive
     * keys.
     */
    private static final Map<String, TypeName> PRIMITIVE_MAP = new HashMap<>();
    /**
     * Maps bare simple names such as List or String to their fully qualified JDK classes.
     */
    private static final Map<String, ClassName> COMMON_CLASS_MAP = new HashMap<>();

    static {
        PRIMITIVE_MAP.put("void", TypeName.VOID);
        PRIMITIVE_MAP.put("boolean", TypeName.BOOLEAN);
        PRIMITIVE_MAP.put("byte", TypeName.BYTE);
        PRIMITIVE_MAP.put("short", TypeName.SHORT);
        PRIMITIVE_MAP.put("int", TypeName.INT);
        PRIMITIVE_MAP.put("long", TypeName.LONG);
        PRIMITIVE_MAP.put("float", TypeName.FLOAT);
        PRIMITIVE_MAP.put("double", TypeName.DOUBLE);
        PRIMITIVE_MAP.put("char", TypeName.CHAR);

        COMMON_CLASS_MAP.put("String", ClassName.get(String.class));
        COMMON_CLASS_MAP.put("Object", ClassName.get(Object.class));
        COMMON_CLASS_MAP.put("Integer", ClassName.get(Integer.class));
        COMMON_CLASS_MAP.put("Long", ClassName.get(Long.class));
        COMMON_CLASS_MAP.put("Boolean", ClassName.get(Boolean.class));
        COMMON_CLASS_MAP.put("Double", ClassName.get(Double.class));
        COMMON_CLASS_MAP.put("Float", ClassName.get(Float.class));
        COMMON_CLASS_MAP.put("Byte", ClassName.get(Byte.class));
        COMMON_CLASS_MAP.put("Short", ClassName.get(Short.class));
        COMMON_CLASS_MAP.put("Character", ClassName.get(Character.class));
        COMMON_CLASS_MAP.put("Void", ClassName.get(Void.class));
        COMMON_CLASS_MAP.put("Map", ClassName.get(Map.class));
        COMMON_CLASS_MAP.put("List", ClassName.get(List.class));
        COMMON_CLASS_MAP.put("Set", ClassName.get(Set.class));
        COMMON_CLASS_MAP.put("Collection", ClassName.get(Collection.class));
        COMMON_CLASS_MAP.put("ArrayList", ClassName.get(ArrayList.class));
        COMMON_CLASS_MAP.put("HashMap", ClassName.get(HashMap.class));
    }

    /**
     * 解析类型字符串为 JavaPoet TypeName
     */
    public static TypeName parse(String typeStr) {
        if (typeStr == null || typeStr.trim().isEmpty()) return TypeName.VOID;
        String trimmed = typeStr.trim();
        return parseInternal(trimmed);
    }

    private static TypeName parseInternal(String typeStr) {
        // 基本类型
        TypeName primitive = PRIMITIVE_MAP.get(typeStr);
        if (primitive != null) return primitive;

        // 数组类型: xxx[]
        if (typeStr.endsWith("[]")) {
            // One "[]" is stripped per call, so "int[][]" becomes an array of an array of int.
            return ArrayTypeName.of(parseInternal(typeStr.substring(0, typeStr.length() - 2).trim()));
        }

        // 通配符: ?、? extends xxx、? super xxx
        if (typeStr.startsWith("?")) {
            String bound = typeStr.substring(1).trim();
            // The offsets 6 and 8 are the lengths of "super " and "extends ". A bare "?" becomes
            // an unbounded wildcard over Object.
            if (bound.startsWith("super ")) return WildcardTypeName.supertypeOf(parseInternal(bound.substring(6).trim()));
            return bound.startsWith("extends ") ? WildcardTypeName.subtypeOf(parseInternal(bound.substring(8).trim()))
                    : WildcardTypeName.subtypeOf(Object.class);
        }

        // 泛型类型: xxx<...>
        int angleBracketIdx = typeStr.indexOf('<');
        // The index must be greater than 0, so a string starting with '<' is not treated as
        // generic and falls through to bestGuess.
        if (angleBracketIdx > 0) {
            return parseParameterized(typeStr, angleBracketIdx);
        }

        // 常用类
        ClassName common = COMMON_CLASS_MAP.get(typeStr);
        if (common != null) return common;

        // 复杂类型 → bestGuess
        try {
            // bestGuess throws for text it cannot read as a class name, and such text resolves to
            // Object.
            return ClassName.bestGuess(typeStr);
        } catch (Exception e) {
            return ClassName.get(Object.class);
        }
    }

    private static TypeName parseParameterized(String typeStr, int angleBracketIdx) {
        String rawTypeName = typeStr.substring(0, angleBracketIdx).trim();
        // lastIndexOf keeps nested closing brackets inside the arguments, so "Map<String,
        // List<Integer>>" gives "String, List<Integer>".
        String typeArgsStr = typeStr.substring(angleBracketIdx + 1, typeStr.lastIndexOf('>')).trim();

        ClassName rawType;
        ClassName commonRaw = COMMON_CLASS_MAP.get(rawTypeName);
        if (commonRaw != null) {
            rawType = commonRaw;
        } else {
            try {
                rawType = ClassName.bestGuess(rawTypeName);
            } catch (Exception e) {
                // When the raw type cannot be resolved, its arguments are discarded and the result
                // is Object.
                return ClassName.get(Object.class);
            }
        }

        // 解析类型参数（注意嵌套泛型）
        List<String> typeArgStrings = splitTypeArguments(typeArgsStr);
        TypeName[] typeArgs = new TypeName[typeArgStrings.size()];
        for (int i = 0; i < typeArgStrings.size(); i++) {
            typeArgs[i] = parseInternal(typeArgStrings.get(i).trim());
        }

        // "List<>" yields no arguments, so the raw class is returned.
        if (typeArgs.length == 0) {
            return rawType;
        }
        return ParameterizedTypeName.get(rawType, typeArgs);
    }

    /**
     * 分割类型参数（处理嵌套泛型中的逗号）
     * 例如: "String, List<Integer>" → ["String", "List<Integer>"]
     */
    private static List<String> splitTypeArguments(String typeArgsStr) {
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = 0;
        // Depth counts open angle brackets, so only commas at depth 0 split. In "String,
        // List<Integer>" the comma at index 6 splits, while commas inside "<...>" are skipped.
        for (int i = 0; i < typeArgsStr.length(); i++) {
            char c = typeArgsStr.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                result.add(typeArgsStr.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = typeArgsStr.substring(start).trim();
        // An empty final segment, such as one after a trailing comma, is not added.
        if (!last.isEmpty()) {
            result.add(last);
        }
        return result;
    }
}
