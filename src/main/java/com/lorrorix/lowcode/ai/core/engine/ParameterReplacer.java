/*
 * Fills {{key}} placeholders from a string map in a single left-to-right pass.
 */
package com.lorrorix.lowcode.ai.core.engine;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 参数替换：将文本中的 {{key}} 替换为参数值，未知的占位符保持原样
 */
public class ParameterReplacer {

    /**
     * Spaces inside the braces are allowed, and the key holds no braces or whitespace; for example
     * "{{ name }}" has the key "name".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*}}");

    private ParameterReplacer() {
    }

    public static String replace(String template, Map<String, String> params) {
        // With null or empty params, the template is returned unchanged, placeholders included.
        if (template == null || params == null || params.isEmpty()) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = params.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in values literal, and an unknown key puts the
            // whole placeholder back as it was.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
