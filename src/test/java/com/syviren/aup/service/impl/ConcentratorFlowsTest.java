package com.syviren.aup.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.ServiceTestBase;
import com.syviren.aup.service.IProcessUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tasks that upgrade the meters behind a concentrator: one concentrator row (TYPE 1) and its
 * meter's row (TYPE 0), started by $0113 and moved on by the concentrator's $0061.
 */
class ConcentratorFlowsTest extends ServiceTestBase {

	private static final String PARAMS = "RCMD:R1;WCMD:W1;UPGRADETIME:0;FAILTRYTIMES:1;FAILSLEEP:0;DC:1";

	@Autowired
	InheDlmsRemote inheDlmsRemote;

	private String code, concentrator, meter, concentratorAddress;
	private final List<String> meters = new ArrayList<>();

	/** Starts the task and plays the concentrator and its meter until done holds. */
	private void run(IProcessUpgrade flow, String upgType, String v1, BiFunction<String, String, String> device, BooleanSupplier done) throws Exception {
		run(flow, upgType, v1, 1, device, done);
	}

	/** As above with meterCount meters; meter is the last of them. */
	private void run(IProcessUpgrade flow, String upgType, String v1, int meterCount, BiFunction<String, String, String> device, BooleanSupplier done) throws Exception {
		code = unique("T");
		concentrator = unique("C");
		concentratorAddress = unique("CA");
		device(concentrator, concentratorAddress);
		JSONObject task = task(code, upgType, v1, "w0|w1|w2|w3", "|r", 1);
		taskDevice(code, concentrator, "1", null);
		List<String> addresses = new ArrayList<>(List.of(concentratorAddress));
		meters.clear();
		for (int i = 0; i < meterCount; i++) {
			meter = unique("M");
			String meterAddress = unique("MA");
			device(meter, meterAddress);
			taskDevice(code, meter, "0", concentrator);
			meters.add(meter);
			addresses.add(meterAddress);
		}
		start(flow, task);
		play(addresses, device, done);
	}

	/** Runs a flow that writes rows: the meter ends with status 4 and its concentrator row counts it. */
	private void upgradesMeter(IProcessUpgrade flow, String upgType, BiFunction<String, String, String> device) throws Exception {
		run(flow, upgType, PARAMS, device, () -> opStatus(code, meter) != null && opStatus(code, meter).matches("[45]")
				&& deviceRow(code, concentrator).get("S_COUNT") != null);
		assertEquals("4", opStatus(code, meter));
		Map<String, Object> row = deviceRow(code, concentrator);
		assertEquals(1, ((Number) row.get("T_COUNT")).intValue());
		assertEquals(1, ((Number) row.get("S_COUNT")).intValue());
	}

	/** Types 26 to 29 also close the task once its meter rows are done. */
	private void upgradesMeterAndClosesTask(String upgType, BiFunction<String, String, String> device) throws Exception {
		upgradesMeter(null, upgType, device);
		await(() -> "4".equals(taskRow(code).get("STATUS")), 10_000);
		assertEquals("4", taskRow(code).get("STATUS"));
		assertEquals("N", taskRow(code).get("IS_EXECING"));
	}

	/** Runs a broadcast flow; play fails unless the flow reports status 4 of the task to the task manager. */
	private void broadcasts(String upgType, String v1) throws Exception {
		run(null, upgType, v1, (field, params) -> "", () -> take(m -> "$0113".equals(m.getString("cmd"))
				&& code.equals(m.getString("task_code")) && "4".equals(m.getString("status")), 0) != null);
	}

	@Test
	void bcMeterDlt645() throws Exception {
		broadcasts("01", PARAMS);
	}

	@Test
	void bcMeterDlms() throws Exception {
		broadcasts("02", "A,B,C,D,E,F,G,Y");
	}

	@Test
	void wangaoRemote() throws Exception {
		upgradesMeter(null, "19", device("CONWG203", "CONWG203=%s", "CONWG201W", "V2"));
	}

