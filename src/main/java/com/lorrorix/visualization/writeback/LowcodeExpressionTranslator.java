package com.lorrorix.visualization.writeback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns low-code condition text into Java for the generated skeleton: {@code ${key}} and bare
 * variable names read the process context ({@code content.getValue("key")}); comparisons of such
 * Object values with literals are rewritten so they compile. Platform EL functions are left as they
 * are, so that the generator falls back to a TODO condition.
 */
public final class LowcodeExpressionTranslator {

    private LowcodeExpressionTranslator() {}

    /**
     * Matches "${ name }" with optional inner spaces. The name starts with a letter or '_' and may
     * contain dots, as in ${order.id}.
     */
    private static final Pattern EL_VARIABLE = Pattern.compile("\\$\\{\\s*([A-Za-z_][\\w.]*)\\s*}");

    /** A string literal, or an identifier with the characters around it. */
    private static final Pattern TOKEN = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|[A-Za-z_$][\\w$]*");

    private static final String CONTEXT_VALUE = "content\\.getValue\\(\"[^\"]*\"\\)";
    /**
     * Accepted literals: a double-quoted string, an optionally negative number with an optional
     * l/d/f suffix, true or false, or a single-quoted text.
     */
    private static final String LITERAL = "(\"(?:\\\\.|[^\"\\\\])*\"|-?\\d+(?:\\.\\d+)?[lLdDfF]?|true|false|'[^']*')";
    private static final Pattern EQUALITY = Pattern.compile("(" + CONTEXT_VALUE + ")\\s*(==|!=)\\s*" + LITERAL);
    /**
     * Relational operators are rewritten only against numeric literals. Comparing two context
     * values is left unchanged.
     */
    private static final Pattern RELATIONAL = Pattern.compile("(" + CONTEXT_VALUE + ")\\s*(>=|<=|>|<)\\s*(-?\\d+(?:\\.\\d+)?)");

    /** {@code ${a.b}} → {@code content.getValue("a.b")}. */
    public static String toJava(String expr) {
        if (expr == null) {
            return null;
        }
        // Example: "${a.b} > 1" becomes "content.getValue("a.b") > 1".
        return EL_VARIABLE.matcher(expr).replaceAll(m -> Matcher.quoteReplacement("content.getValue(\"" + m.group(1) + "\")"));
    }

    /**
     * Bare identifiers (not a keyword, not {@code content}, not a type name, not a member or call)
     * → {@code content.getValue("x")}.
     */
    public static String wrapBareVariables(String expr) {
        if (expr == null) {
            return null;
        }
        // String literals are matched as whole tokens, so identifiers inside quotes are never
        // wrapped.
        Matcher m = TOKEN.matcher(expr);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String replacement = token;
            // Quoted tokens start with a quote and fail the identifier-start check, so they pass
            // through unchanged.
            if (Character.isJavaIdentifierStart(token.charAt(0)) && isBareVariable(expr, m.start(), m.end(), token)) {
                replacement = "content.getValue(\"" + token + "\")";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isBareVariable(String expr, int start, int end, String token) {
        // A token preceded by a digit is a literal suffix, such as the L in "10L", not a variable.
        if (start > 0 && Character.isDigit(expr.charAt(start - 1))) {
            return false;
        }
        // An uppercase first letter is taken as a type or constant name, as in "Status.OK".
        if ("content".equals(token) || ClassFileGenerator.JAVA_RESERVED_WORDS.contains(token)
                || Character.isUpperCase(token.charAt(0))) {
            return false;
        }
        String before = expr.substring(0, start).stripTrailing();
        String after = expr.substring(end).stripLeading();
        // A member after '.', a call followed by '(', and a qualifier followed by '.' are left
        // alone. In "x.y" only "x" is wrapped.
        return !before.endsWith(".") && !after.startsWith("(") && !after.startsWith(".");
    }

    /**
     * {@code content.getValue("x") == 1} → {@code java.util.Objects.equals(content.getValue("x"), 1)};
     * {@code content.getValue("x") > 1} → {@code ((Number) content.getValue("x")).doubleValue() > 1}.
     */
    public static String fixObjectPrimitiveComparisons(String expr) {
        if (expr == null) {
            return null;
        }
        // Equality is rewritten first, and "!=" becomes a negated call: content.getValue("s") !=
        // "A" gives !java.util.Objects.equals(content.getValue("s"), "A").
        String result = EQUALITY.matcher(expr).replaceAll(m -> Matcher.quoteReplacement(
                ("!=".equals(m.group(2)) ? "!" : "") + "java.util.Objects.equals(" + m.group(1) + ", " + m.group(3) + ")"));
        // The cast requires the context value to be a Number at run time. 1 is compared as a
        // double.
        return RELATIONAL.matcher(result).replaceAll(m -> Matcher.quoteReplacement(
                "((Number) " + m.group(1) + ").doubleValue() " + m.group(2) + " " + m.group(3)));
    }
}
