package com.lorrorix.common.util.tool.core.io;

/**
 * 文件工具（Hutool）
 */
public class FileUtil extends cn.hutool.core.io.FileUtil {
}
