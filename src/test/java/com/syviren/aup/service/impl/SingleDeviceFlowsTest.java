package com.syviren.aup.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ServiceTestBase;
import com.syviren.aup.service.IProcessUpgrade;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Tasks whose devices are upgraded one by one, started by $0113 and moved on by the device's $0061. */
class SingleDeviceFlowsTest extends ServiceTestBase {

	@Autowired
	InheDlmsLocal inheDlmsLocal;
	@Autowired
	WangaoLocal wangaoLocal;
	@Autowired
	StringRedisTemplate redis;

	/** Runs a one-device task of upgType with the device until the task closes; gives the device's status. */
	private String upgrade(String upgType, String v1, String type, String version, int tryTimes, BiFunction<String, String, String> device) throws Exception {
		return upgrade(null, upgType, v1, type, version, tryTimes, device);
	}

	/** As above; a flow given here is started through its bean. */
	private String upgrade(IProcessUpgrade flow, String upgType, String v1, String type, String version, int tryTimes, BiFunction<String, String, String> device) throws Exception {
		String code = unique("T"), id = unique("D"), addr = unique("A");
		device(id, addr);
		JSONObject task = task(code, upgType, v1, "|w", "|r", tryTimes);
		task.put("version", version);
		taskDevice(code, id, type, null);

		start(flow, task);
		play(List.of(addr), device, () -> finished(code, id));
		return opStatus(code, id);
	}

	/** Starts a one-device task of upgType by $0113; gives its code, device id and device address. */
	private String[] startOne(String upgType, String v1) throws Exception {
		String code = unique("T"), id = unique("D"), addr = unique("A");
		device(id, addr);
		taskDevice(code, id, "0", null);
		start(null, task(code, upgType, v1, "|w", "|r", 0));
		return new String[] { code, id, addr };
	}

	/** The next command sent to addr, waiting up to ms. */
	private JSONObject next(String addr, long ms) {
		return take(m -> addr.equals(m.getString("addr")), ms);
	}

	@Test
	void simpleFlow() throws Exception {
		assertEquals("4", upgrade("9", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 1, device("R1", "R1=%s", "W1", "V2")));
	}

	@Test
	void processGPRS() throws Exception {
		assertEquals("4", upgrade("7", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 0, device("R1", "R1=%s", "W1", "V2")));
	}

	@Test
	void concentrator() throws Exception {
		assertEquals("4", upgrade("16", "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0", "0", "V2", 0, device("R1", "R1=a;b;%s", "W1", "V2")));
	}

	@Test
	void wangaoLocal() throws Exception {
		assertEquals("4", upgrade("18", "UPGRADETIME:0", "0", "V2", 0, device("CONWG103", "CONWG103=%s/", "CONWG101W", "V2")));
	}

	@Test
	void wasionLocal() throws Exception {
		assertEquals("4", upgrade("20", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 0, device("R1", "R1=%s", "W1", "V2")));
	}

	@Test
	void kaifaLocal() throws Exception {
		assertEquals("4", upgrade("23", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 0, device("R1", "R1=%s", "W1", "V2")));
	}

	/** A device that reads back its old version is written again, and fails once tryTimes is spent. */
	@Test
	void kaifaLocalFailsWhenTheDeviceKeepsItsVersion() throws Exception {
		assertEquals("5", upgrade("23", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 1, device("R1", "R1=%s", "W1", null)));
	}

	/** A device that reads back its old version is read again, and fails once tryTimes is spent. */
	@Test
	void wasionLocalFailsWhenTheDeviceKeepsItsVersion() throws Exception {
		assertEquals("5", upgrade("20", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 1, device("R1", "R1=%s", "W1", null)));
	}

	@Test
	void process025() throws Exception {
		assertEquals("4", upgrade("25", "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0", "1", "ABCDEFGHIJ", 0,
				device("R1", "R1=%s00000000-b", "W1", "ABCDEFGHIJ")));
	}

	@Test
	void process030() throws Exception {
		assertEquals("4", upgrade("30", "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0", "1", "V2", 0, device("R1", "R1=%s", "W1", "V2")));
	}

	@Test
	void inheDlmsLocal() throws Exception {
		assertEquals("4", upgrade(inheDlmsLocal, "9", "WCMD:W1;UPGRADETIME:0", "0", "V2", 0, (field, params) -> "W1".equals(field) ? "V2" : ""));
	}

	/** A reply that follows an unroutable one in the same $0061 still moves its flow on. */
	@Test
	void simpleFlowTakesAReplyAfterAMalformedOne() throws Exception {
		String[] task = startOne("9", "RCMD:R1;WCMD:W1;UPGRADETIME:0");
		String code = task[0], id = task[1], addr = task[2];
		JSONObject body = reply(next(addr, 30_000), "");
		body.getJSONArray("content").add(0, new JSONObject(Map.of("head", "malformed")));
		send(body);
		play(List.of(addr), device("R1", "R1=%s", "W1", "V2"), () -> finished(code, id));
		assertEquals("4", opStatus(code, id));
	}

