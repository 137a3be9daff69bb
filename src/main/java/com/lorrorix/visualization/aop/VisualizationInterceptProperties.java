package com.lorrorix.visualization.aop;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 方法级拦截配置。
 * <p>
 * 客户端 application.yml：
 * <pre>
 * lorrorix:
 *   visualization:
 *     intercept:
 *       enabled: true
 *       project-id: 1234
 * </pre>
 */
@Data
@Component
@ConfigurationProperties(prefix = "lorrorix.visualization.intercept")
public class VisualizationInterceptProperties {

    /**
     * Interception stays off unless the client sets enabled to true.
     */
    private boolean enabled = false;

    /**
     * Null when project-id is not configured.
     */
    private Long projectId;
}
