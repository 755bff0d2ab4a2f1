/*
 * Drives a firmware upgrade through a concentrator as a chain of steps, where each reply from the
 * command service picks the next step. start streams the task's concentrators and, for each row,
 * fills the shared rootJson and calls step 1. Steps 1 and 2 send two file transfers, step 3 waits
 * UPGRADETIME seconds, and step 4 retries or moves on. Step 41 lists the meters under the
 * concentrator, step 5 sends each meter a version read, and step 6 checks the result. Task state
 * lives in Redis under "UPGRADE" plus the device address: sendToCmd writes it before a command and
 * execute reloads it when the reply arrives, so both must use the same key. Steps are called by
 * name, and the number at the end of each command's head names the step its reply runs.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrUpgradeTaskMapper;
import com.syviren.aup.other.CmdService;
import com.syviren.aup.service.CommonProcessUpgrade;
import com.syviren.aup.service.IProcessUpgrade;
import com.syviren.aup.service.StatusProcessUpgrade;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dto.AuTaskDevice;
import com.syviren.model.AmDevice;
import com.syviren.utils.CodeUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class InheDlmsRemote implements IProcessUpgrade, ApplicationRunner {
	private static final Logger logger = LoggerFactory.getLogger(InheDlmsRemote.class);

	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;

	@Autowired
	ProducerNode producerNode;

	@Autowired
	private InheRedisTemplate redisTemplate;

	@Autowired
	CmdService cmdService;

	/**
	 * Application name, used as the first segment of every command head, so replies come back as
	 * source/inhe_dlms_remote/N.
	 */
	@Value("${spring.application.name}")
	private String source;

	@Autowired
	AmrUpgradeTaskMapper amrUpgradeTaskMapper;

	@Autowired
	SqlSessionTemplate template;

	@Autowired
	AmDeviceMapper amDeviceMapper;

	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		
	}

	/**
	 * select streams rows through the handler, one call per concentrator, and the method returns
	 * true whatever the rows do. The same rootJson object is overwritten for each row, and
	 * sendToCmd saves its state to Redis under that row's address before the next row changes it.
	 */
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("InheDlmsRemote -> {}", rootJson);
		final String methodName = "processUpgrade1";
		final String code = rootJson.getString("code");

		// 设置升级参数
		commonProcessUpgrade.setUgParams(code, rootJson);

		Map<String, String> map = new HashMap<>();
		map.put("code", code);
		// 根据任务设备表中的属性设置参数
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map,
				new ResultHandler<Object>() {
					@Override
					public void handleResult(ResultContext<?> resultContext) {
						AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
						commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);

						// 记录允许升级状态
						statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
						springInvokeMethod(methodName, rootJson);
					}
				});
		return true;
	}

	/**
	 * Gets the bean named inheDlmsRemote from the Spring context and calls the public method named
	 * methodName whose one parameter is a JSONObject, passing rootJson.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		Object service = SpringUtil.getBean("inheDlmsRemote", InheDlmsRemote.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}

	/**
	 * 传输文件
	 * 
	 * @param rootJson
	 */
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 2 makes the reply to this transfer run processUpgrade2. The file content is
		// built with flag "0", and processUpgrade2 sends the same transfer with flag "1".
		fieldJson.put("head", source + "/inhe_dlms_remote/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// 设置字段
		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		// 设置值
		String device_address = rootJson.getString("device_address");
		String code = rootJson.getString("code");
		String fileText = commonProcessUpgrade.createIHFileContent("0", code);
		String fileName = commonProcessUpgrade.getFileName(device_address, wcmd);
		// The value joins the address, an empty slot, the file name and 0 with '|', e.g.
		// "A1||f.bin|0" for address A1 and file f.bin.
		fieldJson.put("value", device_address + "||" + fileName + "|0");
		// 传输文件
		fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", fileText);

		// recentTimes counts transfer attempts, and processUpgrade4 compares it with try_times to
		// decide on a retry.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		recentTimes++;
		rootJson.put("recentTimes", recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 传输文件
	 * 
	 * @param rootJson
	 */
	public void processUpgrade2(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 3 sends the reply on to processUpgrade3, the wait.
		fieldJson.put("head", source + "/inhe_dlms_remote/3");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// 设置字段
		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		// 设置值
		String device_address = rootJson.getString("device_address");
		String code = rootJson.getString("code");
		String fileText = commonProcessUpgrade.createIHFileContent("1", code);
		String fileName = commonProcessUpgrade.getFileName(device_address, wcmd);
		fieldJson.put("value", device_address + "||" + fileName + "|0");
		// 传输文件
		fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", fileText);

		// Each retry from processUpgrade4 lands here, so this count grows by one per retry.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		recentTimes++;
		rootJson.put("recentTimes", recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 延时结束
	 * 
	 * @param rootJson
	 */
	public void processUpgrade3(JSONObject rootJson) {
		// 等待升级时间(UPGRADETIME秒)
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// UPGRADETIME is in seconds. The sleep runs on the shared pool, so this call
					// returns at once and processUpgrade4 runs later on the pool thread.
					Integer sleepTime = rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
					Thread.sleep(sleepTime * 1000);
					processUpgrade4(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 重试结束
	 * 
	 * @param rootJson
	 */
	public void processUpgrade4(JSONObject rootJson) {
		// Reached after the wait on success, or straight from execute when a transfer reply is
		// "F".
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// 根据上一条命令的结果产生不同的步骤
		if ("S".equals(rootJson.getString("last_cmd_result"))) {
			processUpgrade41(rootJson);
		} else {
			// E.g. with try_times 3, recentTimes 2 gives a retry, while at 3 the task ends through
			// finish. try_cycle is in seconds here.
			if (rootJson.getInteger("try_times") > recentTimes) {
				// 再次重试, 延时
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(rootJson.getInteger("try_cycle") * 1000);
							processUpgrade2(rootJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				finish(rootJson);
			}
		}
	}

	/**
	 * 查询集中器下的电表, 逐个下发读取命令
	 * 
	 * @param rootJson
	 */
	public void processUpgrade41(JSONObject rootJson) {
		final String methodName = "processUpgrade5";
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap();
		map.put("code", code);
		map.put("pid", pid);
		// Meters are found by task_code and by the concentrator's device_id as pid. The list is
		// loaded once to fill meterCount, then the same query is streamed so that each meter row
		// is handled as it arrives.
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
		rootJson.put("meterCount", list.size());
		rootJson.put("currentMeterIndex", 0);
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler() {

			@Override
			public void handleResult(ResultContext resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				// 新增&设置device_id
				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				// From here on, rootJson's device_id is the meter's. The query map already holds
				// the concentrator id, so the stream is unaffected.
				rootJson.put("device_id", amDevice.getId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				rootJson.put("meter_meserue_code", auTaskDevice.getMeserue_code());
				// Each meter's read is sent before the next row arrives, because rootJson is
				// reused across rows.
				springInvokeMethod(methodName, rootJson);
			}
		});
	}

	public void processUpgrade5(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 6 makes each meter's reply run processUpgrade6.
		fieldJson.put("head", source + "/inhe_dlms_remote/6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// 设置字段
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		// 设置值
		String device_address = rootJson.getString("meter_device_address");
		String meter_meserue_code = rootJson.getString("meter_meserue_code");
		// E.g. "M7|0.0.1" for meter M7 with measure code 0.0.1.
		fieldJson.put("value", device_address + "|" + meter_meserue_code);
		// The read is stored and sent under the meter's address, so each meter's reply finds its
		// own state. The concentrator address is put back for the next meter.
		String tempAddr = rootJson.getString("device_address");
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson, fieldJson);
		rootJson.put("device_address", tempAddr);
	}

	public void processUpgrade6(JSONObject rootJson) {
		String result = rootJson.getString("last_cmd_data");
		String version = rootJson.getString("version");
		// The reply data is split on '=', and arr[1] must equal the target version. E.g. "v=1.2"
		// passes for version 1.2, while data with no '=' gets status 5.
		String[] arr = result.split("=");
		if (arr == null || arr.length <= 1 || !version.equals(arr[1])) {
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
			logger.info("{}升级失败", rootJson.getString("meter_device_address"));
		} else {
			// 录入升级日志
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
		}
	}

	/**
	 * 升级完成
	 *
	 */
	private void finish(JSONObject rootJson) {
		// Sets status 5 and removes the Redis task, so any later reply for this address finds no
		// task in execute.
		logger.info("结束升级");
		// 任务失败
		statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		// 根据升级任务删除该任务状态信息
		String addr = rootJson.getString("device_address");
		String comKey = "UPGRADE" + addr;
		redisTemplate.delete(comKey);
	}

	/**
	 * Handles a reply: reloads the task from Redis by the reply's dev address, and drops a reply
	 * whose cmd is not the code of the last command sent. Otherwise it records the reply in
	 * rootJson and gives it a fresh code for the next command. Errors are printed and true is
	 * still returned.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			// 根据head的第三段决定调用的processUpgrade方法
			String[] head = jobj.getString("head").split("/");
			// E.g. head "app/inhe_dlms_remote/2" gives processUpgrade2.
			String methodName = "processUpgrade" + head[2];

			// 取得redis中任务信息rootJson
			String addr = jobj.getString("dev");
			String rootStr = redisTemplate.getValue("UPGRADE" + addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			// 如果取不到就抛异常
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			// 是否停止状态
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			// 校验cmd是否正确
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}

			// 成功或失败时其他指令
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// rootJson goes back to Redis only when a step calls sendToCmd, so steps that send
			// nothing leave the stored task unchanged.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

			// On "F" to a file transfer the retry check in processUpgrade4 runs. One to a meter read
			// goes on to processUpgrade6, which gives the meter status 5.
			if ("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
				methodName = "processUpgrade4";
			}
			springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean stop(JSONObject jobj) {
		return false;
	}

	/**
	 * Saves rootJson under "UPGRADE" plus its current device_address, then sends the command to
	 * that address. new_cmd_code serves as the command code, which execute matches against the
	 * reply's cmd. A step of 0 sets a one-day expiry, and any other step keeps the existing one.
	 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {

		try {
			String ugKey = "UPGRADE" + rootJson.getString("device_address");
			if (rootJson.getShort("step") == 0) {
				// 初始化设置1天有效
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				// 更新时保有效期
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}

			JSONObject cmdJson = new JSONObject();
			cmdJson.put("code", rootJson.getString("new_cmd_code"));
			cmdJson.put("head", fieldJson.getString("head"));
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value"));
			cmdJson.put("params_format", fieldJson.getString("params_format"));
			// 这个指令等待设置有效期 设置0
			cmdJson.put("cycle", "0");
			cmdJson.put("times", "0");

			cmdJson.put("file_name", fieldJson.getString("file_name"));
			cmdJson.put("file_text", fieldJson.getString("file_text"));

			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