	/** A device that answers every command with result F gets status 5. */
	@Test
	void failedRepliesFailTheDevice() throws Exception {
		String v1 = "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0";
		assertEquals("5", upgrade("16", v1, "0", "V2", 0, (field, params) -> null));
		assertEquals("5", upgrade("18", v1, "0", "V2", 0, (field, params) -> null));
		assertEquals("5", upgrade("20", v1, "0", "V2", 0, (field, params) -> null));
		assertEquals("5", upgrade("23", v1, "0", "V2", 0, (field, params) -> null));
		assertEquals("5", upgrade("25", v1, "1", "ABCDEFGHIJ", 0, (field, params) -> "R1".equals(field) ? null : ""));
		assertEquals("5", upgrade("30", v1, "1", "V2", 0, (field, params) -> "R1".equals(field) ? null : ""));
	}

	/** A version shorter than the ten characters that type 25 compares is read as another version. */
	@Test
	void process025TakesAShortVersion() throws Exception {
		assertEquals("4", upgrade("25", "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0", "1", "ABCDEFGHIJ", 0,
				device("R1", "R1=%s", "W1", "ABCDEFGHIJ")));
	}

	@Test
	void inheDlmsLocalFailsOnceItsTriesAreSpent() throws Exception {
		assertEquals("5", upgrade(inheDlmsLocal, "9", "WCMD:W1;UPGRADETIME:0", "0", "V2", 1, (field, params) -> "V1"));
	}

	/** Two tasks of types 17 and 18 at once: each device gets the commands of its own task's type. */
	@Test
	void wangaoLocalTasksKeepTheirOwnCommands() throws Exception {
		String id17 = unique("D"), addr17 = unique("A"), id18 = unique("D"), addr18 = unique("A");
		String code17 = unique("T"), code18 = unique("T");
		device(id17, addr17);
		device(id18, addr18);
		JSONObject task17 = task(code17, "17", "UPGRADETIME:0", "|w", "|r", 0), task18 = task(code18, "18", "UPGRADETIME:0", "|w", "|r", 0);
		taskDevice(code17, id17, "0", null);
		taskDevice(code18, id18, "0", null);
		start(wangaoLocal, task17);
		start(wangaoLocal, task18);
		play(List.of(addr17), device("CONWG003", "CONWG003=%s/", "CONWG001W", "V2"), () -> finished(code17, id17));
		assertEquals("4", opStatus(code17, id17));
	}

	/** A stop written to the stored task while the flow waits to read the version again ends the flow. */
	@Test
	void stopWhileWaitingIsKept() throws Exception {
		stopWhileWaiting("16", "R1=a;b;V1");
		stopWhileWaiting("30", "R1=V1");
	}

	private void stopWhileWaiting(String upgType, String readAnswer) throws Exception {
		String addr = startOne(upgType, "RCMD:R1;WCMD:W1;UPGRADETIME:4;FAILTRYTIMES:1;FAILSLEEP:0")[2];
		send(reply(next(addr, 30_000), readAnswer));
		send(reply(next(addr, 30_000), ""));
		Thread.sleep(1500);
		JSONObject stored = JSONObject.parseObject(redis.opsForValue().get("UPGRADE" + addr));
		stored.put("stop", true);
		redis.opsForValue().set("UPGRADE" + addr, stored.toJSONString());

		assertNull(next(addr, 6_000));
		assertTrue(JSONObject.parseObject(redis.opsForValue().get("UPGRADE" + addr)).getBoolean("stop"));
	}

	/** A second copy of the reply to the write, arriving while the flow waits, starts no second read. */
	@Test
	void concentratorTakesARepeatedReplyOnce() throws Exception {
		String[] task = startOne("16", "RCMD:R1;WCMD:W1;UPGRADETIME:2;FAILTRYTIMES:1;FAILSLEEP:0");
		String code = task[0], id = task[1], addr = task[2];
		send(reply(next(addr, 30_000), "R1=a;b;V1"));
		JSONObject written = reply(next(addr, 30_000), "");
		send(written);
		Thread.sleep(500);
		send(written);

		send(reply(next(addr, 30_000), "R1=a;b;V2"));
		assertNull(next(addr, 4_000));
		await(() -> finished(code, id), 10_000);
		assertEquals("4", opStatus(code, id));
	}

	@Test
	void simpleFlowFailsOnceItsTriesAreSpent() throws Exception {
		assertEquals("5", upgrade("10", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 1, device("R1", "R1=%s", "W1", null)));
	}
}
