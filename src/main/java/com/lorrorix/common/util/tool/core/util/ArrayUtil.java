package com.lorrorix.common.util.tool.core.util;

/**
 * 数组工具（Hutool）
 */
public class ArrayUtil extends cn.hutool.core.util.ArrayUtil {
}
