package com.lorrorix.common.util.tool.core.collection;

/**
 * 集合工具（Hutool）
 */
public class CollectionUtil extends cn.hutool.core.collection.CollectionUtil {
}
