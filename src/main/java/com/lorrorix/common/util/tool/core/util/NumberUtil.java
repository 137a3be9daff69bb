package com.lorrorix.common.util.tool.core.util;

/**
 * 数字工具（Hutool）
 */
public class NumberUtil extends cn.hutool.core.util.NumberUtil {
}
