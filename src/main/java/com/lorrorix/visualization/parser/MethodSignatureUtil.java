/*
 * Builds "name(type,type)" strings for a parsed method declaration and for a reflective
 * parameter-type array, so a method seen in source can be matched to one seen at runtime. Both
 * sides use Class.getName spelling, with $ for nested types and a [] suffix per array dimension.
 * normalizeType first asks the symbol solver. If that throws, it works through the scope,
 * java.lang names, type parameters, imports and the file's own package, and finally the bare name.
 */
package com.lorrorix.visualization.parser;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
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
     * 基本类型保持原样，引用类型尽量解析为与 Class.getName() 一致的全名（嵌套类用 $ 分隔，类型变量取上界的擦除）。
     */
    public static String normalize(MethodDeclaration method) {
        // Joined with a bare comma and no spaces, exactly as buildSignature does. For example
        // f(int a, String... b) gives "f(int,java.lang.String[])".
        String params = method.getParameters().stream()
                .map(p -> {
                    String type = normalizeType(p.getType());
                    if (p.isVarArgs()) {
                        // A varargs parameter declares the element type, so [] is added here to
                        // match the array type reflection reports.
                        type = type + "[]";
                    }
                    return type;
                })
                .collect(Collectors.joining(","));
        // Return type and generic arguments are left out, so only the name and erased parameter
        // types tell overloads apart.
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
            // Recurses once per dimension and drops type arguments: List<String>[] gives
            // java.util.List[].
            return normalizeType(type.asArrayType().getComponentType()) + "[]";
        }

        // 引用类型：优先用 symbol solver 解析为全限定名
        if (type.isClassOrInterfaceType()) {
            ClassOrInterfaceType ct = type.asClassOrInterfaceType();
            try {
                // Throws when no symbol resolver is set up or the type cannot be found; the catch
                // then infers a name from the source alone.
                ResolvedType resolved = ct.resolve();
                // 类型变量：与反射一致取上界的擦除（无上界为 Object）
                while (resolved.isTypeVariable()) {
                    // Loops until the erasure is no longer a type variable, since a bound may
                    // itself be one.
                    resolved = resolved.erasure();
                }
                if (resolved.isReferenceType()) {
                    // Qualified names are dotted, so nested parts are rewritten:
                    // java.util.Map.Entry gives java.util.Map$Entry.
                    return binaryName(resolved.asReferenceType().getQualifiedName());
                }
                return resolved.describe();
            } catch (Exception e) {
                // 解析失败：尝试从 import 或包名推断全限定名
                String simpleName = ct.getNameAsString();

                // 0. 限定名：Outer.Inner 为外部类全名 + $ + 内部类名，包名限定（java.util.List）原样返回
                if (ct.getScope().isPresent()) {
                    ClassOrInterfaceType scope = ct.getScope().get();
                    // The case of the scope's first letter decides. a.b.Outer.Inner recurses on
                    // Outer, whose scope a.b is lowercase and kept with its dots, giving
                    // a.b.Outer$Inner.
                    return Character.isUpperCase(scope.getNameAsString().charAt(0))
                            ? normalizeType(scope) + "$" + simpleName : ct.getNameWithScope();
                }

                // 1. java.lang 自动可用无需 import
                if (isJavaLangClass(simpleName)) {
                    // Names missing from JAVA_LANG_CLASSES continue down the chain.
                    return "java.lang." + simpleName;
                }

                // 2. 泛型方法/类的类型参数（如 T、E），与反射一致取第一个上界的擦除，无上界为 java.lang.Object
                TypeParameter typeParameter = findTypeParameterOfEnclosing(ct, simpleName);
                if (typeParameter != null) {
                    // For example <T extends Number> gives java.lang.Number, and a bare <T> gives
                    // java.lang.Object.
                    return typeParameter.getTypeBound().isEmpty()
                            ? "java.lang.Object" : normalizeType(typeParameter.getTypeBound().get(0));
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

        // Other kinds, such as void or wildcards, keep their source text.
        return type.asString();
    }

    /** 从 CompilationUnit 的 import 语句中解析简单类名 → 全限定名 */
    private static String resolveFromImports(ClassOrInterfaceType ct, String simpleName) {
        // A type node not attached to a parsed unit has no imports, so this returns null.
        Optional<CompilationUnit> cuOpt = ct.findCompilationUnit();
        if (cuOpt.isEmpty()) return null;
        for (ImportDeclaration imp : cuOpt.get().getImports()) {
            // Wildcard imports are skipped because they cannot say which package holds the name.
            if (imp.isAsterisk()) continue;
            String importName = imp.getNameAsString();
            // The leading dot anchors the match to a whole segment: Entry matches
            // java.util.Map.Entry but not x.MyEntry.
            if (importName.endsWith("." + simpleName)) {
                return binaryName(importName);
            }
        }
        return null;
    }

    /** 本文件声明的类型（含嵌套类型 com.xxx.Outer$Inner），否则从 package 声明推断：com.xxx + SimpleName → com.xxx.SimpleName */
    private static String resolveFromPackage(ClassOrInterfaceType ct, String simpleName) {
        Optional<CompilationUnit> cuOpt = ct.findCompilationUnit();
        if (cuOpt.isEmpty()) return null;
        // findFirst searches the whole unit, nested types included, and the first name match wins.
        Optional<TypeDeclaration> declared = cuOpt.get().findFirst(TypeDeclaration.class,
                t -> t.getNameAsString().equals(simpleName));
        if (declared.isPresent() && declared.get().getFullyQualifiedName().isPresent()) {
            // The dotted full name, such as a.b.Outer.Inner, becomes a.b.Outer$Inner. The cast is
            // needed because the raw TypeDeclaration loses the Optional's String type.
            return binaryName((String) declared.get().getFullyQualifiedName().get());
        }
        // Assumes the file's own package. In the default package this gives null and the caller
        // uses the simple name.
        return cuOpt.get().getPackageDeclaration()
                .map(pd -> pd.getNameAsString() + "." + simpleName)
                .orElse(null);
    }

    /**
     * The only simple names treated as java.lang types on the fallback path.
     */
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

    /** 查找类型名对应的包含方法/类的泛型类型参数，不是类型参数时返回 null */
    private static TypeParameter findTypeParameterOfEnclosing(ClassOrInterfaceType ct, String simpleName) {
        // 向上找 MethodDeclaration 的类型参数
        Optional<MethodDeclaration> method = ct.findAncestor(MethodDeclaration.class);
        // The method is searched before the class, so a method type parameter shadows a class one
        // with the same name.
        if (method.isPresent()) {
            for (TypeParameter tp : method.get().getTypeParameters()) {
                if (tp.getNameAsString().equals(simpleName)) return tp;
            }
        }
        // 向上找 ClassOrInterfaceDeclaration 的类型参数
        Optional<ClassOrInterfaceDeclaration> clazz = ct.findAncestor(ClassOrInterfaceDeclaration.class);
        // Only the nearest enclosing class is checked.
        if (clazz.isPresent()) {
            for (TypeParameter tp : clazz.get().getTypeParameters()) {
                if (tp.getNameAsString().equals(simpleName)) return tp;
            }
        }
        return null;
    }

    /** 全限定名 → Class.getName() 格式：包名（小写开头的段）之后的嵌套类名用 $ 分隔 */
    private static String binaryName(String qualifiedName) {
        int start = 0;
        // Skips dot-separated segments until one starts uppercase. When no segment does, indexOf
        // gives -1, start becomes 0 and the name is returned unchanged.
        while (!Character.isUpperCase(qualifiedName.charAt(start))) {
            start = qualifiedName.indexOf('.', start) + 1;
            if (start == 0) return qualifiedName;
        }
        // Every dot after the first uppercase segment becomes $: java.util.Map.Entry gives
        // java.util.Map$Entry.
        return qualifiedName.substring(0, start) + qualifiedName.substring(start).replace('.', '$');
    }

    /**
     * 反射层：从方法名和参数类型数组构造归一化签名。
     * 使用 Class.getName() 格式（内部类用 $ 分隔），数组用 [] 后缀形式。
     */
    public static String buildSignature(String methodName, Class<?>[] paramTypes) {
        StringBuilder sb = new StringBuilder(methodName).append("(");
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) sb.append(",");
            // Varargs already appear here as array types, which matches the [] that normalize
            // adds.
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
            // Recurses per dimension, so String[][] gives java.lang.String[][] rather than
            // [[Ljava.lang.String;.
            return canonicalName(clazz.getComponentType()) + "[]";
        }
        // getName already spells primitives as int and nested classes with $.
        return clazz.getName();
    }
}
