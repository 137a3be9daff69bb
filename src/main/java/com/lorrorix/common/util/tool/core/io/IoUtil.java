package com.lorrorix.common.util.tool.core.io;

/**
 * IO 工具（Hutool）
 */
public class IoUtil extends cn.hutool.core.io.IoUtil {
}
