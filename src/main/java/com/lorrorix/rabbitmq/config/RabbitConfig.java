/*
 * Declares one durable queue bean, and its name is the constant the producer sends to.
 */
package com.lorrorix.rabbitmq.config;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 队列配置
 */
@Configuration
public class RabbitConfig {

	public static final String MESSAGE_QUEUE_NAME = "lorrorix_message_queue";

	@Bean
	public Queue messageQueue() {
		return QueueBuilder.durable(MESSAGE_QUEUE_NAME).build();
	}

}
