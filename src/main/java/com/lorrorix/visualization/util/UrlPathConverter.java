/*
 * Single static helper that turns an entry URL into an underscore name.
 */
package com.lorrorix.visualization.util;

/**
 * 入口 URL 转下划线命名，如 /user/query → user_query，用作图名称和模块编码。
 */
public final class UrlPathConverter {

    private UrlPathConverter() {
    }

    public static String toUnderscoreName(String url) {
        if (url == null) {
            return "";
        }
        // Runs of characters outside [A-Za-z0-9_] collapse to one '_', then leading and trailing
        // underscores are removed: " /user/query/ " → "/user/query/" → "_user_query_" →
        // "user_query".
        return url.trim().replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("^_+|_+$", "");
    }
}
