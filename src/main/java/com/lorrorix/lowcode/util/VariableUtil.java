/*
 * Replaces ${name} placeholders in step configuration with values from the process context.
 * resolve walks text, maps and lists recursively. toText renders anything that is not text as
 * JSON. The instance methods calVarInConf and calVar combine the two to return text.
 */
package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.process.domain.ProcessContent;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 变量工具：将配置中的 ${key} / ${a.b} 替换为流程上下文中的值
 */
@Component
public class VariableUtil {

    /**
     * The group captures everything from ${ up to the first closing brace, so a variable name
     * cannot contain }.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * 读取步骤配置项并替换变量，配置项不存在时返回 null
     */
    public String calVarInConf(ProcessContent content, String confKey) {
        Object value = content.getStepConf(confKey);
        return value == null ? null : toText(resolve(content, value));
    }

    /**
     * 替换文本中的变量
     */
    public String calVar(ProcessContent content, String text) {
        return toText(resolve(content, text));
    }

    /**
     * 替换变量：整个文本为一个 ${key} 时返回变量原值（不存在为 null），
     * 否则将每个变量替换为其文本；Map、List 逐项替换
     */
    public static Object resolve(ProcessContent content, Object value) {
        if (value instanceof String) {
            Matcher matcher = VAR.matcher((String) value);
            // matches() needs the whole string to be one placeholder. "${user}" returns the
            // context object itself with its own type, while "id=${user}" falls through to text
            // replacement.
            if (matcher.matches()) {
                return content.getValue(matcher.group(1).trim());
            }
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String text = toText(content.getValue(matcher.group(1).trim()));
                // A missing value becomes empty text, and quoteReplacement keeps any $ or \ in
                // values literal. For example, when the context value for x is 5, "a-${x}-b"
                // becomes "a-5-b"; when x is missing it becomes "a--b".
                matcher.appendReplacement(sb, Matcher.quoteReplacement(text == null ? "" : text));
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
        if (value instanceof Map) {
            // Maps become ordered JSONObjects with string keys, and lists become JSONArrays. Every
            // element is resolved in turn, and other values such as numbers are returned
            // unchanged.
            JSONObject result = new JSONObject(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), resolve(content, entry.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            JSONArray result = new JSONArray();
            for (Object item : (List<?>) value) {
                result.add(resolve(content, item));
            }
            return result;
        }
        return value;
    }

    /**
     * 值转文本：字符串原样返回，其他转为 JSON 文本
     */
    public static String toText(Object value) {
        // null stays null and text is returned as is; a map such as {a=1} becomes the JSON text
        // {"a":1}.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }
}
