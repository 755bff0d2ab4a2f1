/*
 * Publishes a $0069 command for one device address to RocketMQ through the injected producer,
 * wrapping the caller's field JSON in a signed envelope. A non-OK send status or any exception is
 * only logged, so callers get no sign that delivery failed.
 */
package com.syviren.aup.other;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CmdService {

	private static final Logger logger = LoggerFactory.getLogger(CmdService.class);
	
	@Autowired ProducerNode producerNode;
	/**
	 * 0069
	 */
	public void sendToCmd(String addr,JSONObject fieldJson){
		try {
			JSONObject body = new JSONObject();
			body.put("cmd", "$0069");
			body.put("source", "inhe-ami-aup");
			body.put("addr", addr);
			body.put("field_json", fieldJson.toString());
			body.put("timestamp", System.currentTimeMillis());
			// The MD5 digest covers the JSON text of every field put above, and it is computed
			// before the sign key itself is added.
			body.put("sign", DigestUtils.md5Hex(body.toString()));
			
			// Topic ws_node, tag inhe-ami-center and a key generated by CodeUtil; the body bytes
			// use the platform default charset.
			Message msg_obj = new Message("ws_node", "inhe-ami-center",CodeUtil.getMqCode(), body.toString().getBytes());
			SendResult result = producerNode.send(msg_obj);
			if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
				logger.info("sendToCmd->{}",body);
			} else {
				logger.error("sendToCmd fail: {} -> {}", result, body);
			}
		} catch (Exception e) {
			logger.error("sendToCmd error:",e);
		}
	}
	
}
