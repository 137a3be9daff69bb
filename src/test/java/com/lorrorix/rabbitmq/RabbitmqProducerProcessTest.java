/*
 * Runs rabbitmqProducer steps through ModularityManager and reads the queue declared by
 * RabbitConfig to see what was published. Before each test the module rows for project 9009 are
 * stored again and the queue is deleted, so no message from an earlier test is waiting in it.
 */
package com.lorrorix.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.web.manager.ModularityManager;
import com.lorrorix.rabbitmq.config.RabbitConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class RabbitmqProducerProcessTest {

	private static final long PROJECT = 9009L;

	@Autowired
	private ModularityManager modularityManager;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private RabbitTemplate rabbitTemplate;

	@Autowired
	private AmqpAdmin amqpAdmin;

	@Autowired
	private CachingConnectionFactory connectionFactory;

	@BeforeEach
	void modules() {
		jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
		// topic, uniqueid and value fields come from parameters and tags from a header; noTopic
		// leaves topic out altogether.
		store("send", "[{'name':'rabbitmqProducer','conf':{'topic':'${topic}','tags':'${headers.tags}','uniqueid':'${id}',"
				+ "'value':{'name':'${name}','qty':'${qty}'}}}]");
		store("noTopic", "[{'name':'rabbitmqProducer','conf':{'tags':'t','value':{'name':'${name}'}}}]");
		// 删除队列并断开连接：重新连接时由 RabbitConfig 的 Queue bean 重新声明
		amqpAdmin.deleteQueue(RabbitConfig.MESSAGE_QUEUE_NAME);
		connectionFactory.resetConnection();
	}

	private void store(String code, String processConf) {
		jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
				PROJECT, code, JSON.parse(processConf, Feature.OrderedField).toString());
	}

	@Test
	void moduleSendsValueWithTopicAndUniqueidToQueue() {
		// Headers are null, so ${headers.tags} resolves to nothing.
		ModularityResult result = modularityManager.executionModule(PROJECT, "send",
				JSON.parseObject("{'topic':'orders','id':'o-1','name':'pen','qty':3}"), null);
		assertTrue(result.isSuccess(), result.getMsg());
		// tags 为空（无此请求头）时不带 _tags
		assertEquals("{\"name\":\"pen\",\"qty\":3,\"_uniqueid\":\"o-1\",\"_topic\":\"orders\"}",
				rabbitTemplate.receiveAndConvert(RabbitConfig.MESSAGE_QUEUE_NAME, 5000));
	}

	@Test
	void missingTopicIsConfErrorAndSendsNothing() {
		ModularityResult result = modularityManager.executionModule(PROJECT, "noTopic", JSON.parseObject("{'name':'pen'}"), null);
		assertFalse(result.isSuccess());
		assertEquals("conf_error", result.getCode());
		// The short wait returns null when the queue stays empty, showing nothing was sent.
		assertNull(rabbitTemplate.receiveAndConvert(RabbitConfig.MESSAGE_QUEUE_NAME, 500));
	}
}
