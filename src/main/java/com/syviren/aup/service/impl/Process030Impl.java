/*
 * Runs each device of an upgrade task through a cycle of commands: read the version, send the
 * write command, wait, read again and compare with the target version, retrying within configured
 * limits. start streams the task's devices and begins the first read for each. Every outgoing
 * command carries a head ending in the next step number, and execute, given the reply, reloads the
 * task JSON from Redis under "UPGRADE" plus the address and calls that step by reflection. The
 * task JSON is the only state carried between steps: sendToCmd stores it before each send, and its
 * new_cmd_code must match the reply's cmd.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrServiceTypeMapper;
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
import com.syviren.utils.CodeUtil;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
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
public class Process030Impl implements ApplicationRunner, IProcessUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(Process030Impl.class);
	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	private InheRedisTemplate redisTemplate;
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
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("Process030Impl start -> {}",rootJson);
		String methodName = "processUpgrade1";
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		// Rows are streamed to the handler one at a time, so each device gets status 3 and its
		// first read as its row arrives; the same rootJson object is passed for every row.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
				statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
				springInvokeMethod(methodName, rootJson);
			}
		});
		// Returns true as soon as the select ends; each device's outcome arrives later through
		// execute.
		return true;
	}

	/**
	 * 发送获取版本指令
	 * 
	 * @param rootJson
	 */
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// The trailing 2 sends the reply to this read to processUpgrade2 through execute.
		fieldJson.put("head", source + "/process030impl/" + "2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("device_address");
		fieldJson.put("value", device_address + "|0");
		// 获取升级重试的次数
		Integer failTimes = rootJson.getInteger("fail_times");
		// fail_times must already be set; every read, first or repeated, adds one, and
		// processUpgrade2 checks this count against FAILTRYTIMES.
		rootJson.put("fail_times", ++failTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 读取结果返回成功发送 查询程序版本的返回值判断是否当前版本=目标版本 如果是 即升级成功如果不是 即升级失败
	 * 
	 * @param rootJson
	 */
	public void processUpgrade2(JSONObject rootJson) {
		// 获取读取回来的版本信息
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		rootJson.put("readVersion", result);
		// 验证版本是否一致
		if (verifySuccess(result, destVersion)) {
			// 更新升级状态为4 升级完成
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
			return;
		}
		// 如果升级失败
		// 每次升级重试都会重置fail_times
		if (rootJson.getInteger("recentTimes") > 0) {
			Integer failTryTimes = rootJson.getJSONObject("paramsMap").getInteger("FAILTRYTIMES");
			// 重读版本的次数未超过FAILTRYTIMES 就再次读取版本
			if (failTryTimes != null && failTryTimes + 2 > rootJson.getInteger("fail_times")) {
				// 多线程执行，不阻塞主线程
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("{}第{}次重读版本,等待{}秒后", rootJson.getString("device_address"),
									rootJson.getInteger("fail_times") - 1,
									rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP"));
							// FAILSLEEP is in seconds; processUpgrade1 stores the updated rootJson
							// again before it sends.
							Thread.sleep(1000 * rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP"));
							processUpgrade1(rootJson);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				});
				return;
			}

		}

		// Another write is allowed while recentTimes is at most try_times; with try_times 2,
		// writes go out at recentTimes 0, 1 and 2, and the next mismatch ends with status 5.
		if (rootJson.getInteger("try_times") + 1 > rootJson.getInteger("recentTimes")) {
			if (rootJson.getInteger("recentTimes") > 0) {
				// 多线程执行，不阻塞主线程
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// Resetting fail_times to 1 gives the reads after this retry the full
							// FAILTRYTIMES allowance again.
							rootJson.put("fail_times", 1);
							logger.info("{}第{}次重试,等待{}分钟后", rootJson.getString("device_address"),
									rootJson.getInteger("recentTimes"), rootJson.getString("try_cycle"));
							Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);
							processUpgrade3(rootJson);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				});

			} else {
				// The first write goes out at once on the calling thread, with no wait.
				processUpgrade3(rootJson);
			}

		} else {
			// 超过重试次数，升级失败
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
			logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
		}

	}

	/**
	 * 发送升级指令
	 * 
	 * @param rootJson
	 */
	public void processUpgrade3(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// The reply to this write comes back to processUpgrade4, which waits and then reads the
		// version.
		fieldJson.put("head", source + "/process030impl/" + "4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		String device_address = rootJson.getString("device_address");
		String wParams = rootJson.getString("wparams");
		// wparams is appended straight to the address, with no separator.
		fieldJson.put("value", device_address + wParams);
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// Incremented before the send, so the stored task already counts this write when its reply
		// arrives.
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * 比较读取到的版本（"="后的部分）与目标版本是否一致
	 */
	private boolean verifySuccess(String result, String destVersion) {
		// For data such as "V=2.1", arr[1] is "2.1"; only the text between the first and second
		// "=" is compared, and data without "=" counts as a mismatch.
		String[] arr = result.split("=");
		if (arr != null && arr.length > 1) {
			logger.info("oldVersion: " + arr[1] + "  newVersion: " + destVersion);
			return destVersion.equals(arr[1]);
		} else {
			return false;
		}
	}

	/**
	 * 升级指令返回后发送查询程序版本的指令，等待时间=UPGRADETIME  单位秒
	 * @param rootJson
	 */
	public void processUpgrade4(JSONObject rootJson) {
		// The wait runs on the shared pool, so the thread handling the reply returns at once;
		// UPGRADETIME is in seconds.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"),
							rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					Thread.sleep(1000 * rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					processUpgrade1(rootJson);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

	}

	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			String[] head = jobj.getString("head").split("/");
			// 获取需要处理的方法
			String methodName = "processUpgrade" + head[2];
			String addr = jobj.getString("dev");
			String rootStr = redisTemplate.getValue("UPGRADE" + addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			// 如果缓存已经没有了 就抛出异常
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}

			// 验证命令状态码是否相符合
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// 设置新的指令码
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			// A result of "F" to a write routes to step 4, which waits UPGRADETIME seconds and then
			// reads the version again. One to a read goes to step 2, which counts it against the
			// re-read and retry limits.
			if ("F".equals(jobj.getString("result")) && !"2".equals(head[2])) {
				methodName = "processUpgrade4";
			}
			springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// A missing or stopped task, or a failing step, is only logged, and true is still
		// returned.
		return true;
	}

	@Override
	public boolean stop(JSONObject jobj) {
		// Stopping works through the stored task's stop flag, checked in execute and sendToCmd.
		return false;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
	}

	// 通过Spring容器中的bean按方法名反射调用对应的处理步骤
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		// Every step runs on the container's bean named process030Impl; the step is found by exact
		// name and must take one JSONObject.
		Object service = SpringUtil.getBean("process030Impl", Process030Impl.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, new Object[] { rootJson });
	}

	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			String ugKey = "UPGRADE" + rootJson.getString("device_address");
			// A stop written to the stored task meanwhile is kept, and no command goes out.
			JSONObject stored = JSONObject.parseObject(redisTemplate.getValue(ugKey));
			if (stored != null && stored.getBooleanValue("stop")) {
				return;
			}
			// step must be present, since getShort's result is unboxed; 0 writes the task with a
			// one-day expiry, other values use setKeepTime.
			if (rootJson.getShort("step") == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				// 修改redis的值
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
			// The LinkedHashMap keeps the keys in insertion order in the sent command.
			JSONObject cmdJson = new JSONObject(new LinkedHashMap<>());
			// This code is what the reply must return as cmd for execute to accept it.
			cmdJson.put("code", rootJson.getString("new_cmd_code"));
			cmdJson.put("head", fieldJson.getString("head"));
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value"));
			// Neither processUpgrade1 nor processUpgrade3 sets params_format, file_name or
			// file_text, so these go out null, while cycle and times go out as "0".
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
			logger.error(e.getMessage(), e);
			// The command did not go out, so the device ends with status 5 instead of waiting.
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		}
	}
}
