/*
 * Runs a batch firmware upgrade for each concentrator of a task, then checks the version of every
 * collector under it. start streams the concentrators, builds a batch file that lists their
 * collectors and sends a download command. The command's head names a step (3 or 6), and execute
 * later dispatches the reply to that step by reflection. Before each send, the whole task JSON is
 * stored in Redis under "UPGRADE" plus a fresh command code, and that snapshot carries the state
 * between steps. A failed download is retried every try_cycle seconds; each collector ends with
 * status 4 if its version matches, otherwise 5.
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

/**
 *  分包升级命令任务。
 *  以集中器地址为任务基本单元。
 *  对集中器所辖采集器，批量推送升级文件后逐个查询版本。
 **/
@Service
public class Process027Impl implements ApplicationRunner, IProcessUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(Process027Impl.class);

	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	private InheRedisTemplate redisTemplate;
	/**
	 * Prefixes every command head, so a reply's head looks like source/process027impl/3 and routes
	 * back to a step of this class.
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

	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("Process027Impl start -> {}", rootJson);

		String code = rootJson.getString("code");
		/* 保存并初始化升级任务参数 */
		commonProcessUpgrade.setUgParams(code, rootJson);

		/* 获取集中器地址 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", code);
		// Rows are streamed and each is handled fully, including the download send, before the
		// next is read; every row reuses the same rootJson, so what Redis keeps per concentrator
		// is the copy serialized in sendToCmd.
		template.select(
			"com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad",
			map,
			new ResultHandler<Object>() {
				public void handleResult(ResultContext<?> resultContext) {
					AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
					/* 保存单台升级参数并推送 */
					commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
					// Status 3 is recorded before anything is sent; statuses 4 and 5 come from
					// later steps.
					statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
				
					processUpgrade1(rootJson);
				}
			}
		);

		// Returns once streaming ends; the upgrade itself goes on through replies handled by
		// execute.
		return true;
	}

	/**
	 * 批量查出当前集中器下的所有采集器地址
	 */
	public void processUpgrade1(JSONObject rootJson) {
		// The same task_code and device_id pair selects these collectors again in
		// processUpgrade41.
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap();
		map.put("code", code);
		map.put("pid", pid);
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String file_name = rootJson.getJSONObject("paramsMap").getString("WCMD") + "-" + rootJson.getString("device_address") + "-" + sdf.format(new Date()) + ".text";
		String file_text = "";

		/* 生成批量推送文件 */
		String wParam = rootJson.getString("wparams");
		// The third field (index 2) of the '|' template is replaced per collector, so wparams
		// needs at least three fields; e.g. "A|B|X|D" with collectors 01 and 02 gives
		// "2\r\nA|B|01|D\r\nA|B|02|D\r\n", a count line then one line per collector.
		String[] wParamList = wParam.split("\\|");
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer();
		tmp.append(list.size() + br);
		for (AuTaskDevice record : list) {
			// Each line is joined right after index 2 is overwritten, so reusing one array still
			// yields a distinct line per collector.
			wParamList[2] = record.getMeserue_code();
			String meterLine = String.join("|", wParamList);
			tmp.append(meterLine + br);
		}
		file_text = tmp.toString();

		// Kept on rootJson because processUpgrade2 is re-run on retries and resends this same file
		// without rebuilding it.
		rootJson.put("ufile_name", file_name);
		rootJson.put("ufile_text", file_text);
		processUpgrade2(rootJson);
	}

	/**
	 * 下载命令
	 *
	 */
	public void processUpgrade2(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 3 sends a successful reply to processUpgrade3; execute sends a failed one to
		// processUpgrade4.
		fieldJson.put("head", source + "/process027impl/3");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);

		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		String device_address = rootJson.getString("device_address");
		// Params are the concentrator address, an empty field, the file name and 0, joined by '|'.
		fieldJson.put("value", device_address + "||" + rootJson.getString("ufile_name") + "|0");
		fieldJson.put("file_name", rootJson.getString("ufile_name"));
		fieldJson.put("file_text", rootJson.getString("ufile_text"));

		// Counts download sends and must already hold an integer; it is raised before sendToCmd so
		// the stored snapshot carries the new count for processUpgrade4.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson, fieldJson);
	}

   	/**
	 * 等待升级时间后处理结果（分线程处理）
	 */
	public void processUpgrade3(final JSONObject rootJson) {
		// The wait runs on the pool so the thread handling the reply is not held for UPGRADETIME
		// seconds.
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Integer sleepTime = rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
					// UPGRADETIME is in seconds; a missing value throws here and is only logged,
					// ending this concentrator's chain.
					Thread.sleep(sleepTime * 1000);
					processUpgrade4(rootJson);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * 升级结果，再次处理。
	 * 按try_times和 try_cycle处理，若达到次数退出升级
	 */
	public void processUpgrade4(final JSONObject rootJson) {
		// Only "S" moves on to the version queries; any other result counts against try_times.
		if ("S".equals(rootJson.getString("last_cmd_result"))) {
			processUpgrade41(rootJson);
		} else {
			/* 命令执行失败 */
			if ((rootJson.getInteger("try_times") + 1) <= rootJson.getInteger("recentTimes")) {
				/* 超过重试次数 */
				finish(rootJson);
			} else {
				// Retry branch. With try_times 2 and recentTimes starting at 0, sends 1 and 2 fail
				// the test (3<=1, 3<=2) and are retried; after send 3, 3<=3 holds and finish sets
				// status 5, so there are at most try_times+1 downloads.
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// processUpgrade2 raises recentTimes and stores a new snapshot under a
							// new command code.
							Thread.sleep(rootJson.getInteger("try_cycle") * 1000);
							processUpgrade2(rootJson);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				});
			}
		}
	}

	/**
	 * 逐个查询当前集中器下所有采集器的版本
	 */
	public void processUpgrade41(final JSONObject rootJson) {
		final String methodName = "processUpgrade5";
		/* 获取该集中器下的采集器地址 */
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap();
		map.put("code", code);
		map.put("pid", pid);
		// The list is used only for its size; the rows themselves come from the streamed query
		// below.
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
		rootJson.put("meterCount", list.size());
		rootJson.put("currentMeterIndex", 0);

		// Each row writes its collector fields into the shared rootJson and then sends at once, so
		// each version query's snapshot holds that collector's data.
		template.select(
			"com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad",
			map,
			new ResultHandler<Object>() {
				public void handleResult(ResultContext<?> resultContext) {
					AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
					// A missing device record throws here and stops the streaming of the remaining
					// rows.
					AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
					// Overwrites device_id with the collector's id; the query map was built
					// earlier, so the running query is unaffected.
					rootJson.put("device_id", amDevice.getId());
					rootJson.put("meter_device_address", amDevice.getDeviceAddress());
					rootJson.put("meter_meserue_code", auTaskDevice.getMeserue_code());
					springInvokeMethod(methodName, rootJson);
				}
			}
		);
	}

	/**
	 * 查询版本
	 */
	public void processUpgrade5(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		// Head step 6 sends even a failed reply to processUpgrade6, as execute exempts step 6 from
		// the retry path.
		fieldJson.put("head", source + "/process027impl/6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);

		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("meter_device_address");
		String meter_meserue_code = rootJson.getString("meter_meserue_code");
		fieldJson.put("value", device_address + "|" + meter_meserue_code);

		/* 这里是比较特殊的，要对采集器发命令，本身要发给集中器。 */
		String tempAddr = rootJson.getString("device_address");
		// sendToCmd both targets and snapshots device_address, so the swap sends to the collector
		// and stores its address; restoring it lets the next row start from the concentrator
		// address.
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson, fieldJson);
		rootJson.put("device_address", tempAddr);
	}

	/**
	 * 处理结果
	 */
	public void processUpgrade6(JSONObject rootJson) {
		// E.g. data "VER=1.2" with version "1.2" splits to ["VER","1.2"], matches and gives status
		// 4; data without '=' or with another value gives 5; only the part after the first '=' is
		// compared.
		String result = rootJson.getString("last_cmd_data");
		String version = rootJson.getString("version");
		String[] arr = result.split("=");
		if (arr != null && arr.length > 1) {
			logger.info("oldVersion: " + arr[1] + "  newVersion: " + version);
			if (version.equals(arr[1])) {
				statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
				// The snapshot is removed in both outcomes, so a repeated reply for this command
				// fails in execute with "task cannot find".
				String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
				/* 删除任务中的缓存 */
				redisTemplate.delete(comKey);
				return;
			}
		}
		statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
		/* 删除任务中的缓存 */
		redisTemplate.delete(comKey);
		logger.info("{}升级失败", rootJson.getString("meter_device_address"));
	}

	/**
	 * Reached when download retries run out; it marks status 5 and drops the latest command's
	 * snapshot.
	 */
	private void finish(JSONObject rootJson) {
		logger.info("结束升级");
		statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		/* 删除任务中的缓存 */
		String comKey = "UPGRADE" + rootJson.getString("new_cmd_code");
		redisTemplate.delete(comKey);
	}

	/**==================================================================
	 * 	公共方法
	 *===================================================================*/

	/**
	 * 发送到cmd节点
	 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			// The fresh code names both the Redis key and the command, so a reply carrying it
			// finds exactly the snapshot taken here.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			/* 将升级任务的缓存 */
			String ugKey = "UPGRADE" + rootJson.getString("new_cmd_code");
			// step must be present; step 0 stores with a one-day expiry, any other value goes
			// through setKeepTime.
			if (rootJson.getShort("step") == 0) {
				/* 保存在redis中，并设置保存日期1 day */
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				/* 保存在redis中 */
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
			// device_address on rootJson picks the target, which is why processUpgrade5 swaps it.
			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The command did not go out, so the device ends with status 5 instead of waiting.
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		}
	}

	/**
	 * 消息处理，按命令头分派到对应步骤
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);

		try {
			// With source "aup", "aup/process027impl/3" splits into three parts and head[2] "3"
			// selects processUpgrade3.
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];
			/* 查出该命令存放在缓存中的任务信息 */
			String rootStr = redisTemplate.getValue("UPGRADE" + jobj.getString("cmd"));
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			// The stop flag must be present in the snapshot; a missing one throws and is logged
			// like any other error.
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			// The only path that returns false.
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}

			// Reply fields are added to the loaded copy, and the next send stores that copy with
			// them.
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));

			// A failed reply goes to the retry step, except a failed version query, which goes on
			// to processUpgrade6 and gives the collector status 5.
			if ("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
				methodName = "processUpgrade4";
			}

			// Errors from the step are logged here and execute still returns true.
			springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return true;
	}

	/**
	 * 中断
	 */
	@Override
	public boolean stop(JSONObject jobj) {
		// Returns false and does nothing; the only halt in the code shown is the stop flag that
		// execute checks.
		return false;
	}

    @Override
    public void run(ApplicationArguments args) throws Exception {
    }

	/* --------------------------------
	 * -------------- 工具 --------------
     * -------------------------------- */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
    	// Static so the anonymous handlers can call it; the step runs on the Spring bean rather
    	// than on this.
    	Object service = SpringUtil.getBean("process027Impl", Process027Impl.class);

        // 通过find方法查找到service类中的方法，反射对象
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[]{JSONObject.class});

        return ReflectionUtils.invokeMethod(method, service, new Object[]{rootJson});
    }
}
