/*
 * Starts a RocketMQ push consumer once the application is ready, subscribed to the configured
 * topic and tag expression, and routes each message body to a processor bean chosen by its cmd
 * field. Spring fills processors with every IMessageProcessorCmd bean keyed by bean name, and
 * dispatch turns the cmd into such a name. The messages of a delivered batch are dispatched in
 * order and the batch is always acknowledged. The consumer is shut down with the context.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Takes this service's messages from the topic and hands each body to the processor of its cmd:
 * "$0113" goes to the bean "subscribeCmd0113", and so on.
 */
@Component
public class ConsumerNode {

	private static final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);

	@Value("${inhe.rocketmq.namesrvAddr}")
	private String namesrvAddr;
	@Value("${inhe.rocketmq.consumerGroup}")
	private String consumerGroup;
	/**
	 * Defaults to topic ws_node and tag inhe-ami-aup when the properties are unset.
	 */
	@Value("${inhe.rocketmq.topic:ws_node}")
	private String topic;
	@Value("${inhe.rocketmq.tags:inhe-ami-aup}")
	private String tags;
	@Autowired
	private Map<String, IMessageProcessorCmd> processors;

	private DefaultMQPushConsumer consumer;

	/**
	 * Runs on ApplicationReadyEvent rather than at construction, so messages arrive only after the
	 * processor beans exist and the context is fully up.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void start() throws Exception {
		consumer = new DefaultMQPushConsumer(consumerGroup);
		consumer.setNamesrvAddr(namesrvAddr);
		consumer.subscribe(topic, tags);
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
			for (MessageExt msg : msgs) {
				dispatch(new String(msg.getBody(), StandardCharsets.UTF_8));
			}
			// Acknowledges every time, since dispatch catches all failures; a failed message is
			// logged, not redelivered.
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
	}

	private void dispatch(String body) {
		try {
			JSONObject msgBody = JSON.parseObject(body);
			String cmd = msgBody.getString("cmd");
			// Strips every "$" and prefixes subscribeCmd, so "$0061" becomes "subscribeCmd0061"; a
			// missing cmd or an unknown bean name gives null and the body is skipped.
			IMessageProcessorCmd processor = cmd == null ? null : processors.get("subscribeCmd" + cmd.replace("$", ""));
			if (processor == null) {
				logger.warn("No processor for cmd {}, skipped: {}", cmd, body);
				return;
			}
			processor.process(msgBody);
		} catch (Exception e) {
			logger.error("message failed: " + body, e);
		}
	}

	@PreDestroy
	public void shutdown() {
		// start may never have run, for example when the context closes before it became ready.
		if (consumer != null) {
			consumer.shutdown();
		}
	}
}
