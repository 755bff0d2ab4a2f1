/*
 * Drives a concentrator upgrade as a chain of steps that pass one task JSON along. start selects
 * the task's devices and runs step 1 for each; steps 1 and 3 send the read-version and upgrade
 * commands; execute takes each reply and picks the next step from the reply's head. The task JSON
 * is kept in Redis under "UPGRADE" plus the device address. Each outgoing command carries the
 * task's new_cmd_code, so execute can match the reply to it. Waits between steps run on the shared
 * thread pool, and step 2 decides between done, a version re-read, another upgrade or failure.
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

/**
 * 
 * 集中器升级
 */
@Service
public class Concentrator implements ApplicationRunner, IProcessUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(Concentrator.class);

	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	private InheRedisTemplate redisTemplate;
	/**
	 * The application name is the first segment of each command head; if the name holds no slash,
	 * the step number sits at index 2, which is where execute reads it from a reply head of the
	 * same form.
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
	 * Stores the task-wide parameters once, then streams the devices for the task code through a
	 * result handler. Each row gets its own parameters, status 3 and a reflective call to step 1.
	 * The same rootJson object is passed for every row, and the call always returns true.
	 */
	@Override
	public boolean start(final JSONObject rootJson) {

		logger.info("Concentrator start -> {}", rootJson);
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

	/** 读取集中器版本 */
	public void processUpgrade1(JSONObject rootJson) {
		// Builds the read-version command: a head ending in /2 sends its reply to processUpgrade2,
		// field is the RCMD parameter and value is the device address followed by "|0".
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/concentrator/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("device_address");
		fieldJson.put("value", device_address + "|0");
		// fail_times counts version reads; processUpgrade2 compares it with FAILTRYTIMES to decide
		// whether to read again.
		Integer failTimes = rootJson.getInteger("fail_times");
		rootJson.put("fail_times", ++failTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/** 校验集中器版本 */
	public void processUpgrade2(JSONObject rootJson) {
		// last_cmd_data is the reply data that execute stored; it is also kept under readVersion
		// in the task JSON that getCtrJson receives.
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		rootJson.put("readVersion", result);
		/* 版本校验 */
		if (verifySuccess(result, destVersion)) {
			// A match in either version slot ends the device with status 4.
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
		} else if (rootJson.getInteger("recentTimes") > 0 
				&& rootJson.getJSONObject("paramsMap").getInteger("FAILTRYTIMES") + 2 > rootJson.getInteger("fail_times") ) {
			//失败重读版本，跳过重试，次数规则单独设定
			InheThreadPool.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					// Reached only after at least one upgrade command (recentTimes > 0) and while
					// fail_times is below FAILTRYTIMES + 2. For example, with FAILTRYTIMES 2, a
					// fail_times of 2 or 3 reads again after FAILSLEEP seconds, and 4 falls
					// through to the retry check. The wait runs on the pool so the reply thread is
					// not held.
					try {
						logger.info("{}第{}次重读版本,等待{}秒后", rootJson.getString("device_address"), rootJson.getInteger("fail_times")-1, rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP"));
						Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP") * 1000);
						processUpgrade1(rootJson);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (rootJson.getInteger("try_times") + 1 > rootJson.getInteger("recentTimes")) {
			// try_times limits the upgrade commands, and recentTimes counts those already sent.
			// With try_times 2, the checks at recentTimes 0, 1 and 2 send again, and 3 ends with
			// status 5. The first send goes out at once; later ones wait try_cycle minutes.
			if (rootJson.getInteger("recentTimes") > 0) {
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// Resetting fail_times to 1 gives the version re-reads after this
							// upgrade a fresh count.
							rootJson.put("fail_times", 1);
							logger.info("{}第{}次重试,等待{}分钟后", rootJson.getString("device_address"), rootJson.getInteger("recentTimes"), rootJson.getString("try_cycle"));
							Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);
							processUpgrade3(rootJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				processUpgrade3(rootJson);
			}
		} else {
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
			logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
		}

	}

	/** 发送升级指令 */
	public void processUpgrade3(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// A head ending in /4 sends the upgrade reply to processUpgrade4, which waits and reads
		// the version again; value is the device address followed by wparams as given.
		fieldJson.put("head", source + "/concentrator/4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		String device_address = rootJson.getString("device_address");
		String wParams = rootJson.getString("wparams");
		fieldJson.put("value", device_address + wParams);
		// Raised before sending, so processUpgrade2 sees how many upgrade commands have already
		// gone out.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	/**
	 * Takes the text after the first '=' (up to any second '='), splits it on ';' and accepts
	 * destVersion as the third or fourth item. For example, "k=a;b;c;d" matches c or d; text with
	 * no '=' or fewer than three items gives false.
	 */
	private boolean verifySuccess(final String result, final String destVersion) {

		String[] arr = result.split("=");
		if (arr != null && arr.length > 1) {
			String valStr = arr[1];
			String[] valArr = valStr.split(";");
			if (valArr != null && valArr.length > 2) {
				if (destVersion.equals(valArr[2]) || (valArr.length > 3 && destVersion.equals(valArr[3]))) {
					return true;
				}
			}
		}
		return false;
	}

	/** 升级等待后重读版本 */
	public void processUpgrade4(final JSONObject rootJson) {

		// Sleeps UPGRADETIME seconds on the pool, then re-reads the version through step 1, whose
		// reply comes back to processUpgrade2.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
					processUpgrade1(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Routes a command reply: the third '/'-separated item of its head names the step, so
	 * "x/concentrator/4" runs processUpgrade4. A missing or stopped task ends in the catch, so the
	 * only false result is a reply whose cmd differs from the stored new_cmd_code. Step methods
	 * get the task read from Redis, not the caller's object.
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
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}
			// The reply is copied into the task so the next step can read it, e.g. last_cmd_data
			// in processUpgrade2.
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// A fresh code is stored before the next step runs, so a duplicate of this reply is
			// rejected while that step waits, and only the reply to its command will be accepted.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			redisTemplate.setKeepTime("UPGRADE" + addr, rootJson.toString());
			// A failed reply gives the device status 5, then throws and is caught below, and the
			// call still returns true.
			if ("F".equals(jobj.getString("result"))) {
				statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
				throw new InheExceptionBase(jobj.getInteger("data"));
			}
			springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false and changes nothing; a stop takes effect through the stored task's stop flag,
	 * which execute and sendToCmd check.
	 */
	@Override
	public boolean stop(JSONObject jobj) {
		return false;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
	}

	/**
	 * Looks up the Spring bean named "concentrator" and calls the public step method of that name
	 * that takes one JSONObject. A new step therefore needs a public processUpgradeN(JSONObject)
	 * and a matching head suffix.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		Object service = SpringUtil.getBean("concentrator", Concentrator.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[] { JSONObject.class });
		return ReflectionUtils.invokeMethod(method, service, new Object[] { rootJson });
	}

	/** 发送升级指令参数 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			String ugKey = "UPGRADE" + rootJson.getString("device_address");
			// A stop written to the stored task meanwhile is kept, and no command goes out.
			JSONObject stored = JSONObject.parseObject(redisTemplate.getValue(ugKey));
			if (stored != null && stored.getBooleanValue("stop")) {
				return;
			}
			// Step 0 writes the task with a one-day expiry; later steps rewrite it through
			// setKeepTime.
			if (rootJson.getShort("step") == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
			JSONObject cmdJson = new JSONObject();
			// The task's current new_cmd_code goes out as the command code, and execute accepts
			// only a reply that carries it as cmd.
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
			// The command did not go out, so the device ends with status 5 instead of waiting.
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		}
		
	}
	
}
