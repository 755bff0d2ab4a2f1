/*
 * Runs a single-device firmware upgrade as a chain of steps, each advanced by a command reply.
 * start streams the task's devices and, for each row, fills the shared rootJson and calls step 1,
 * which sends the write command. Step 2 waits UPGRADETIME seconds, step 3 sends a version read,
 * and step 4 sets status 4 on a version match or otherwise retries from step 1 until try_times
 * runs out. sendToCmd stores rootJson in Redis under "UPGRADE" plus the device address before each
 * command, and execute reloads it from there when a reply arrives and picks the next step from the
 * number at the end of the reply head.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrServiceTypeMapper;
import com.syviren.aup.other.CmdService;
import com.syviren.aup.service.CommonProcessUpgrade;
import com.syviren.aup.service.IProcessUpgrade;
import com.syviren.aup.service.StatusProcessUpgrade;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dto.AuTaskDevice;
import com.syviren.utils.CodeUtil;

import java.lang.reflect.Method;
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
public class KaifaLocal implements ApplicationRunner, IProcessUpgrade {
	private final static Logger logger = LoggerFactory.getLogger(KaifaLocal.class);

	@Autowired
	ProducerNode producerNode;

	@Autowired
	SqlSessionTemplate template;

	@Autowired
	private InheRedisTemplate redisTemplate;

	/**
	 * Application name, used as the first segment of every command head, so replies come back as
	 * source/kaifa_local/N.
	 */
	@Value("${spring.application.name}")
	private String source;

	@Autowired
	CmdService cmdService;

	@Autowired
	AmDeviceMapper amDeviceMapper;

	@Autowired
	AmrServiceTypeMapper amrServiceTypeMapper;

	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;

	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;

	/**
	 * Each row from getDeviceAddressBySingle is handled as it streams in. The same rootJson is
	 * overwritten per row, and that row's sendToCmd saves its state to Redis before the next row
	 * changes it.
	 */
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("KaifaLocal start -> {}", rootJson);
		final String methodName = "processUpgrade1";
		final String code = rootJson.getString("code");
		//设置升级参数
		commonProcessUpgrade.setUgParams(code, rootJson);

		// 查询任务下的设备
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code,
				new ResultHandler<Object>() {
					@Override
					public void handleResult(ResultContext<?> resultContext) {
						AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
						commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);

						//记录允许升级状态
						statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
						springInvokeMethod(methodName, rootJson);
					}
				});
		return true;
	}

	/**
	 * 传输文件
	 * 
	 * @param rootJson
	 */
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 2 makes the reply to this write run processUpgrade2, the wait.
		fieldJson.put("head", source + "/kaifa_local/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// 设置字段
		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		// 设置值
		String device_address = rootJson.getString("device_address");
		String wParams = rootJson.getString("wparams");
		// The device address and wparams are joined directly, with no separator added.
		fieldJson.put("value", device_address + wParams);

		// Only this write counts as an attempt, and processUpgrade4 compares the count with
		// try_times.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		recentTimes++;
		rootJson.put("recentTimes", recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 等待升级
	 * 
	 * @param rootJson
	 */
	public void processUpgrade2(JSONObject rootJson) {
		// 等待升级时间(UPGRADETIME秒)
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"),rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					// UPGRADETIME is in seconds. The wait runs on the shared pool, so this call
					// returns at once and step 3 follows on the pool thread.
					Integer sleepTime = rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
					Thread.sleep(sleepTime * 1000);
					processUpgrade3(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 读取版本
	 * 
	 * @param rootJson
	 */
	public void processUpgrade3(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 4 makes the read reply run processUpgrade4.
		fieldJson.put("head", source + "/kaifa_local/4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// 设置字段
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		// 设置值
		String device_address = rootJson.getString("device_address");
		fieldJson.put("value", device_address + "|0");

		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 读取版本结束
	 * 
	 * @param rootJson
	 */
	public void processUpgrade4(JSONObject rootJson) {
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		// Success needs arr[1], the text after the first '=', to equal version, e.g. "ver=2.0"
		// with version 2.0. readVersion keeps the raw reply in either case.
		String[] arr = result.split("=");
		rootJson.put("readVersion", result);
		if (arr != null && arr.length > 1 && destVersion.equals(arr[1])) {
			// 录入升级日志
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
			return;
		} else {
			Integer recentTimes = rootJson.getInteger("recentTimes");
			// E.g. with try_times 2, recentTimes 1 and 2 give 3 > recentTimes and a retry, while 3
			// does not and the device ends with status 5. try_cycle is in minutes here.
			if (rootJson.getInteger("try_times") + 1 > recentTimes) {
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("{}第{}次重试,等待{}分钟后",rootJson.getString("device_address"),rootJson.getInteger("recentTimes"),rootJson.getString("try_cycle"));
							Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);
							processUpgrade1(rootJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
				logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
			}
		}
	}

	/**
	 * Handles a reply: reloads the task from Redis by the reply's dev address, and drops a reply
	 * whose cmd is not the code of the last command sent. Otherwise it records the reply and a
	 * fresh command code, then runs the step named by the head, e.g. "app/kaifa_local/4" gives
	 * processUpgrade4.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			// 根据head的第三段决定调用的processUpgrade方法
			String[] head = jobj.getString("head").split("/");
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
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

			if ("F".equals(jobj.getString("result"))) {
				// On "F" the device gets status 5, no step runs, and the changes above never reach
				// Redis.
				statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
				// The exception is caught below, so the method still returns true.
				throw new InheExceptionBase(jobj.getInteger("data"));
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

	@Override
	public void run(ApplicationArguments args) throws Exception {
	}

	/**
	 * Gets the bean named kaifaLocal from the Spring context and calls the public method named
	 * methodName whose one parameter is a JSONObject.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		Object service = SpringUtil.getBean("kaifaLocal", KaifaLocal.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}

	/**
	 * Saves rootJson under "UPGRADE" plus device_address, then sends the command to that address
	 * with new_cmd_code as its code, which execute later matches against the reply's cmd. cycle
	 * and times are read from fieldJson as strings, so the steps' 0 goes out as "0". operator, ip
	 * and mac are passed on from rootJson.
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
			cmdJson.put("cycle", fieldJson.getString("cycle"));
			cmdJson.put("times", fieldJson.getString("times"));
			cmdJson.put("file_name", fieldJson.getString("file_name"));
			cmdJson.put("file_text", fieldJson.getString("file_text"));
			cmdJson.put("operator", rootJson.getString("operator"));
			cmdJson.put("ip", rootJson.getString("ip"));
			cmdJson.put("mac", rootJson.getString("mac"));

			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
