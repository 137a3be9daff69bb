package com.lorrorix.visualization.parser;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.resolution.types.ResolvedType;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 方法签名归一化工具。
 * 统一 AST 解析层与反射层的签名格式，保证两边生成的签名一致。
 */
public class MethodSignatureUtil {

    private MethodSignatureUtil() {}

    /**
     * AST 层：生成归一化签名 "methodName(type1,type2,...)"。
     * 基本类型保持原样，引用类型尽量解析为全限定名。
     */
    public static String normalize(MethodDeclaration method) {
        String params = method.getParameters().stream()
                .map(p -> {
                    String type = normalizeType(p.getType());
                    if (p.isVarArgs()) {
                        type = type + "[]";
                    }
                    return type;
                })
                .collect(Collectors.joining(","));
        return method.getNameAsString() + "(" + params + ")";
    }

    /**
     * 将 JavaParser 的 Type 归一化为可比较的字符串。
     */
    public static String normalizeType(Type type) {
        // 基本类型：直接返回字面量
        if (type.isPrimitiveType()) {
            return type.asPrimitiveType().asString();
        }

        // 数组类型：递归归一化元素类型
        if (type.isArrayType()) {
            return normalizeType(type.asArrayType().getComponentType()) + "[]";
        }

        // 引用类型：优先用 symbol solver 解析为全限定名
        if (type.isClassOrInterfaceType()) {
            ClassOrInterfaceType ct = type.asClassOrInterfaceType();
            try {
                ResolvedType resolved = ct.resolve();
                if (resolved.isReferenceType()) {
                    return resolved.asReferenceType().getQualifiedName();
                }
                return resolved.describe();
            } catch (Exception e) {
                // 解析失败：尝试从 import 或包名推断全限定名
                String simpleName = ct.getNameAsString();

                // 1. java.lang 自动可用无需 import
                if (isJavaLangClass(simpleName)) {
                    return "java.lang." + simpleName;
                }

                // 2. 泛型方法/类的类型参数（如 T、E），返回 java.lang.Object
                if (isTypeParameterOfEnclosing(ct, simpleName)) {
                    return "java.lang.Object";
                }

                // 3. 从 import 语句匹配
                String fromImport = resolveFromImports(ct, simpleName);
                if (fromImport != null) return fromImport;

                // 4. 同包推断
                String fromPackage = resolveFromPackage(ct, simpleName);
                if (fromPackage != null) return fromPackage;

                // 5. 兜底：简单类名
                return simpleName;
            }
        }

        return type.asString();
    }

    /** 从 CompilationUnit 的 import 语句中解析简单类名 → 全限定名 */
    private static String resolveFromImports(ClassOrInterfaceType ct, String simpleName) {
        Optional<CompilationUnit> cuOpt = ct.findCompilationUnit();
        if (cuOpt.isEmpty()) return null;
        for (ImportDeclaration imp : cuOpt.get().getImports()) {
            if (imp.isAsterisk()) continue;
            String importName = imp.getNameAsString();
            if (importName.endsWith("." + simpleName)) {
                return importName;
            }
        }
        return null;
    }

    /** 从 package 声明推断：com.xxx + SimpleName → com.xxx.SimpleName */
    private static String resolveFromPackage(ClassOrInterfaceType ct, String simpleName) {
        Optional<CompilationUnit> cuOpt = ct.findCompilationUnit();
        if (cuOpt.isEmpty()) return null;
        return cuOpt.get().getPackageDeclaration()
                .map(pd -> pd.getNameAsString() + "." + simpleName)
                .orElse(null);
    }

    private static final Set<String> JAVA_LANG_CLASSES = Set.of(
            "String", "Integer", "Long", "Double", "Float", "Boolean", "Byte", "Short",
            "Character", "Object", "Number", "Comparable", "Iterable", "Throwable",
            "Exception", "RuntimeException", "Class", "Enum", "Void",
            "StringBuilder", "StringBuffer", "System", "Math", "Thread",
            "Runnable", "Cloneable", "AutoCloseable", "Override", "Deprecated",
            "SuppressWarnings", "FunctionalInterface", "StackTraceElement", "ClassLoader",
            "Process", "ProcessBuilder", "Record", "Error", "IllegalStateException",
            "IllegalArgumentException", "NullPointerException", "UnsupportedOperationException",
            "IndexOutOfBoundsException", "ClassCastException", "InterruptedException",
            "ReflectiveOperationException", "Appendable", "CharSequence", "Readable"
    );

    /** 是否为 java.lang 包下的常用类 */
    private static boolean isJavaLangClass(String name) {
        return JAVA_LANG_CLASSES.contains(name);
    }

    /** 检查类型名是否为包含方法/类的泛型类型参数 */
    private static boolean isTypeParameterOfEnclosing(ClassOrInterfaceType ct, String simpleName) {
        // 向上找 MethodDeclaration 的类型参数
        Optional<MethodDeclaration> method = ct.findAncestor(MethodDeclaration.class);
        if (method.isPresent()) {
            for (TypeParameter tp : method.get().getTypeParameters()) {
                if (tp.getNameAsString().equals(simpleName)) return true;
            }
        }
        // 向上找 ClassOrInterfaceDeclaration 的类型参数
        Optional<ClassOrInterfaceDeclaration> clazz = ct.findAncestor(ClassOrInterfaceDeclaration.class);
        if (clazz.isPresent()) {
            for (TypeParameter tp : clazz.get().getTypeParameters()) {
                if (tp.getNameAsString().equals(simpleName)) return true;
            }
        }
        return false;
    }

    /**
     * 反射层：从方法名和参数类型数组构造归一化签名。
     * 使用 Class.getName() 格式（内部类用 $ 分隔），数组用 [] 后缀形式。
     */
    public static String buildSignature(String methodName, Class<?>[] paramTypes) {
        StringBuilder sb = new StringBuilder(methodName).append("(");
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(canonicalName(paramTypes[i]));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 将 Class 对象转换为标准全限定名（数组用 [] 后缀形式）。
     * Class.getName() 会返回 [Ljava.lang.String; 形式，需转换为 java.lang.String[]。
     */
    private static String canonicalName(Class<?> clazz) {
        if (clazz.isArray()) {
            return canonicalName(clazz.getComponentType()) + "[]";
        }
        return clazz.getName();
    }
}
