/*
 * Spring Boot entry point: starts the application context with scheduled tasks enabled, scanning
 * com.lorrorix and every package below it for components.
 */
package com.lorrorix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Lorrorix 低代码平台启动类：扫描 com.lorrorix 下的所有模块
 */
@SpringBootApplication
@EnableScheduling
public class LorrorixApplication {

    public static void main(String[] args) {
        // Command-line arguments are passed through so Spring can read them as configuration
        // overrides.
        SpringApplication.run(LorrorixApplication.class, args);
    }
}
