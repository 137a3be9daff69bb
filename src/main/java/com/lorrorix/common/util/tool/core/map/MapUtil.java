package com.lorrorix.common.util.tool.core.map;

/**
 * Map 工具（Hutool）
 */
public class MapUtil extends cn.hutool.core.map.MapUtil {
}
