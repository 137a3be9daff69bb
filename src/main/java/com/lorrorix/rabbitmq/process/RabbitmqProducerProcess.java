/*
 * Builds a JSON message from a process node's input and configuration and publishes it to the one
 * queue named in RabbitConfig. It requires topic, resolves topic, tags and uniqueid through
 * variable substitution, and copies the input map into an ordered JSON object. Non-blank resolved
 * values are added under underscore-prefixed keys before the text is sent. A failed send becomes a
 * BizException.
 */
package com.lorrorix.rabbitmq.process;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.rabbitmq.config.RabbitConfig;
import com.lorrorix.rabbitmq.constant.RabbitmqProducerConstant;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Service;

/**
 * 将消息发送到 RabbitMQ 队列的流程节点
 */
@Service
public class RabbitmqProducerProcess implements IProcess {

	private Logger log = LoggerFactory.getLogger(RabbitmqProducerProcess.class);

	@Resource
	private ProcessConfUtil processConfUtil;
	
	@Resource
	private VariableUtil variableUtil;
	
	@Resource
	private IInputUtil inputUtil;
	
	@Resource
	private RabbitTemplate rabbitTemplate;

	@Override
	public void process(ProcessContent content) throws BizException {
		processConfUtil.checkConf(content, new String[]{RabbitmqProducerConstant.Conf.TOPIC});
		String topic = variableUtil.calVarInConf(content, RabbitmqProducerConstant.Conf.TOPIC);
		String tags  = variableUtil.calVarInConf(content, RabbitmqProducerConstant.Conf.TAGS);
		String uniqueid  = variableUtil.calVarInConf(content, RabbitmqProducerConstant.Conf.UNIQUEID);
		
		//message
		Map value = inputUtil.getHandleObject(content, RabbitmqProducerConstant.Conf.VALUE);
		// Passing true keeps insertion order, so input fields come first, then _uniqueid, _topic
		// and _tags; a same-named input key is overwritten.
		JSONObject valueJson = new JSONObject(true);
		valueJson.putAll(value);
		//uniqueid
		if(StringUtil.isNotBlank(uniqueid)){
			valueJson.put("_uniqueid", uniqueid);
		}
		//topic
		if(StringUtil.isNotBlank(topic)){
			// The topic travels only inside the message body, so every message lands in the same
			// queue whatever its topic or tags.
			valueJson.put("_topic", topic);
		}
		//tags
		if(StringUtil.isNotBlank(tags)){
			valueJson.put("_tags", tags);
		}

		// commit
		try {
			// The queue name is passed as the routing key, and the body is the JSON string rather
			// than the map.
			rabbitTemplate.convertAndSend(RabbitConfig.MESSAGE_QUEUE_NAME, valueJson.toJSONString());
			log.warn("rabbitmq producer success");
		} catch(Exception e) {
			// Any exception from the send surfaces as a SYSTEM_ERROR BizException with this fixed
			// message.
			throw new BizException(ResultCode.SYSTEM_ERROR, "rabbitmq producer error");
		}
	}

	@Override
	public String getName() {
		return "rabbitmqProducer";
	}

}
