/*
 * Runs a stepwise upgrade of the meters under a concentrator over a command channel, where each
 * step sends a command and the reply picks the next step. start finds the concentrator, marks the
 * task as preparing and builds a text file listing every meter; processUpgrade2 uploads it.
 * Replies come back through execute, which reloads the task JSON from Redis under the reply's
 * command code and dispatches on the step number in the reply's head. After a successful upload, a
 * pool thread waits and then each meter's version is read and compared with the target version to
 * give it status 4 or 5. The shared state is rootJson: each send saves a snapshot under a fresh
 * command code, so a reply resumes from the state as it was when the command was sent.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrServiceTypeMapper;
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
import java.text.SimpleDateFormat;
import java.util.Date;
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
public class Process029Impl implements ApplicationRunner, IProcessUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(Process029Impl.class);

	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	private InheRedisTemplate redisTemplate;

	/**
	 * Prefix of every command head; execute splits the head on '/' and uses its third part as the
	 * step, so heads are built as source/process029impl/step.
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
	AmrUpgradeTaskMapper amrUpgradeTaskMapper;

	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;

	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;


	// 升级任务开始时执行
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("Process029Impl start -> {}", rootJson);
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		
		//查询集中器信息并更新任务状态,执行升级1
		Map<String,String> map = new HashMap<>();
		map.put("code", code);
		// Rows are streamed to the handler one at a time. For each concentrator row the task is
		// marked 3 and the chain runs inside the handler, so start returns only after
		// processUpgrade1 and its first send have finished.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);
				
				//更新任务状态为准备中
				statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));
				processUpgrade1(rootJson); 
			}
		});
		return true;
	}

	// 读取表计列表,生成升级文件
	public void processUpgrade1(JSONObject rootJson) {

		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap<>();
		map.put("code", code);
		map.put("pid", pid);
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
		// 生成filename
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is WCMD, concentrator address and time, e.g. W-A1-yyyyMMddHHmmss.text.
		String file_name = rootJson.getJSONObject("paramsMap").getString("WCMD") + "-" + rootJson.getString("device_address") + "-" + sdf.format(new Date()) + ".text";
		// 生成filetext
		String file_text = "";
		String wParam = rootJson.getString("wparams");
		// wparams is a '|' template whose field at index 2 is overwritten per meter, so it needs
		// at least three fields; e.g. "A|B|C|D" with meter code M1 gives "A|B|M1|D". Reusing the
		// array works because only index 2 changes.
		String[] wParamList = wParam.split("\\|");
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer();
		// The first line is the meter count; with no meters the file is just "0\r\n".
		tmp.append(list.size() + br);
		for (AuTaskDevice record : list) {
			wParamList[2] = record.getMeserue_code();
			String meterLine = String.join("|", wParamList);
			tmp.append(meterLine + br);
		}
		file_text = tmp.toString();

		rootJson.put("ufile_name", file_name);
		rootJson.put("ufile_text", file_text);
		processUpgrade2(rootJson);
	}

	// 便于重新发送,单独定义
	public void processUpgrade2(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Step 3 in the head sends a successful upload reply to processUpgrade3.
		fieldJson.put("head", source + "/process029impl/3");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		String device_address = rootJson.getString("device_address");
		// E.g. address A1 and file F.text give "A1||F.text|0".
		fieldJson.put("value", device_address + "||" + rootJson.getString("ufile_name") + "|0");
		fieldJson.put("file_name", rootJson.getString("ufile_name"));
		fieldJson.put("file_text", rootJson.getString("ufile_text"));
		// recentTimes counts sends and must already be present, since a null Integer cannot be
		// incremented; processUpgrade4 compares it with try_times.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

	// 上传成功后延迟升级
	public void processUpgrade3(JSONObject rootJson) {
		// The wait runs on the pool so the reply thread in execute returns at once; UPGRADETIME is
		// seconds, e.g. 30 sleeps 30000 ms.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Integer sleepTime = rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
					Thread.sleep(sleepTime * 1000);
					processUpgrade4(rootJson);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

	}

	// 判断是否前置响应成功
	public void processUpgrade4(JSONObject rootJson) {
		// last_cmd_result S:返回正确 F:返回报错

		if ("S".equals(rootJson.getString("last_cmd_result"))) {
			processUpgrade41(rootJson);
		} else {
			// The task fails once sends reach try_times + 1: with try_times 3, a failure after
			// recentTimes has reached 4 calls finish, and earlier failures retry.
			if ((rootJson.getInteger("try_times") + 1) <= rootJson.getInteger("recentTimes")) {
				finish(rootJson);
				return;
			}
			// After try_cycle seconds the file is resent; processUpgrade2 bumps recentTimes and
			// sendToCmd issues a new command code.
			InheThreadPool.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(rootJson.getInteger("try_cycle") * 1000);
						processUpgrade2(rootJson);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		}
	}

	// 逐个读取表计并读取版本号
	@SuppressWarnings("unchecked")
	public void processUpgrade41(JSONObject rootJson) {
		String methodName = "processUpgrade5";
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap<>();
		map.put("code", code);
		map.put("pid", pid);
		// This list only supplies meterCount; the meters are read again by the streaming select
		// below.
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);

		rootJson.put("meterCount", list.size());
		rootJson.put("currentMeterIndex", 0);
		// Each row overwrites the meter fields of the shared rootJson. processUpgrade5 sends
		// synchronously before the next row arrives, so each Redis snapshot holds exactly one
		// meter.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler<Object>() {
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();

				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				rootJson.put("device_id", amDevice.getId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				rootJson.put("meter_meserue_code", auTaskDevice.getMeserue_code());

				springInvokeMethod(methodName, rootJson);
			}
		});
	}


	// 重新读取取模块版本号
	public void processUpgrade5(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/process029impl/6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("meter_device_address");
		String meter_meserue_code = rootJson.getString("meter_meserue_code");
		// E.g. meter address M7 and code C1 give "M7|C1".
		fieldJson.put("value", device_address + "|" + meter_meserue_code);

		// device_address is switched to the meter so the command and its snapshot target that
		// meter. It is restored afterwards so later rows still see the concentrator address.
		String tempAddr = rootJson.getString("device_address");
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson, fieldJson);
		rootJson.put("device_address", tempAddr);
	}

	// 任务完成
	public void processUpgrade6(JSONObject rootJson) {
		String result = rootJson.getString("last_cmd_data");
		String version = rootJson.getString("version");
		// E.g. data "ver=2.1" gives 2.1 as the meter's version; data without '=' leaves one
		// element and the meter gets status 5. Null data throws, which execute catches.
		String[] arr = result.split("=");

		if (arr != null && arr.length > 1) {
			logger.info("oldVersion: " + arr[1] + "  newVersion: " + version);
			if (version.equals(arr[1])) {
				statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
				String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
				// Deleting the key means any later reply with this command code finds no task.
				redisTemplate.delete(comKey);
				return;
			}
		}
		//更新任务状态为失败
		statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
		String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
		redisTemplate.delete(comKey);
		logger.info("{}升级失败", rootJson.getString("meter_device_address"));
	}

	/**
	 * Ends a task whose retries are used up, with the same status 5 and key removal as a failed
	 * version check.
	 */
	private void finish(JSONObject rootJson) {
		logger.info("结束升级");
		
		//更新任务状态为失败
		statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
		String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
		redisTemplate.delete(comKey);
	}

	// 发送指令
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			// Each send gets a fresh code, and execute ignores replies whose cmd is not the latest
			// code, so a reply to a superseded command cannot advance the task.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			String ugKey = "UPGRADE" + rootJson.getString("new_cmd_code");
			// 第一次放置redis 要设置过期时间
			if (rootJson.getShort("step") == 0)
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			// 其他步骤为保持过期时间不变
			else {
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
			// The command goes to device_address, which processUpgrade5 has pointed at the meter.
			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			// Send failures are only logged; the caller gets no signal, and no reply will arrive
			// to continue the chain.
			logger.error(e.getMessage(), e);
		}
	}

	// 升级网关进度
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			// E.g. head "app/process029impl/6" gives processUpgrade6.
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];
			// The task state is the snapshot saved by sendToCmd under this command code.
			String rootStr = redisTemplate.getValue("UPGRADE" + jobj.getString("cmd"));
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if (rootJson == null)
				throw new Exception("The task cannot find.");
			// stop must be present in the snapshot; a missing flag cannot be unboxed.
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));

			// A failed reply at any step goes to the retry logic in processUpgrade4, not to the
			// step named in the head.
			// A failed meter read goes on to processUpgrade6, which gives the meter status 5.
			if ("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
				methodName = "processUpgrade4";
			}
			springInvokeMethod(methodName, rootJson);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Errors are logged and still return true; only a command that is not the latest returns
		// false.
		return true;
	}

	@Override
	public boolean stop(JSONObject jobj) {
		return false;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {

	}

	// 调用方法(反射)
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		// The bean is fetched by name so calls go through the Spring bean rather than this static
		// context; targets must be public and take one JSONObject.
		Object service = SpringUtil.getBean("process029Impl", Process029Impl.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}
}
