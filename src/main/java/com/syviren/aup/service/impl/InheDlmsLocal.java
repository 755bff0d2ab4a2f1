/*
 * Upgrades a device through a controlling device: the upgrade command is sent first, and after a
 * wait the reply data is compared with the target version. On a mismatch the command is resent
 * until try_times is used up. start selects the task's devices and runs step 1 for each. execute
 * matches each reply to the task kept in Redis under "UPGRADE" plus device_address and runs step
 * 2, which waits UPGRADETIME seconds before step 3 checks the version. Each command's code is the
 * task's new_cmd_code, and replies with another code are ignored.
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

/**
 * InheDlmsLocal规则:
 * 1. version==readVersion执行完成 2.version!=readVersion,执行升级(发升级命令)
 */
@Service
public class InheDlmsLocal implements IProcessUpgrade, ApplicationRunner {

	private static final Logger logger = LoggerFactory.getLogger(InheDlmsLocal.class);
	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;
	@Autowired
	ProducerNode producerNode;
	@Autowired
	private InheRedisTemplate redisTemplate;
	@Autowired
	CmdService cmdService;
	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;
	@Autowired
	SqlSessionTemplate template;
	@Value("${spring.application.name}")
	private String source;

	@Override
	public void run(ApplicationArguments args) throws Exception {
	}

	/**
	 * Stores the task parameters once, then gives each selected device its own parameters, status
	 * 3 and step 1 through the Spring bean. The one rootJson is passed for every row, and the call
	 * returns true.
	 */
	@Override
	public boolean start(final JSONObject rootJson) {
		logger.info("InheDlmsLocal -> {}", rootJson);
		final String methodName = "processUpgrade1";
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
				statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
				springInvokeMethod(methodName, rootJson);
			}
		});
		return true;
	}

	/**
	 * Resolves the bean "inheDlmsLocal" and invokes the public step method of the given name with
	 * rootJson, so each step reached from a head must exist as a public
	 * processUpgradeN(JSONObject).
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		Object service = SpringUtil.getBean("inheDlmsLocal", InheDlmsLocal.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, new Object[] { rootJson });
	}

	public void processUpgrade1(JSONObject rootJson) {
		// The command is addressed by controll_device_address plus wparams, while the task stays
		// stored under device_address; its head ends in /2, so the reply runs processUpgrade2.
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/inhe_dlms_local/2");
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		String device_address = rootJson.getString("controll_device_address");
		String wParams = rootJson.getString("wparams");
		fieldJson.put("value", device_address + wParams);
		// recentTimes counts upgrade commands and is raised before sending, so processUpgrade3
		// sees at least 1 after the first send.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	public void processUpgrade2(final JSONObject rootJson) {
		// Waits UPGRADETIME seconds on the pool so the reply thread can return, then checks the
		// version against the stored reply data.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
					processUpgrade3(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void processUpgrade3(final JSONObject rootJson) {
		// The version is taken straight from the last reply's data, which must equal version
		// exactly for status 4.
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		rootJson.put("readVersion", result);
		/* 版本校验 */
		if (destVersion.equals(result)) {
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
		} else if (rootJson.getInteger("try_times") + 1 > rootJson.getInteger("recentTimes")) {
			if (rootJson.getInteger("recentTimes") > 0) {
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("{}第{}次重试,等待{}分钟后", rootJson.getString("device_address"), rootJson.getInteger("recentTimes"), rootJson.getString("try_cycle"));
							Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);
							processUpgrade1(rootJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				processUpgrade1(rootJson);
			}
		} else {
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
			logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
		}
	}

	/**
	 * Looks up the task by the reply's dev and drops a reply whose cmd is not the stored
	 * new_cmd_code, returning false. Every other case returns true, including a missing task.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];
			String addr = jobj.getString("dev");
			String rootStr = redisTemplate.getValue("UPGRADE" + addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}
			// The reply is copied into the task in memory only; it reaches Redis when the next
			// command is sent.
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			/* 新任务code */
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			// A failed reply still goes to the wait and version check, without the one-second
			// pause, so the version check and retry count decide the outcome.
			if ("F".equals(jobj.getString("result"))) {
				processUpgrade2(rootJson);
			} else {
				Thread.sleep(1000);
				springInvokeMethod(methodName, rootJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false without acting; no stop flag is checked anywhere in this class.
	 */
	@Override
	public boolean stop(final JSONObject jobj) {
		return false;
	}

	/** 发送升级指令参数 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			String ugKey = "UPGRADE" + rootJson.getString("device_address");
			/* 在redis中存储进度 */
			if (rootJson.getShort("step") == 0) {
				// Step 0 stores the task with a one-day expiry; later steps rewrite it through
				// setKeepTime.
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
			JSONObject cmdJson = new JSONObject();
			// The command code is the task's new_cmd_code, the value execute compares with each
			// reply's cmd.
			cmdJson.put("code", rootJson.getString("new_cmd_code"));
			cmdJson.put("head", fieldJson.getString("head"));
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value"));
			cmdJson.put("params_format", fieldJson.getString("params_format"));
			cmdJson.put("cycle", "0");
			cmdJson.put("times", "0");
			cmdJson.put("file_name", fieldJson.getString("file_name"));
			cmdJson.put("file_text", fieldJson.getString("file_text"));
			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			// A failed send is only printed; the device's status is not changed here.
			e.printStackTrace();
		}

	}

}