	@Test
	void wasionRemote() throws Exception {
		upgradesMeter(null, "21", (field, params) -> "R1".equals(field) ? "R1=6" : "");
	}

	/** Without DC:1 and with no failed meter, the file still holds its (empty) meter list as the first of six items. */
	@Test
	void wasionRemoteFileListsNoMetersWhenNoneFailed() throws Exception {
		run(null, "21", "RCMD:R1;WCMD:W1;UPGRADETIME:0", (field, params) -> "", () -> true);
		JSONObject cmd = take(m -> "$0069".equals(m.getString("cmd")) && concentratorAddress.equals(m.getString("addr")), 30_000);
		assertTrue(JSON.parseObject(cmd.getString("field_json")).getString("file_text").startsWith("<data><item Qty=\"6\"><item Qty=\"0\"/><item value=\"fw.bin\"/>"));
	}

	@Test
	void kaifaRemote() throws Exception {
		upgradesMeter(null, "24", device("R1", "R1=%s", "W1", "V2"));
	}

	@Test
	void inheDlmsRemote() throws Exception {
		upgradesMeter(inheDlmsRemote, "24", device("R1", "R1=%s", "W1", "V2"));
	}

	/** Each meter behind the concentrator is read and judged on its own. */
	@Test
	void everyMeterIsJudged() throws Exception {
		judgesEveryMeter(null, "19", device("CONWG203", "CONWG203=%s", "CONWG201W", "V2"));
		judgesEveryMeter(null, "21", (field, params) -> "R1".equals(field) ? "R1=6" : "");
		judgesEveryMeter(null, "24", device("R1", "R1=%s", "W1", "V2"));
		judgesEveryMeter(inheDlmsRemote, "24", device("R1", "R1=%s", "W1", "V2"));
	}

	private void judgesEveryMeter(IProcessUpgrade flow, String upgType, BiFunction<String, String, String> device) throws Exception {
		run(flow, upgType, PARAMS, 3, device, () -> meters.stream().allMatch(m -> String.valueOf(opStatus(code, m)).matches("[45]")));
		for (String m : meters) {
			assertEquals("4", opStatus(code, m));
		}
	}

	/** A concentrator that fails every transfer, or (19) echoes another block, ends with status 5 once its tries are spent. */
	@Test
	void concentratorFailsWhenItsTransferFails() throws Exception {
		concentratorFails(null, "19", (field, params) -> null);
		concentratorFails(null, "19", (field, params) -> "CONWG202W".equals(field) ? "99" : "");
		concentratorFails(null, "21", (field, params) -> null);
		concentratorFails(null, "24", (field, params) -> null);
		concentratorFails(inheDlmsRemote, "24", (field, params) -> null);
	}

	private void concentratorFails(IProcessUpgrade flow, String upgType, BiFunction<String, String, String> device) throws Exception {
		run(flow, upgType, PARAMS, device, () -> String.valueOf(opStatus(code, concentrator)).matches("[45]"));
		assertEquals("5", opStatus(code, concentrator));
	}

	/** A meter that fails its version read gets status 5; the concentrator's file is not sent again. */
	@Test
	void meterFailsWhenItsReadFails() throws Exception {
		for (String upgType : List.of("21", "26", "27", "28", "29")) {
			run(null, upgType, PARAMS, (field, params) -> "R1".equals(field) ? null : "", () -> String.valueOf(opStatus(code, meter)).matches("[45]"));
			assertEquals("5", opStatus(code, meter));
		}
	}

	@Test
	void process026() throws Exception {
		upgradesMeterAndClosesTask("26", device("R1", "R1=%s", "W1", "V2"));
	}

	@Test
	void process027() throws Exception {
		upgradesMeterAndClosesTask("27", device("R1", "R1=%s", "W1", "V2"));
	}

	@Test
	void process028() throws Exception {
		upgradesMeterAndClosesTask("28", device("R1", "R1=%s", "W1", "V2"));
	}

	@Test
	void process029() throws Exception {
		upgradesMeterAndClosesTask("29", device("R1", "R1=%s", "W1", "V2"));
	}
}
