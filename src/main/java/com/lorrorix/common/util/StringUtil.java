package com.lorrorix.common.util;

/**
 * 字符串工具
 */
public class StringUtil extends cn.hutool.core.util.StrUtil {
}
