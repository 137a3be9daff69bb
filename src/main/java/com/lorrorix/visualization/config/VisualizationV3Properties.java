package com.lorrorix.visualization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 代码可视化 V3 配置（由 VisualizationAutoConfig 注册），默认值无需配置即可使用。
 * <pre>
 * lorrorix:
 *   visualization:
 *     java-interpreter:
 *       max-code-length: 65536
 *       timeout-ms: 5000
 * </pre>
 */
@Data
@ConfigurationProperties(prefix = "lorrorix.visualization")
public class VisualizationV3Properties {

    /**
     * Defaults apply when the section is absent: 65536 bytes is 64 KiB, and 5000 ms is 5 seconds.
     */
    private JavaInterpreter javaInterpreter = new JavaInterpreter();

    @Data
    public static class JavaInterpreter {
        /** javaCode 最大字节数 */
        private int maxCodeLength = 65536;
        /** 执行超时（毫秒） */
        private long timeoutMs = 5000;
    }
}
