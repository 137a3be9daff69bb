/*
 * Turns per-method generation results into per-class file data and supplies the naming helpers the
 * generators share. groupByClassWithAtomics walks the results in iteration order and takes the
 * class from the part of each methodKey before '#'. It creates one ClassFileData per class, with
 * an Impl class name and derived DAO class and field names. For each method it merges the service
 * atomics (called on "this") and the DAO atomics (called on the DAO field) into the class lists.
 * An identical atomic is reused, a clashing one is renamed with a numeric suffix and the method's
 * call sites are rewritten; only then is the MethodData appended.
 */
package com.lorrorix.visualization.writeback;

import com.lorrorix.visualization.writeback.codegen.CodeStatement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups per-method generation results by class and merges their atomic methods,
 * and holds the naming rules shared with {@link RecursiveCodeGenerator} and the JavaPoet generators.
 */
public final class ClassFileGenerator {

    private ClassFileGenerator() {}

    /**
     * Java keywords plus literals and contextual names; sanitizeJavaIdentifier appends '_' to
     * these, and LowcodeExpressionTranslator uses them to skip tokens that are not variables.
     */
    public static final Set<String> JAVA_RESERVED_WORDS = Set.of(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
            "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
            "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
            "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super",
            "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while",
            "true", "false", "null", "var", "record", "yield", "_");

    /**
     * Group results by the class part of their methodKey ({@code pkg.Cls#m(..)}) into one
     * {@code ClsImpl} per class; atomic methods with the same name and a different body are
     * renamed with a numeric suffix and their call sites follow.
     */
    public static Map<String, ClassFileData> groupByClassWithAtomics(
            Map<String, TemplateWriteBackStrategy.GenerationResult> results) {
        // LinkedHashMap keeps classes in the order in which the results map yields their first
        // method.
        Map<String, ClassFileData> classes = new LinkedHashMap<>();
        for (Map.Entry<String, TemplateWriteBackStrategy.GenerationResult> entry : results.entrySet()) {
            String methodKey = entry.getKey();
            TemplateWriteBackStrategy.GenerationResult r = entry.getValue();
            // A key without '#' is taken whole as the class name; "com.a.OrderService#create(x)"
            // gives "com.a.OrderService".
            String fullClassName = methodKey.contains("#") ? methodKey.substring(0, methodKey.indexOf('#')) : methodKey;
            int lastDot = fullClassName.lastIndexOf('.');
            // Built only for the first method of each class. For example, "com.a.OrderService" →
            // package "com.a", class "OrderServiceImpl", DAO "OrderDao", field "orderDao". With no
            // dot, lastDot is -1, so the package is empty and the whole name is kept; a leading
            // dot (lastDot 0) also leaves the package empty.
            ClassFileData cd = classes.computeIfAbsent(fullClassName, k -> {
                ClassFileData d = new ClassFileData();
                d.setPackageName(lastDot > 0 ? fullClassName.substring(0, lastDot) : "");
                d.setClassName(fullClassName.substring(lastDot + 1) + "Impl");
                d.setDaoClassName(sanitizeJavaIdentifier(deriveDaoClassName(d.getClassName())));
                d.setDaoFieldName(deriveDaoFieldName(d.getDaoClassName()));
                return d;
            });
            // Read before the MethodData is added below, so it equals the index this method will
            // take; new atomics record it as their source.
            int methodIndex = cd.getMethods().size();
            // Service atomics are called through "this" and DAO atomics through the DAO field, so
            // each merge rewrites only call sites with its own receiver; both merges act on the
            // same statement list.
            mergeAtomics(cd.getAtomicServiceMethods(), r.getServiceAtomicMethods(), methodIndex,
                    r.getMainBodyStatements(), "this", cd);
            mergeAtomics(cd.getAtomicDaoMethods(), r.getDaoAtomicMethods(), methodIndex,
                    r.getMainBodyStatements(), cd.getDaoFieldName(), cd);
            cd.getMethods().add(new ClassFileData.MethodData(extractMethodName(methodKey),
                    r.getMainBody(), r.getMainBodyStatements()));
        }
        return classes;
    }

