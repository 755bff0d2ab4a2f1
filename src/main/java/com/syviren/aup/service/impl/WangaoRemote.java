/*
 * Drives a multi-step remote firmware upgrade for concentrators and the meters under them, one
 * step per public processUpgradeN method. start streams the concentrators of a task and sends each
 * an init command. Each command's head ends in the number of the step that should handle its
 * reply, and execute routes the reply back to that step by name. Between steps the task state
 * travels as one JSONObject saved in Redis under "UPGRADE" plus the device address. The steps are
 * init, block sending, a wait, a meter version read and check, a final concentrator command, and
 * finish.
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
import com.syviren.build.exception.InheExceptionBase;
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

import org.apache.commons.lang.StringUtils;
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
 * 瓦高远程升级处理类
 */
@Service
public class WangaoRemote implements ApplicationRunner,IProcessUpgrade{
	private static final Logger logger = LoggerFactory.getLogger(WangaoRemote.class);

	@Autowired
	ProducerNode producerNode;
	
	@Autowired
	SqlSessionTemplate template;
	
	@Autowired
	private InheRedisTemplate redisTemplate;
	
	/**
	 * Prefix of every command head; execute takes the third "/" segment of the head as the step
	 * number, so this value must contain no "/" of its own.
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
	
	/**
	 * Field codes for the init, block-send and version-read commands, used by steps 1, 2 and 4.
	 */
	private String fInitCmd="CONWG201W";
	private String fSBlockCmd="CONWG202W";
	private String fRVerCmd="CONWG203";
	
