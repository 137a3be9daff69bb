/*
 * Holds the configuration keys a RabbitMQ producer node reads; only TOPIC is checked as required.
 */
package com.lorrorix.rabbitmq.constant;

/**
 * RabbitMQ 生产者配置项
 */
public class RabbitmqProducerConstant {

	public interface Conf {
		/**
		 * topic(必填)
		 */
		String TOPIC = "topic";

		/**
		 * 发送的值
		 */
		String VALUE = "value";

		/**
		 * tags(可以为空)
		 */
		String TAGS = "tags";

		/**
		 * uniqueid，唯一标识，唯一标识可传可不传
		 */
		String UNIQUEID = "uniqueid";
	}

}
