package com.lorrorix.process.util;

/**
 * 字符串工具
 */
public class StringUtil extends cn.hutool.core.util.StrUtil {
}
