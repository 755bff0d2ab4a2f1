package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * Handles one message body of the cmd that the bean serves.
 */
public interface IMessageProcessorCmd {

	public String process(JSONObject msgBody);
}
