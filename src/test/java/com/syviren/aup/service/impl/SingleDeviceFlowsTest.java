package com.syviren.aup.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ServiceTestBase;
import com.syviren.aup.service.IProcessUpgrade;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Tasks whose devices are upgraded one by one, started by $0113 and moved on by the device's $0061. */
class SingleDeviceFlowsTest extends ServiceTestBase {

	@Autowired
	InheDlmsLocal inheDlmsLocal;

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
		String code = unique("T"), id = unique("D"), addr = unique("A");
		device(id, addr);
		taskDevice(code, id, "0", null);
		start(null, task(code, "9", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "|w", "|r", 1));
		JSONObject body = reply(take(m -> "$0069".equals(m.getString("cmd")) && addr.equals(m.getString("addr")), 30_000), "");
		body.getJSONArray("content").add(0, new JSONObject(Map.of("head", "malformed")));
		send(body);
		play(List.of(addr), device("R1", "R1=%s", "W1", "V2"), () -> finished(code, id));
		assertEquals("4", opStatus(code, id));
	}

	@Test
	void simpleFlowFailsOnceItsTriesAreSpent() throws Exception {
		assertEquals("5", upgrade("10", "RCMD:R1;WCMD:W1;UPGRADETIME:0", "0", "V2", 1, device("R1", "R1=%s", "W1", null)));
	}
}
