/*
 * Reports whether text parses with fastjson into an object or array; null, scalars such as "1",
 * and unparsable text give false.
 */
package com.lorrorix.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具
 */
public class JSONUtils {

    /**
     * 是否为 JSON 对象或数组文本
     */
    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        try {
            return JSON.parse(text) instanceof JSON;
        } catch (Exception e) {
            return false;
        }
    }
}
