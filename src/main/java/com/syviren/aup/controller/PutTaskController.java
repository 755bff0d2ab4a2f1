/*
 * Exposes three POST endpoints under /api/dal. Each one parses the raw request body as JSON and
 * passes the object to the process method of one injected subscriber. It answers with the plain
 * text "success", or, when processing throws, with the exception message after printing the stack
 * trace.
 */
package com.syviren.aup.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.subscribe.SubscribeCmd0061;
import com.syviren.aup.subscribe.SubscribeCmd0069;
import com.syviren.aup.subscribe.SubscribeCmd0113;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Mapper
@RestController
@RequestMapping("/api/dal")
public class PutTaskController {
	
	@Autowired SubscribeCmd0113 sub0113;
	@Autowired SubscribeCmd0069 sub0069;
	@Autowired SubscribeCmd0061 sub0061;
	
	@PostMapping("/SubscribeCmd0113")
	public String SubscribeCmd0113(@RequestBody String jsonData) {
		String result = "success";
		// Parsing sits outside the try block, so a body that is not valid JSON throws out of the
		// method instead of becoming the returned text.
		JSONObject root = JSON.parseObject(jsonData);
		try {
			sub0113.process(root);
		} catch (Exception e) {
			// An exception that carries no message makes the response body null instead of an
			// error string.
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
	
	@PostMapping("/SubscribeCmd0061")
	public String SubscribeCmd0061(@RequestBody String jsonData) {
		String result = "success";
		JSONObject root = JSON.parseObject(jsonData);
		try {
			sub0061.process(root);
		} catch (Exception e) {
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
	
	@PostMapping("/SubscribeCmd0069")
	public String SubscribeCmd0069(@RequestBody String jsonData) {
		String result = "success";
		JSONObject root = JSON.parseObject(jsonData);
		try {
			sub0069.process(root);
		} catch (Exception e) {
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
}
