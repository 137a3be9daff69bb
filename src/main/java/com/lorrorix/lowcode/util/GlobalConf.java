/*
 * Keeps the temp directory in a static field so callers need no injection. It starts as a lorrorix
 * folder under java.io.tmpdir and is replaced when Spring injects a non-empty
 * lorrorix.temp-directory.
 */
package com.lorrorix.lowcode.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 全局配置
 */
@Component
public class GlobalConf {

    /** 临时文件目录（lorrorix.temp-directory） */
    public static String TEMP_DIRECTORY = System.getProperty("java.io.tmpdir") + "/lorrorix";

    @Value("${lorrorix.temp-directory:}")
    public void setTempDirectory(String tempDirectory) {
        // The property defaults to an empty string, which keeps the tmpdir-based path.
        if (!tempDirectory.isEmpty()) {
            TEMP_DIRECTORY = tempDirectory;
        }
    }
}
