package com.lorrorix.common.util;

/**
 * 数字工具
 */
public class NumberUtils extends cn.hutool.core.util.NumberUtil {
}
