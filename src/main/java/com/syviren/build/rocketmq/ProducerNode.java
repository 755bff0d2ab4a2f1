/*
 * Builds and starts one RocketMQ producer for the configured group and name server when the bean
 * is created, sends messages through it synchronously, and shuts it down with the context.
 */
package com.syviren.build.rocketmq;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The service's RocketMQ producer, started with the service.
 */
@Component
public class ProducerNode {

	@Value("${inhe.rocketmq.namesrvAddr}")
	private String namesrvAddr;
	@Value("${inhe.rocketmq.producerGroup}")
	private String producerGroup;

	private DefaultMQProducer producer;

	/**
	 * Runs at bean creation so the producer is started before another bean can call send; a
	 * failure here fails context startup.
	 */
	@PostConstruct
	public void start() throws Exception {
		producer = new DefaultMQProducer(producerGroup);
		producer.setNamesrvAddr(namesrvAddr);
		producer.start();
	}

	/**
	 * Blocks until the broker answers and returns its SendResult; send errors reach the caller as
	 * exceptions.
	 */
	public SendResult send(Message msg) throws Exception {
		return producer.send(msg);
	}

	@PreDestroy
	public void shutdown() {
		producer.shutdown();
	}
}
