package com.lorrorix.common.util.tool.core.date;

/**
 * 日期工具（Hutool）
 */
public class DateUtil extends cn.hutool.core.date.DateUtil {
}
