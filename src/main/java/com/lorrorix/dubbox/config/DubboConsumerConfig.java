/*
 * Registers a Dubbo ApplicationConfig for the consumer side of generic calls, under the
 * application name lorrorix-dubbo-consumer, with QoS turned off.
 */
package com.lorrorix.dubbox.config;

import com.alibaba.dubbo.config.ApplicationConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * dubbox 泛化调用的消费者应用配置（关闭 QoS，避免与本机 provider 的 QoS 端口冲突）
 */
@Configuration
public class DubboConsumerConfig {

    /**
     * Spring names the bean after this method; the Dubbo application name is the constructor
     * argument below.
     */
    @Bean
    public ApplicationConfig lorrorixDubboConsumerConfig() {
        ApplicationConfig applicationConfig = new ApplicationConfig("lorrorix-dubbo-consumer");
        applicationConfig.setQosEnable(false);
        return applicationConfig;
    }
}
