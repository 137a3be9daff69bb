package com.lorrorix.common.util.tool.core.collection;

/**
 * 集合工具（Hutool）
 */
public class CollUtil extends cn.hutool.core.collection.CollUtil {
}
