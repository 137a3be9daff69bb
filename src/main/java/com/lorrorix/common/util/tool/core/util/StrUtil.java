package com.lorrorix.common.util.tool.core.util;

/**
 * 字符串工具（Hutool）
 */
public class StrUtil extends cn.hutool.core.util.StrUtil {
}
