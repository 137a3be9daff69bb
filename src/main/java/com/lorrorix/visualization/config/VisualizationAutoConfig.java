/*
 * Spring configuration that scans the whole com.lorrorix.visualization package and registers
 * VisualizationV3Properties. Its static initializer runs when the class is loaded and, on Windows
 * only, sets the JDK's unix-domain socket temp directory.
 */
package com.lorrorix.visualization.config;

import java.io.File;
import java.util.Locale;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 代码可视化默认配置。
 * <p>
 * 仅扫描 visualization 包，不做业务编排。
 */
@Configuration
@ComponentScan("com.lorrorix.visualization")
@EnableConfigurationProperties(VisualizationV3Properties.class)
public class VisualizationAutoConfig {

    static {
        // Windows 下未指定 jdk.net.unixdomain.tmpdir 时，使用系统盘下可写的 tmp 目录
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            // A value that is already set is left untouched.
            String existing = System.getProperty("jdk.net.unixdomain.tmpdir");
            if (existing == null) {
                String dir = System.getenv("SystemDrive");
                // Without SystemDrive the directory becomes C:\tmp.
                if (dir == null) dir = "C:";
                File tmpDir = new File(dir + "\\tmp");
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs();
                }
                // Checked after mkdirs because creation can fail; the property is set only when
                // the path really is a directory.
                if (tmpDir.isDirectory()) {
                    System.setProperty("jdk.net.unixdomain.tmpdir", tmpDir.getAbsolutePath());
                }
            }
        }
    }
}
