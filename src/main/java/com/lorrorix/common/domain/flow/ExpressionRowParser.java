/*
 * Splits a condition expression into flat ConditionRow records. It alternates between two anchored
 * patterns: a comparison (field, operator, value) and a connector (and, or, &&, ||). Parenthesis
 * depth is tracked and stored as each row's level. A connector is written onto the row of the
 * comparison before it, so the last row keeps an empty condition. Text that fits neither pattern,
 * a trailing connector or unbalanced parentheses produces a single raw fallback row instead.
 */
package com.lorrorix.common.domain.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 条件表达式拆分器：将 a = x and (b > 1 or c like y) 拆分为条件行
 * （字段、比较符、值、与下一行的连接符、括号层级）。
 * 无法拆分的表达式返回一条 rawFallback=true 的行；空表达式返回空列表。
 */
public final class ExpressionRowParser {

    /** 比较：字段 比较符 值 */
    private static final Pattern COMPARISON = Pattern.compile(
            "([^\\s()=!<>]+(?:\\([^()]*\\))?)\\s*"
                    + "(==|!=|<>|>=|<=|=|>|<|(?i:not\\s+like|like|not\\s+in|in)(?=[\\s(]))\\s*"
                    + "('(?:[^']|'')*'|\"(?:[^\"\\\\]|\\\\.)*\"|\\([^()]*\\)|[^\\s()]+(?:\\([^()]*\\))?)");

    /** 连接符 */
    private static final Pattern CONNECTOR = Pattern.compile("(?i:(and|or)(?=[\\s(])|(&&)|(\\|\\|))");

    private ExpressionRowParser() {
    }

    /**
     * Uses filterType 1, the same default that ConditionItem carries.
     */
    public static List<ConditionRow> parse(String expr) {
        return parse(expr, 1);
    }

    public static List<ConditionRow> parse(String expr, int filterType) {
        List<ConditionRow> rows = new ArrayList<>();
        // Null or blank input gives an empty list, not a fallback row.
        if (expr == null || expr.trim().isEmpty()) {
            return rows;
        }
        int pos = 0;
        int level = 0;
        // A comparison is expected first and after each connector; a connector or a closing
        // parenthesis is expected after each comparison.
        boolean expectComparison = true;
        while (pos < expr.length()) {
            char c = expr.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            // An opening parenthesis is accepted only where a comparison may start, and each one
            // raises the level of the rows that follow.
            if (expectComparison && c == '(') {
                level++;
                pos++;
                continue;
            }
            // A closing parenthesis is taken only after a comparison and only while one is open;
            // an extra ')' goes on to the connector match, which fails and leads to a fallback.
            if (!expectComparison && c == ')' && level > 0) {
                level--;
                pos++;
                continue;
            }
            // region plus lookingAt anchors the match at pos, so no text can be skipped silently;
            // any character the pattern rejects ends in a fallback.
            Matcher m = (expectComparison ? COMPARISON : CONNECTOR).matcher(expr).region(pos, expr.length());
            if (!m.lookingAt()) {
                return fallback(expr, filterType);
            }
            if (expectComparison) {
                // Example: "a = x and (b > 1 or c like y)" gives a/=/x at level 0 with "and",
                // b/>/1 at level 1 with "or", and c/like/y at level 1 with "". The symbol is
                // lowercased and its spacing collapsed, so "NOT  LIKE" becomes "not like". Each
                // row gets a fresh random UUID, so the same text parsed twice gives different ids.
                rows.add(ConditionRow.builder()
                        .fieldName(m.group(1))
                        .symbol(m.group(2).toLowerCase().replaceAll("\\s+", " "))
                        .fieldValue(m.group(3))
                        .condition("")
                        .level(level)
                        .id(UUID.randomUUID().toString())
                        .filterType(filterType)
                        .build());
            } else {
                // The connector's group decides the stored word: a word connector is lowercased,
                // && becomes "and", and || becomes "or".
                rows.get(rows.size() - 1).setCondition(m.group(1) != null ? m.group(1).toLowerCase() : m.group(2) != null ? "and" : "or");
            }
            expectComparison = !expectComparison;
            // Both patterns match at least one character, so pos always advances and the loop
            // ends.
            pos = m.end();
        }
        // 以连接符结尾或括号不匹配
        if (expectComparison || level != 0) {
            // Example: "a = 1 and " reaches the end while a comparison is still expected, and "(a
            // = 1" ends at level 1; both fall back.
            return fallback(expr, filterType);
        }
        return rows;
    }

    /**
     * Rows parsed so far are dropped; the single row keeps the trimmed text as fieldName, with an
     * empty symbol, value and condition, level 0 and rawFallback set.
     */
    private static List<ConditionRow> fallback(String expr, int filterType) {
        List<ConditionRow> rows = new ArrayList<>();
        rows.add(ConditionRow.builder()
                .fieldName(expr.trim())
                .symbol("")
                .fieldValue("")
                .condition("")
                .level(0)
                .id(UUID.randomUUID().toString())
                .filterType(filterType)
                .rawFallback(true)
                .build());
        return rows;
    }
}
