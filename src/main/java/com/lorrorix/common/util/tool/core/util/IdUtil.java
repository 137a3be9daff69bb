package com.lorrorix.common.util.tool.core.util;

/**
 * ID 工具（Hutool）
 */
public class IdUtil extends cn.hutool.core.util.IdUtil {
}
