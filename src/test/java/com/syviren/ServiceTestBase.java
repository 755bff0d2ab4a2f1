package com.syviren;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.service.IProcessUpgrade;
import com.syviren.build.rocketmq.ProducerNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Rows in MariaDB, messages to and from the real broker, and a device that answers the commands
 * the service sends. Every test class shares one service context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

	/** Every message on ws_node that the center, the task manager or this service would get. */
	private static final List<JSONObject> received = new ArrayList<>();
	private static DefaultMQPushConsumer listener;

	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected ProducerNode producerNode;
	@Value("${inhe.rocketmq.namesrvAddr}")
	private String namesrvAddr;
	@Value("${inhe.upgrade.filePath}")
	private String filePath;

	protected static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	protected void device(String id, String address) {
		jdbc.update("INSERT INTO amr_service_type (CODE, SERVICE_NO, DEVICE_ID) VALUES ('ST1', '01', 'D1') ON DUPLICATE KEY UPDATE CODE = CODE");
		jdbc.update("INSERT INTO am_device (ID, DEVICE_ADDRESS, SERVICE_TYPE_CODE, ONLINES, SUPPLIER) VALUES (?, ?, 'ST1', 'Y', 'SUP')", id, address);
	}

	/** A task row as the $0113 body carries it, also written to amr_upgrade_task. */
	protected JSONObject task(String code, String upgType, String v1, String v2, String v3, int tryTimes) throws Exception {
		String dir = unique("fw") + "/fw.bin";
		Path file = Paths.get(filePath, dir);
		Files.createDirectories(file.getParent());
		Files.write(file, new byte[450]);
		JSONObject task = new JSONObject(true);
		task.put("code", code);
		task.put("upgType", upgType);
		task.put("description", "firmware%20V2");
		task.put("startTime", "2026-12-17 10:00:00");
		task.put("meterActiveTime", "2026-12-18 10:00:00");
		task.put("identifier", "ID1");
		task.put("version", "V2");
		task.put("tryTimes", tryTimes);
		task.put("tryCycle", 0);
		task.put("fileName", "fw.bin");
		task.put("fileDir", dir);
		task.put("v1", v1);
		task.put("v2", v2);
		task.put("v3", v3);
		jdbc.update("INSERT INTO amr_upgrade_task (CODE, UPG_TYPE, VERSION, FILE_NAME, FILE_DIR, V1, V2, V3, IDENTIFIER, METER_ACTIVE_TIME, STATUS)"
				+ " VALUES (?, ?, 'V2', 'fw.bin', ?, ?, ?, ?, 'ID1', '2026-12-18 10:00:00', '1')", code, upgType, dir, v1, v2, v3);
		return task;
	}

	protected void taskDevice(String code, String deviceId, String type, String parentId) {
		jdbc.update("INSERT INTO amr_upgrade_task_devices (CODE, DEVICE_ID, TYPE, PARENT_ID, MESERUE_CODE) VALUES (?, ?, ?, ?, ?)",
				code, deviceId, type, parentId, "M" + deviceId.substring(deviceId.length() - 2));
	}

	protected Map<String, Object> taskRow(String code) {
		return jdbc.queryForMap("SELECT * FROM amr_upgrade_task WHERE CODE = ?", code);
	}

	protected Map<String, Object> deviceRow(String code, String deviceId) {
		return jdbc.queryForMap("SELECT * FROM amr_upgrade_task_devices WHERE CODE = ? AND DEVICE_ID = ?", code, deviceId);
	}

	protected String opStatus(String code, String deviceId) {
		return (String) deviceRow(code, deviceId).get("OP_STATUS");
	}

	/** Sends a body to this service on the topic, as the center or the task manager does. */
	protected void send(JSONObject body) throws Exception {
		producerNode.send(new Message("ws_node", "inhe-ami-aup", UUID.randomUUID().toString(), body.toString().getBytes(StandardCharsets.UTF_8)));
	}

	protected void send0113(JSONObject task) throws Exception {
		JSONObject body = new JSONObject();
		body.put("cmd", "$0113");
		body.put("amrUpgradeTask", task.toJSONString());
		send(body);
	}

	/**
	 * Starts a task: by $0113, or, for a flow that no upgType names, through its bean with the
	 * content that SubscribeCmd0113 builds.
	 */
	protected void start(IProcessUpgrade flow, JSONObject task) throws Exception {
		if (flow == null) {
			send0113(task);
			return;
		}
		JSONObject content = new JSONObject();
		content.put("code", task.getString("code"));
		content.put("amrUpgradeTask", task.toJSONString());
		content.put("upgtype", task.getString("upgType"));
		flow.start(content);
	}

	/** Waits up to ms for the condition. */
	protected static void await(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/** Takes the first message not taken before that matches, waiting up to ms. */
	protected JSONObject take(Predicate<JSONObject> match, long ms) {
		startListener();
		long end = System.currentTimeMillis() + ms;
		do {
			synchronized (received) {
				for (Iterator<JSONObject> it = received.iterator(); it.hasNext();) {
					JSONObject m = it.next();
					if (match.test(m)) {
						it.remove();
						return m;
					}
				}
			}
			LockSupport.parkNanos(100_000_000L);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Plays the devices at the given addresses: each $0069 sent to one of them is answered with a
	 * $0061 carrying the data that device(field, params) gives, or result F where it gives null,
	 * until done holds.
	 */
	protected void play(List<String> addresses, BiFunction<String, String, String> device, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 90_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("the flow did not finish");
			}
			JSONObject cmd = take(m -> "$0069".equals(m.getString("cmd")) && addresses.contains(m.getString("addr")), 500);
			if (cmd == null) {
				continue;
			}
			JSONObject field = JSON.parseObject(cmd.getString("field_json"));
			send(reply(cmd, device.apply(field.getString("field"), field.getString("params"))));
		}
	}

	/** The $0061 that answers the $0069 cmd with data, or with result F where data is null. */
	protected static JSONObject reply(JSONObject cmd, String data) {
		JSONObject field = JSON.parseObject(cmd.getString("field_json"));
		JSONObject reply = new JSONObject();
		reply.put("head", field.getString("head"));
		reply.put("cmd", field.getString("code"));
		reply.put("dev", cmd.getString("addr"));
		reply.put("result", data == null ? "F" : "S");
		reply.put("data", data == null ? "" : data);
		JSONObject body = new JSONObject();
		body.put("cmd", "$0061");
		body.put("content", new JSONArray(new ArrayList<>(List.of(reply))));
		return body;
	}

	/**
	 * A device that answers a read of readField with readAnswer filled with its version, takes
	 * newVersion from a write of writeField unless it keeps its old one, and answers "" to all else.
	 */
	protected static BiFunction<String, String, String> device(String readField, String readAnswer, String writeField, String newVersion) {
		String[] version = { "V1" };
		return (field, params) -> {
			if (field.equals(writeField) && newVersion != null) {
				version[0] = newVersion;
			}
			return field.equals(readField) ? String.format(readAnswer, version[0]) : "";
		};
	}

	/** The device row holds status 4 or 5 and the task is closed. */
	protected boolean finished(String code, String deviceId) {
		String status = opStatus(code, deviceId);
		return ("4".equals(status) || "5".equals(status)) && "4".equals(taskRow(code).get("STATUS"));
	}

	private void startListener() {
		synchronized (received) {
			if (listener != null) {
				return;
			}
			listener = new DefaultMQPushConsumer("aup-test-listener");
			listener.setNamesrvAddr(namesrvAddr);
			listener.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
				for (MessageExt msg : msgs) {
					JSONObject body = JSON.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8));
					synchronized (received) {
						received.add(body);
					}
				}
				return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
			});
			try {
				listener.subscribe("ws_node", "inhe-ami-center || inhe-ami-ctr || inhe-ami-aup");
				listener.start();
			} catch (MQClientException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
