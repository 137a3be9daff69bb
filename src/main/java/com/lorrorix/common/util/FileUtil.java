/*
 * Chooses a file name: the given name when autoCover is true, otherwise a random simple UUID
 * followed by the original extension.
 */
package com.lorrorix.common.util;

import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.util.tool.core.util.IdUtil;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 获取新文件名
     * @param autoCover 是否自动覆盖同名文件：是则沿用原文件名，否则生成保留扩展名的唯一文件名
     * @param fileName 原文件名
     */
    public static String getNewFileName(Boolean autoCover, String fileName) {
        if (Boolean.TRUE.equals(autoCover)) {
            return fileName;
        }
        // Example: "a.tar.gz" keeps ".gz", while a null name or a name without a dot gets no
        // extension; with autoCover true, a null name is returned as null.
        int index = fileName == null ? -1 : fileName.lastIndexOf(StrSplit.P);
        return IdUtil.fastSimpleUUID() + (index == -1 ? "" : fileName.substring(index));
    }
}
