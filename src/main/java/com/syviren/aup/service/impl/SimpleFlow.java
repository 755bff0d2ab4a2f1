/*
 * Runs a per-device firmware upgrade as a chain of steps, each of which sends a command to the
 * device and waits for its reply. start reads the task's device rows from the database; for each
 * row it records status 3 and runs step 1, which asks the device for its version. execute takes
 * each command reply, reloads the task state from Redis, and calls the step named in the reply's
 * head. Step 2 compares versions and either finishes with status 4, sends the download again
 * through step 3, or finishes with status 5. Step 4 waits for the upgrade and then goes back to
 * step 1.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.other.CmdService;
import com.syviren.aup.service.CommonProcessUpgrade;
import com.syviren.aup.service.IProcessUpgrade;
import com.syviren.aup.service.StatusProcessUpgrade;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.dto.AuTaskDevice;
import com.syviren.utils.CodeUtil;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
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
public class SimpleFlow implements IProcessUpgrade, ApplicationRunner {

	private static final Logger logger = LoggerFactory.getLogger(SimpleFlow.class);

	/**
	 * Redis key prefix, followed by the device address.
	 */
	private static final String UPGRADE = "UPGRADE";

	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	private InheRedisTemplate redisTemplate;
	/**
	 * The first segment of every command head, so that a reply head such as "app/simpleFlow/2"
	 * still has the step number in its third segment.
	 */
	@Value("${spring.application.name}")
	private String source;
	@Autowired
	CmdService cmdService;
	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;
	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;

	/**
	 * 启动任务
	 */
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("SimpleFlow start -> {}", rootJson);
		String methodName = "processUpgrade1";
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		// The handler runs once for each row the mapper returns, and it reuses the same rootJson
		// instance for every row, filling in that row's device through setSingleParams before
		// status 3 and step 1.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
				// 更新升级状态
				statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
				springInvokeMethod(methodName, rootJson);
			}
		});

		return true;
	}

	/**
	 * Looks up the bean named simpleFlow and calls the method with this name that takes one
	 * JSONObject, so the step to run can be chosen from a string.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		Object service = SpringUtil.getBean("simpleFlow", SimpleFlow.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, new Object[] { rootJson });
	}

	// 上报cmd参数
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// The head ends in 2, so the reply to this read is sent to processUpgrade2.
		fieldJson.put("head", source + "/simpleFlow/2");
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("controll_device_address");
		String readParams = rootJson.getString("rparams"); // 读命令参数
		// A blank rparams, or the Y2100002W write command, uses "|0". For example, address A1 with
		// blank rparams and blank meserue_code gives "A1|0|0".
		if (StringUtils.isBlank(readParams) || "Y2100002W".equals(wCMD)) {
			readParams = "|0";
		}
		String meserue_code = rootJson.getString("meserue_code");
		if (StringUtils.isBlank(meserue_code)) {
			meserue_code = "0";
		}
		fieldJson.put("value", device_address + readParams + "|" + meserue_code);
		sendToCmd(rootJson, fieldJson);
	}

	// 版本号校验
	public void processUpgrade2(JSONObject rootJson) {
		String result = rootJson.getString("last_cmd_data");
		// Keeps the text after the first "=", so "ver=1.2" becomes "1.2". Data with no "=" is kept
		// whole.
		String[] dataArray = result.split("=");
		if (dataArray.length > 1) {
			result = dataArray[1];
		}
		String destVersion = rootJson.getString("version");
		// Stores the version as read, before the Y2100002W split below.
		rootJson.put("readVersion", result);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		if (wCMD.equals("Y2100002W")) {
			// For Y2100002W the version is the second "-" segment, so "X-1.2-b" is compared as
			// "1.2".
			result = result.split("-")[1];
		}
		logger.info("oldVersion: " + result + "  newVersion: " + destVersion);
		if (destVersion.equals(result)) {
			// 更新升级状态
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
		} else {
			// recentTimes counts download attempts and is raised in step 3. With try_times 2: at 0
			// the download runs at once; at 1 and 2 it runs after a delay; at 3 the check 3 > 3
			// fails and the task ends with status 5.
			if (rootJson.getInteger("try_times") + 1 > rootJson.getInteger("recentTimes")) {
				// Later downloads sleep on a pool thread, so execute returns while they wait.
				if (rootJson.getInteger("recentTimes") > 0) {
					InheThreadPool.threadPool.submit(new Runnable() {
						@Override
						public void run() {
							try {
								logger.info("{}第{}次重试,等待{}分钟后", rootJson.getString("device_address"), rootJson.getInteger("recentTimes"), rootJson.getString("try_cycle"));
								// try_cycle is in minutes and is turned into milliseconds here.
								Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);
								processUpgrade3(rootJson);
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					});
				} else {
					processUpgrade3(rootJson);
				}
			} else {
				// 更新升级状态
				statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
				logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
			}
		}
	}

	// 下载文件
	public void processUpgrade3(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/simpleFlow/4");
		// sendToCmd does not read these two fields and writes its own cycle and times.
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");

		fieldJson.put("field", wCMD);
		String device_address = rootJson.getString("controll_device_address");
		String writeParams = rootJson.getString("wparams"); // 写命令参数
		String fileName = rootJson.getString("file_name");
		String baseName = rootJson.getString("file_name");
		// "fw.bin" gives baseName "fw". Other names stay unchanged.
		if (fileName.endsWith(".bin")) {
			baseName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		String readParams = rootJson.getString("rparams"); // 读命令参数
		if (StringUtils.isBlank(readParams)) {
			readParams = "|0";
		}
		// This is the default value, such as A1 + wparams + "fw.bin|0". Y2100002W appends "/fw"
		// and the read parameters after the file name. D2000002W sends only "fw|0".
		fieldJson.put("value", device_address + writeParams + fileName + "|" + "0");
		if ("Y2100002W".equals(wCMD)) {
			fieldJson.put("value", device_address + writeParams + fileName + "/" + baseName + readParams + "|" + "0");
		} else if ("D2000002W".equals(wCMD)) {
			fieldJson.put("value", device_address + writeParams + baseName + "|" + "0");
		}
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// The count goes up before sendToCmd, so the state saved to Redis already holds the new
		// attempt.
		rootJson.put("recentTimes", recentTimes + 1);
		sendToCmd(rootJson, fieldJson);
	}

	// 等待升级完成后重新读取版本
	public void processUpgrade4(JSONObject rootJson) {
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					// UPGRADETIME is in seconds. After the wait, step 1 reads the version again,
					// and its reply returns to the version check.
					Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
					processUpgrade1(rootJson);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * 执行任务
	 */
	@Override
	public boolean execute(JSONObject jobj) {

		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);

		try {

			// A head "app/simpleFlow/4" splits into three parts, and part 2 selects
			// processUpgrade4.
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];

			String addr = jobj.getString("dev");
			// Task state is kept between replies only in Redis, under the same key that sendToCmd
			// writes.
			String rootStr = redisTemplate.getValue(UPGRADE + addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			// A reply counts only if its cmd equals the code of the last command sent. Anything
			// else, including a late reply, returns false.
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}

			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// A fresh code goes into the next command, so only the reply to that command passes
			// the check above.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

			// A failed result skips the routed step and goes to the version check. Unless the data
			// still matches the target version, that check leads to a retry or to status 5.
			if ("F".equals(jobj.getString("result"))) {
				processUpgrade2(rootJson);
			} else {
				Thread.sleep(1000);
				springInvokeMethod(methodName, rootJson);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// The method returns true even when the task is missing or a step throws. Such failures
		// are only logged.
		return true;
	}

	@Override
	public boolean stop(JSONObject jobj) {
		// Returns false without acting on the task.
		return false;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		initParam();
	}

	private void initParam() {

	}

	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			// 保存任务到redis
			String ugKey = UPGRADE + rootJson.getString("device_address");
			// At step 0 the task is stored with a one-day expiry. Other steps write it through
			// setKeepTime instead.
			if (rootJson.getShort("step") == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}

			// 发送cmd
			JSONObject cmdJson = new JSONObject();
			// The code here is the value that execute compares the reply's cmd against.
			cmdJson.put("code", rootJson.getString("new_cmd_code").toString());
			cmdJson.put("head", fieldJson.getString("head").toString());
			cmdJson.put("field", fieldJson.getString("field").toString());
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value").toString());
			// The steps in this flow never set these optional fields, so they go out empty.
			cmdJson.put("params_format", fieldJson.getString("params_format"));
			cmdJson.put("cycle", "0");
			cmdJson.put("times", "0");
			cmdJson.put("file_name", fieldJson.getString("file_name"));
			cmdJson.put("file_text", fieldJson.getString("file_text"));
			cmdJson.put("operator", fieldJson.getString("operator"));
			cmdJson.put("ip", fieldJson.getString("ip"));
			cmdJson.put("mac", fieldJson.getString("mac"));
			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The command did not go out, so the device ends with status 5 instead of waiting.
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		}
	}

}
