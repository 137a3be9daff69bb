/*
 * Holds the platform version in a static field. The field starts as 1.0.0 and is overwritten by
 * Spring from lorrorix.version (default 1.0.0) when the bean is wired. Before that, the getter
 * returns the starting value.
 */
package com.lorrorix.manager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台版本（lorrorix.version）
 */
@Component
public class VersionManager {

    private static String manateeVersion = "1.0.0";

    @Value("${lorrorix.version:1.0.0}")
    public void setManateeVersion(String version) {
        manateeVersion = version;
    }

    public static String getmanateeVersion() {
        return manateeVersion;
    }
}
