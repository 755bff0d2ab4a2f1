/*
 * Calls StatusProcessUpgrade.finish directly on rows written through the test base, then reads
 * task and device rows back to check the status, counts and success rate finish leaves. Each test
 * uses a fresh task code from unique, so rows in the shared database do not collide.
 */
package com.syviren.aup.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ServiceTestBase;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** StatusProcessUpgrade.finish against the real database. */
class StatusProcessUpgradeTest extends ServiceTestBase {

	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;

	/**
	 * Builds the ctrJson that finish reads: task_code, device_id, version V2 and the device's data
	 * text, which may be null.
	 */
	private void finish(String status, String code, String deviceId, String data) {
		JSONObject ctrJson = new JSONObject();
		ctrJson.put("task_code", code);
		ctrJson.put("device_id", deviceId);
		ctrJson.put("version", "V2");
		ctrJson.put("data", data);
		statusProcessUpgrade.finish(status, ctrJson);
	}

	private void assertCounts(Map<String, Object> row, int total, int success, int failure) {
		assertEquals(total, ((Number) row.get("T_COUNT")).intValue());
		assertEquals(success, ((Number) row.get("S_COUNT")).intValue());
		assertEquals(failure, ((Number) row.get("F_COUNT")).intValue());
	}

	@Test
	void startedDeviceReopensTheTaskWithZeroedCounts() throws Exception {
		String code = unique("T");
		task(code, "9", "RCMD:R", "", "", 0);
		// Marks the task closed with nonzero counts, so the test can see finish reopen it and
		// reset them.
		jdbc.update("UPDATE amr_upgrade_task SET STATUS = '4', IS_EXECING = 'N', S_COUNT = 3, F_COUNT = 2, S_RATE = 60 WHERE CODE = ?", code);
		taskDevice(code, "D01", "0", null);

		finish("3", code, "D01", null);

		assertEquals("3", opStatus(code, "D01"));
		assertEquals("C", deviceRow(code, "D01").get("DATA_LEVEL"));
		Map<String, Object> task = taskRow(code);
		assertEquals("3", task.get("STATUS"));
		assertEquals("Y", task.get("IS_EXECING"));
		assertEquals(0, ((Number) task.get("S_COUNT")).intValue());
		assertEquals(0, ((Number) task.get("F_COUNT")).intValue());
		// compareTo rather than equals, since BigDecimal equals also compares scale.
		assertEquals(0, new BigDecimal("0.00").compareTo((BigDecimal) task.get("S_RATE")));
	}

	@Test
	void lastDeviceClosesTheTaskWithItsCountsAndRate() throws Exception {
		String code = unique("T");
		task(code, "9", "RCMD:R", "", "", 0);
		taskDevice(code, "D01", "0", null);
		taskDevice(code, "D02", "0", null);
		taskDevice(code, "D03", "0", null);

		finish("4", code, "D01", null);
		finish("5", code, "D02", "err=timeout");
		// Two of three devices done, so the task stays open with status 1.
		assertEquals("1", taskRow(code).get("STATUS"));

		finish("4", code, "D03", null);
		// The data err=timeout given for D02 ends up as the REMARKS text timeout.
		assertEquals("timeout", deviceRow(code, "D02").get("REMARKS"));
		assertEquals("V2", deviceRow(code, "D03").get("SWVERSION"));
		Map<String, Object> task = taskRow(code);
		assertEquals("4", task.get("STATUS"));
		assertEquals("N", task.get("IS_EXECING"));
		assertCounts(task, 3, 2, 1);
		// 2 successes of 3 devices: 2 / 3 × 100 = 66.666…, stored as 66.67; assertEquals uses
		// BigDecimal equals, so the column must come back with scale 2.
		assertEquals(new BigDecimal("66.67"), task.get("S_RATE"));
	}

	@Test
	void meterRowsCountOnTheirConcentratorAndTypes26To29CloseOnMeterRows() throws Exception {
		String code = unique("T");
		task(code, "27", "RCMD:R", "", "", 0);
		// One concentrator row, TYPE 1, with two meter rows, TYPE 0, pointing to it by PARENT_ID.
		taskDevice(code, "C01", "1", null);
		taskDevice(code, "M01", "0", "C01");
		taskDevice(code, "M02", "0", "C01");

		finish("4", code, "M01", null);
		// The concentrator row counts both its meters in T_COUNT and the one success so far; the
		// task stays open.
		assertCounts(deviceRow(code, "C01"), 2, 1, 0);
		assertEquals("1", taskRow(code).get("STATUS"));

		finish("5", code, "M02", null);
		Map<String, Object> concentrator = deviceRow(code, "C01");
		assertCounts(concentrator, 2, 1, 1);
		// With all its meters done and one failed, the concentrator row itself ends with status 5,
		// and the task closes carrying the meters' counts.
		assertEquals("5", concentrator.get("OP_STATUS"));
		Map<String, Object> task = taskRow(code);
		assertEquals("4", task.get("STATUS"));
		assertCounts(task, 2, 1, 1);
	}
}