	@Override
	public boolean start(JSONObject jobj) {
		logger.info("WangaoRemote start -> {}", jobj);

		String methodName = "processUpgrade1";
		try {
			final String code = jobj.getString("code");
			Map map = new HashMap();
			map.put("code", code);
			// The handler runs once per concentrator row streamed by the query, so each
			// concentrator gets its own state object and its own init command.
			template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map, new ResultHandler() {
				@Override
				public void handleResult(ResultContext resultContext) {
					final JSONObject rootJson = new JSONObject();
					rootJson.put("jobj",jobj );
					rootJson.put("amrUpgradeTask", jobj.getString("amrUpgradeTask"));
					rootJson.put("operator", jobj.getString("operator"));
					rootJson.put("ip", jobj.getString("ip"));
					rootJson.put("mac", jobj.getString("mac"));					
					commonProcessUpgrade.setUgParams(code, rootJson);
					AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
					commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);
					// Status "3" is recorded for the concentrator before its init command is sent.
					statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));
					// Calls go through the Spring bean, not this, so every step runs on the
					// container-managed instance.
					springInvokeMethod(methodName,rootJson);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.toString(), e);
		}
		// Returns true even when the query fails; errors are only logged.
		return true;
	}
	
	/**
	 * 瓦高远程升级初始化
	 * @param rootJson
	 */
	public void processUpgrade1(JSONObject rootJson){
		// Retry gate: with try_times 3, recentTimes 3 finishes at once, while recentTimes 2 sends
		// the init and saves 3.
		if(rootJson.getInteger("try_times")<=rootJson.getInteger("recentTimes")){
			finish(rootJson);
			return;
		}
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head",source+"/wangao_remote/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", fInitCmd); 
		String device_address = rootJson.getString("device_address");
		fieldJson.put("value", device_address+"||"+0); 
		
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// The count is raised before sendToCmd, so the saved state already includes this attempt.
		rootJson.put("recentTimes", ++recentTimes);
		sendToCmd(rootJson,fieldJson);
	}
	
	/**
	 * 升级分段流程
	 * @param rootJson
	 */
	public synchronized void processUpgrade2(JSONObject rootJson){
		// Step 2 handles both the init reply and each block reply, because every command it sends
		// also carries head "/2".
		Integer fIndex = rootJson.getInteger("fIndex");
		Integer fileBlock = rootJson.getInteger("fileBlock");
		String result = rootJson.getString("last_cmd_data");
		// A reply whose data differs from the block just sent ends the upgrade with status 5.
		if(StringUtils.isNotBlank(result)&&Integer.parseInt(result)!=fIndex){//判断发包是否失败
			logger.error("send block fail,current block is: {}"+"result is: {}",fIndex,result);
			finish(rootJson);
			return;
		}
		// Example: fileBlock 3, fIndex 1 and reply "S" with data "1" gives fIndex 2 and value
		// "addr||ver|3|2|0". Once fIndex reaches fileBlock, or the result is not "S", sending
		// stops.
		if(fIndex<fileBlock&&"S".equals(rootJson.getString("last_cmd_result"))){
			rootJson.put("fIndex", ++fIndex);//切换到下一块
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("head",source+"/wangao_remote/2");
			fieldJson.put("cycle", 0);
			fieldJson.put("times", 0);
			fieldJson.put("field", fSBlockCmd);
			String device_address = rootJson.getString("device_address");
			String version = rootJson.getString("version");
			StringBuffer sb = new StringBuffer();
			sb.append(device_address).append("||").append(version).append("|")
			.append(fileBlock).append("|").append(fIndex).append("|0");
			fieldJson.put("value", sb.toString()); 
			try {
				// Because the method is synchronized, this one-second pause also delays block
				// sends for every other device.
				Thread.sleep(1000L);
				sendToCmd(rootJson,fieldJson);
				logger.info("{} sending {} block",device_address,rootJson.getInteger("fIndex"));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			processUpgrade3(rootJson);
			logger.info(rootJson.getString("device_address")+"发包完毕"+fIndex);
		}
	}
	
	/**
	 * 等待时间
	 * @param rootJson
	 */
	public void processUpgrade3(final JSONObject rootJson){
		// The wait runs on the pool so the thread that delivered the reply is not held. try_cycle
		// is in seconds, so 30 sleeps 30000 ms.
		InheThreadPool.threadPool.submit(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(rootJson.getInteger("try_cycle")*1000);
					processUpgrade31(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 查询集中器下的表具，逐个进入版本读取步骤
	 * @param rootJson
	 */
	public void processUpgrade31(JSONObject rootJson){
		final String methodName = "processUpgrade4";
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap();
		map.put("code", code);
		map.put("pid", pid);
		// Kept for step 6, which addresses the concentrator again once device_id names a meter.
		rootJson.put("concentrator_id", pid);
		
		// The list only supplies meterCount; the meters themselves are walked by the streaming
		// select below.
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
		rootJson.put("meterCount", list.size());
		rootJson.put("currentMeterIndex", 0);
		
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler() {
			@Override
			public void handleResult(ResultContext resultContext) {
				final AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				// The one rootJson is overwritten for each meter. Step 4 saves a snapshot of it to
				// Redis before the next row replaces these values.
				rootJson.put("device_id", amDevice.getId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				springInvokeMethod(methodName,rootJson);
			}
		});
	}
	
	/**
	 * 读取表具版本
	 * @param rootJson
	 */
	public void processUpgrade4(JSONObject rootJson){
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head",source+"/wangao_remote/5");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", fRVerCmd);
		String device_address = rootJson.getString("meter_device_address");
		fieldJson.put("value", device_address+"|"+0); 
		// The counter rises once per meter in row order, giving 1 for the first meter and
		// meterCount for the last.
		int currentMeterIndex = rootJson.getInteger("currentMeterIndex");
		currentMeterIndex ++;
		rootJson.put("currentMeterIndex", currentMeterIndex);
		// The read is stored and sent under the meter's address, so each meter's reply finds its
		// own state, and the last meter's reply carries currentMeterIndex equal to meterCount.
		// The concentrator address is kept for step 6 and put back for the next meter.
		String tempAddr = rootJson.getString("device_address");
		rootJson.put("concentrator_address", tempAddr);
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson, fieldJson);
		rootJson.put("device_address", tempAddr);
	}
	
	/**
	 * 校验表具版本，所有表具处理完后进入下一步
	 * @param rootJson
	 */
	public void processUpgrade5(JSONObject rootJson){
		// A failure reply also lands here, with its data as the result.
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		// Expects data like "x=version". A matching version sets status "4", anything else "5".
		String[] arr = result.split("=");
		if(arr!=null&&arr.length>1&&destVersion.equals(arr[1])){
			statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
		}else{
			statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
		}
		int currentMeterIndex = rootJson.getInteger("currentMeterIndex");
		int meterCount = rootJson.getInteger("meterCount");
		// Example: with 3 meters, only the third meter's reply carries currentMeterIndex 3 and
		// moves on to step 6.
		if(currentMeterIndex==meterCount){
			processUpgrade6(rootJson);
		}
	}
	
	/**
	 * 向集中器下发CONWG206W指令
	 * @param rootJson
	 */
	public void processUpgrade6(JSONObject rootJson){
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head",source+"/wangao_remote/7");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "CONWG206W");
		String device_address = rootJson.getString("concentrator_address");
		// Both the concentrator's address and its id are restored, so the command is saved and
		// sent under the concentrator's key and step 7's reply finds it.
		rootJson.put("device_address", device_address);
		rootJson.put("device_id", rootJson.getString("concentrator_id"));
		fieldJson.put("value", device_address+"||0");
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 结束升级
	 * @param rootJson
	 */
	public void processUpgrade7(JSONObject rootJson){
		finish(rootJson);
	}
	
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
		try {
			// Example: head "svc/wangao_remote/2" splits into "svc", "wangao_remote" and "2",
			// which selects processUpgrade2.
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];

			String addr = jobj.getString("dev");
			// The reply's device address selects the saved task state. A missing entry means the
			// task ended or its key expired.
			String rootStr = redisTemplate.getValue("UPGRADE" + addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			// Only a reply whose cmd matches the code of the last command sent is accepted. Any
			// other reply is left alone and answered with false.
			if(!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))){
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}
			
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet",jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// A fresh code is stored before the step runs, so the next command that step sends
			// goes out under it and only its reply is accepted.
			rootJson.put("new_cmd_code",CodeUtil.getCmdCode());
			// A failure reply to a meter read goes on to processUpgrade5, which gives the meter
			// status 5. Any other failure reply ends the upgrade with status 5 and raises the
			// device's error code, which is caught below.
			if("F".equals(jobj.getString("result")) && !"5".equals(head[2])){//失败直接抛出异常
				finish(rootJson);
				throw new InheExceptionBase(jobj.getInteger("data"));
			}
			springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			// All failures, including the device error code thrown above, end here, and the method
			// still returns true.
			e.printStackTrace();
		}
		return true;
	}
	
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
		// The bean is looked up by name, and the method by name and one JSONObject parameter, so
		// every step must keep that signature.
		Object service = SpringUtil.getBean("wangaoRemote", WangaoRemote.class);
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}
	
	@Override
	public boolean stop(JSONObject jobj) {
		// Stop requests are not acted on here; execute only checks the stop flag held in the saved
		// state.
		return false;
	}
	
	@Override
	public void run(ApplicationArguments args) throws Exception {
	}
	
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			// The state is saved before the command is sent, so a reply that arrives quickly can
			// already find it.
			String ugKey = "UPGRADE"+rootJson.getString("device_address");
			// step is read but never changed in this class. When it is 0 the key is written with a
			// one-day expiry; otherwise setKeepTime is used.
			if(rootJson.getShort("step")==0){
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			}else{
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
			
			JSONObject cmdJson = new JSONObject();
			// The reply to this command must carry this code back as cmd, which execute compares
			// with new_cmd_code.
			cmdJson.put("code", rootJson.getString("new_cmd_code"));
			cmdJson.put("head", fieldJson.getString("head"));
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value"));
			// None of the steps here set params_format, file_name or file_text, so these go out as
			// null.
			cmdJson.put("params_format", fieldJson.getString("params_format"));
			cmdJson.put("cycle", fieldJson.getString("cycle"));
			cmdJson.put("times", fieldJson.getString("times"));
			cmdJson.put("file_name", fieldJson.getString("file_name"));
			cmdJson.put("file_text", fieldJson.getString("file_text"));
			cmdJson.put("operator",rootJson.getString("operator"));
			cmdJson.put("ip", rootJson.getString("ip"));
			cmdJson.put("mac", rootJson.getString("mac"));
			cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
		} catch (Exception e) {
			// Send and Redis errors are only printed, so the calling step carries on as if the
			// command had gone out.
			e.printStackTrace();
		}
	}

	/**
	 * Every ending path comes here: status "5" is recorded and the state key is deleted, so later
	 * replies for this address find no task.
	 */
	private void finish(JSONObject rootJson) {
		String addr = rootJson.getString("device_address");
		logger.info("{}-结束升级",addr);
		statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
		String comKey = "UPGRADE"+addr;
		redisTemplate.delete(comKey);
	}
}
