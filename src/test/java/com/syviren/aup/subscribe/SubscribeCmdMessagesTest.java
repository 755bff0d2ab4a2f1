/*
 * Checks how the service handles concentrator reports ($0052) and field commands ($0069), sent as
 * broker messages or posted to /api/dal/SubscribeCmd0069. Each test uses unique task, device and
 * command codes, sends one message, then waits on the database, Redis or outgoing messages for the
 * effect.
 */
package com.syviren.aup.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ServiceTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/** $0052 and $0069 arriving as messages on the broker. */
class SubscribeCmdMessagesTest extends ServiceTestBase {

	@Autowired
	StringRedisTemplate redis;
	@Autowired
	TestRestTemplate rest;

	@Test
	void concentratorReportFinishesItsMeters() throws Exception {
		String code = unique("T");
		String m1 = unique("M"), m2 = unique("M");
		device(m1, m1);
		device(m2, m2);
		task(code, "01", "RCMD:R", "", "", 0);
		taskDevice(code, m1, "0", "C01");
		taskDevice(code, m2, "0", "C01");
		JSONObject content = new JSONObject();
		content.put("type", "5");
		// After five filler fields comes a "/"-separated list of device,code pairs; the first
		// names a device outside the task, m1 carries 6 and m2 carries 3.
		content.put("data", "a|b|c|d|e|" + unique("NODEVICE") + ",6/" + m1 + ",6/" + m2 + ",3");
		JSONObject body = new JSONObject();
		body.put("cmd", "$0052");
		body.put("content", content);

		send(body);

		// Handling is asynchronous, so the test waits for the task to close before reading device
		// rows.
		await(() -> "4".equals(taskRow(code).get("STATUS")), 30_000);
		assertEquals("4", opStatus(code, m1));
		assertEquals("5", opStatus(code, m2));
		assertEquals("4", taskRow(code).get("STATUS"));
		// Still two rows, so the report's unknown device added none.
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM amr_upgrade_task_devices WHERE CODE = ?", Integer.class, code));
	}

	private JSONObject command(String addr, String code) {
		JSONObject field = new JSONObject();
		field.put("code", code);
		field.put("head", "inhe-ami-aup/test/2");
		field.put("field", "01100102");
		field.put("cycle", 5);
		field.put("times", 3);
		JSONObject body = new JSONObject();
		body.put("cmd", "$0069");
		body.put("addr", addr);
		body.put("field_json", field.toString());
		return body;
	}

	@Test
	void commandIsStoredAndAnsweredWithItsFieldData() throws Exception {
		String addr = unique("A"), code = unique("C");

		send(command(addr, code));

		// Matching on the command's code picks only this test's answer.
		JSONObject reply = take(m -> "$0061".equals(m.getString("cmd"))
				&& code.equals(m.getJSONArray("content").getJSONObject(0).getString("cmd")), 30_000);
		assertNotNull(reply);
		JSONObject result = reply.getJSONArray("content").getJSONObject(0);
		assertEquals(addr, result.getString("dev"));
		assertEquals("S", result.getString("result"));
		assertEquals("01100102=List", result.getString("data"));
		JSONObject stored = JSONObject.parseObject(redis.opsForValue().get("CMD_INFO" + code));
		assertEquals(addr, stored.getJSONObject("dev").getString("addr"));
		// The stored expiry is 25, and the key's TTL must match it.
		assertEquals(25, stored.getIntValue("expire"));
		long ttl = redis.getExpire("CMD_INFO" + code, TimeUnit.MINUTES);
		// TTL is read in whole minutes, so the lower bound allows for time passed since storing.
		assertTrue(ttl > 20 && ttl <= 25, "expiry " + ttl);
	}

	@Test
	void commandWithoutAddressIsDropped() throws Exception {
		String code = unique("C");

		// The endpoint still answers "success" for an empty address, so only the missing Redis
		// entry and the absent reply within 3 s show it was dropped.
		assertEquals("success", rest.postForObject("/api/dal/SubscribeCmd0069", command("", code).toString(), String.class));

		assertNull(redis.opsForValue().get("CMD_INFO" + code));
		assertNull(take(m -> "$0061".equals(m.getString("cmd"))
				&& code.equals(m.getJSONArray("content").getJSONObject(0).getString("cmd")), 3_000));
	}
}
