package com.lorrorix.visualization.parser;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Null-safe extraction helpers for ProcessContext read/write keys.
 *
 * <p>Isolates JavaParser AST pattern matching for process context PUT/GET/EXPORT operations.</p>
 */
public final class ProcessContextKeyExtractor {

    private static final Set<String> SCOPED_PUT_METHOD_NAMES =
            Set.of("put", "set", "setAttr", "setAttribute");

    private ProcessContextKeyExtractor() {
        // utility class
    }

    /**
     * Extract the written key from a PUT-style method call, or empty if the call
     * is not one.
     *
     * <p>Supported forms:
     * <ul>
     *   <li>{@code putProcessValue(<ctxExpr>, "<key>", <value>)} on a bare/this scope → arg[1]</li>
     *   <li>{@code <contentVar>.put(<key>, ...)} / {@code .set / .setAttr / .setAttribute} → arg[0]</li>
     * </ul>
     *
     * @param call       the method call expression
     * @param contentVar the content variable, or {@code null} if none
     */
    public static Optional<String> tryExtractPutKey(MethodCallExpr call, NameExpr contentVar) {
        if (call == null) return Optional.empty();
        String name = call.getNameAsString();
        // Only two arguments are required, so a call without the value argument still reports its
        // key.
        if ("putProcessValue".equals(name) && isBareCall(call) && call.getArguments().size() >= 2) {
            return Optional.of(keyText(call.getArgument(1)));
        }
        if (contentVar != null && SCOPED_PUT_METHOD_NAMES.contains(name)
                && isScopeMatching(call, contentVar) && call.getArguments().size() >= 1) {
            return Optional.of(keyText(call.getArgument(0)));
        }
        return Optional.empty();
    }

    /**
     * Collect keys from an {@code exportProcessValues(<target>, k1, k2, ...)} call.
     * Returns an empty list if the call is not a matching {@code exportProcessValues} call.
     */
    public static List<String> collectExportKeys(MethodCallExpr call, NameExpr contentVar) {
        List<String> keys = new ArrayList<>();
        if (call == null) return keys;
        if (!"exportProcessValues".equals(call.getNameAsString())) return keys;
        if (!isBareCall(call)) return keys;
        if (call.getArguments().size() < 2) return keys;
        // Index 0 is the export target, so keys start at 1. A call with only the target yields an
        // empty list.
        for (int i = 1; i < call.getArguments().size(); i++) {
            keys.add(keyText(call.getArgument(i)));
        }
        return keys;
    }

    /**
     * Extract the read key when the call is {@code getProcessValue(<ctxExpr>, "<key>")} — arg[1].
     * Returns empty if the call is not a matching {@code getProcessValue} call.
     */
    public static Optional<String> tryExtractGetKey(MethodCallExpr call, NameExpr contentVar) {
        if (call == null) return Optional.empty();
        if (!"getProcessValue".equals(call.getNameAsString())) return Optional.empty();
        if (!isBareCall(call)) return Optional.empty();
        if (call.getArguments().size() < 2) return Optional.empty();
        return Optional.of(keyText(call.getArgument(1)));
    }

    /** Bare call = no scope, or scope is a {@code this} expression. */
    private static boolean isBareCall(MethodCallExpr call) {
        if (call.getScope().isEmpty()) return true;
        Expression scope = call.getScope().get();
        return scope.isThisExpr();
    }

    /** Scope is a NameExpr whose name matches the content variable. */
    private static boolean isScopeMatching(MethodCallExpr call, NameExpr contentVar) {
        if (call.getScope().isEmpty()) return false;
        Expression scope = call.getScope().get();
        if (!(scope instanceof NameExpr)) return false;
        return ((NameExpr) scope).getNameAsString().equals(contentVar.getNameAsString());
    }

    /**
     * String literals yield their content without the quotes. Any other expression falls back to
     * its source text, so a constant or variable key is reported by its name, not its value.
     */
    private static String keyText(Expression arg) {
        if (arg instanceof StringLiteralExpr) {
            return ((StringLiteralExpr) arg).getValue();
        }
        return arg.toString();
    }
}