    private static void mergeAtomics(List<AtomicMethodDef> target, List<AtomicMethodDef> incoming, int methodIndex,
                                     List<CodeStatement> statements, String receiver, ClassFileData cd) {
        // Maps baseName to the chosen name, scoped to this one incoming list and receiver.
        Map<String, String> renameMap = new HashMap<>();
        for (AtomicMethodDef am : incoming) {
            String baseName = am.getMethodName();
            String name = baseName;
            int suffix = 1;
            AtomicMethodDef existing;
            // Stops at the first free name or at an existing atomic with the same body. For
            // example, if target holds "save" with another body, "save" clashes and "save1" is
            // tried. If "save1" is absent it is taken and added; if it exists with the same body
            // it is reused.
            while ((existing = findByName(target, name)) != null && !sameBody(existing, am)) {
                name = baseName + suffix++;
            }
            // Only changed names go into the map, so calls that keep their name are left alone.
            if (!name.equals(baseName)) {
                renameMap.put(baseName, name);
            }
            // A non-null existing here means an identical atomic is already in the class. The
            // incoming one is dropped unchanged and its process bean is not added again, though a
            // rename still applies to call sites.
            if (existing == null) {
                am.setMethodName(name);
                am.setSourceMethodIndex(methodIndex);
                target.add(am);
                cd.getProcessBeans().add(am.getProcessName());
            }
        }
        // Hands this method's statements, the receiver and the renames to
        // CodeStatement.renameCallSites.
        CodeStatement.renameCallSites(statements, receiver, renameMap);
    }

    /**
     * Linear scan returning the first atomic with exactly that name, or null.
     */
    private static AtomicMethodDef findByName(List<AtomicMethodDef> list, String name) {
        for (AtomicMethodDef am : list) {
            if (am.getMethodName().equals(name)) {
                return am;
            }
        }
        return null;
    }

    private static boolean sameBody(AtomicMethodDef a, AtomicMethodDef b) {
        // Same body means equal process name and equal step config JSON; String.valueOf maps null
        // to "null", so two null fields compare equal.
        return String.valueOf(a.getProcessName()).equals(String.valueOf(b.getProcessName()))
                && String.valueOf(a.getStepConfJson()).equals(String.valueOf(b.getStepConfJson()));
    }

    /** Non-identifier characters become '_', a leading digit gets a '_' prefix, a reserved word a '_' suffix. */
    public static String sanitizeJavaIdentifier(String name) {
        // Null or empty input becomes "_".
        if (name == null || name.isEmpty()) {
            return "_";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        // A prefix is added only when the first char cannot start an identifier: "3d-view" →
        // "3d_view" → "_3d_view". A reserved word such as "class" gets "_" appended below and
        // becomes "class_".
        if (!Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        String result = sb.toString();
        return JAVA_RESERVED_WORDS.contains(result) ? result + "_" : result;
    }

    /** {@code OrderServiceImpl} → {@code OrderDao}: strip Impl, then Service, append Dao. */
    public static String deriveDaoClassName(String implClassName) {
        // Strips at most one trailing Impl, then at most one trailing Service: "OrderServiceImpl"
        // → "OrderDao", "Foo" → "FooDao", null → "Dao".
        String base = implClassName == null ? "" : implClassName;
        if (base.endsWith("Impl")) {
            base = base.substring(0, base.length() - "Impl".length());
        }
        if (base.endsWith("Service")) {
            base = base.substring(0, base.length() - "Service".length());
        }
        return base + "Dao";
    }

    /** {@code OrderDao} → {@code orderDao}. */
    public static String deriveDaoFieldName(String daoClassName) {
        // Only the first character is lowercased: "OrderDao" → "orderDao", "XMLDao" → "xMLDao";
        // null or empty gives "dao".
        if (daoClassName == null || daoClassName.isEmpty()) {
            return "dao";
        }
        return Character.toLowerCase(daoClassName.charAt(0)) + daoClassName.substring(1);
    }

    /** {@code pkg.Cls#m(java.lang.String)} → {@code m}. */
    public static String extractMethodName(String methodKey) {
        // Null gives "process". Otherwise the text after '#' (or the whole key) is cut at the
        // first '(' and trimmed, so "pkg.Cls#m(java.lang.String)" → "m" and "pkg.Cls#m" → "m".
        if (methodKey == null) {
            return "process";
        }
        String sig = methodKey.contains("#") ? methodKey.substring(methodKey.indexOf('#') + 1) : methodKey;
        int paren = sig.indexOf('(');
        return (paren >= 0 ? sig.substring(0, paren) : sig).trim();
    }
}
