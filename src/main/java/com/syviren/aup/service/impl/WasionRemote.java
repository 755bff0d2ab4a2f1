/*
 * Runs a broadcast upgrade in two phases. start sends an upgrade file to each concentrator of a
 * task through processUpgrade1; after the file reply, processUpgrade4 either moves on to
 * processUpgrade41 or resends until try_times is reached. processUpgrade41 lists the meters under
 * the concentrator and sends each one a read through processUpgrade5, and processUpgrade6 turns
 * each reply into a per-meter status. State lives in Redis under "UPGRADE" plus an address:
 * sendToCmd writes it before every send, execute reloads it on every reply, and the third "/"
 * segment of the reply head names the next step.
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

@Service
public class WasionRemote implements ApplicationRunner,IProcessUpgrade {
	
	private static final Logger logger = LoggerFactory.getLogger(WasionRemote.class);
	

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
	AmrUpgradeTaskMapper amrUpgradeTaskMapper;
	
	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;
	

	@Override
	public boolean start(final JSONObject rootJson) {
		logger.info("WasionRemote start -> {}",rootJson);
		final String  methodName= "processUpgrade1";
		
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		
		Map<String,String > map = new HashMap<>();
		map.put("code", code);
		
		// Rows share one rootJson; each concentrator's state reaches its own Redis key through the
		// sendToCmd that processUpgrade1 calls, before the next row is handled.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);
				statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));
				springInvokeMethod(methodName,rootJson);
				
				
			}
		});
		return true;
	}
	
	
	public void processUpgrade1(JSONObject rootJson){
		
		JSONObject fieldJson = new JSONObject();
		// A successful reply to this "/2" head runs processUpgrade2, and a failed one goes to
		// processUpgrade4.
		fieldJson.put("head", source+"/wasion_remote/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		
		String device_address = rootJson.getString("device_address");
		// The name appears in the value, as "A||name|0" for address A, and also travels with the
		// text as file_name and file_text, which sendToCmd copies into the command.
		String fileText = commonProcessUpgrade.createWSFileContent(rootJson);
		String fileName = commonProcessUpgrade.getFileName(device_address, wCMD);
		
		fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", fileText);
		
		fieldJson.put("value", device_address+"||"+fileName+"|0");
		
		// recentTimes counts file sends and must be present; processUpgrade4 compares it with
		// try_times.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		recentTimes++;
		rootJson.put("recentTimes", recentTimes);
		sendToCmd(rootJson, fieldJson);
	}
	
	
	
	/**
	 * Waits UPGRADETIME seconds on the pool, e.g. 60 gives a 60000 ms sleep, then calls
	 * processUpgrade4, which moves on to the meters only when the stored result is "S".
	 */
	public void processUpgrade2(final JSONObject rootJson) {
		
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
            public void run() {
    			try {
    				Integer sleepTime = rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
	    			Thread.sleep(sleepTime * 1000);
	    			processUpgrade4(rootJson);
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		});
			
		
	}
	
	
	/**
	 * Deleting the key means that a later reply for this address finds no task in execute and is
	 * only printed.
	 */
	private void finish(JSONObject rootJson){
		logger.info("结束升级");
		statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
		String addr = rootJson.getString("device_address");
		String comKey = "UPGRADE"+addr;
		redisTemplate.delete(comKey);
	}
	
	
	public void processUpgrade4(JSONObject rootJson){
		
		if ("S".equals(rootJson.getString("last_cmd_result"))) {
			processUpgrade41(rootJson);
		} else {
			// With try_times 3, a failure at recentTimes 2 schedules another send, and one at
			// recentTimes 3 finishes the task.
			if (rootJson.getInteger("try_times") <= rootJson.getInteger("recentTimes")) {
				finish(rootJson);
			}else{
				
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
                    public void run() {
		    			try {
			    			// try_cycle is in seconds here: 30 gives a 30000 ms wait.
			    			Thread.sleep(rootJson.getInteger("try_cycle")*1000);
			    			processUpgrade1(rootJson);
		    			}catch (Exception e) {
		    				e.printStackTrace();
		    			}
    				}
    			});
			}
			
		}
		
		
	}
	
	
	
	/**
	 * The meter query runs twice, once as a list for meterCount and once streamed to send a read
	 * per meter. The map is built first, so its pid stays the device_id held on entry even though
	 * each meter overwrites device_id.
	 */
	public void processUpgrade41(JSONObject rootJson){
		
		final String methodName = "processUpgrade5";
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap<>();
		map.put("code", code);
		map.put("pid", pid);
		
		List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
		rootJson.put("meterCount", list.size());
		rootJson.put("currentMeterIndex",0);
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
				// Each meter row is looked up by id, and its id and address replace device_id and
				// meter_device_address in the shared rootJson before its read is sent.
				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				rootJson.put("device_id", amDevice.getId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				springInvokeMethod(methodName,rootJson);
			}
		});
		
	}
	
	
	public void processUpgrade5(JSONObject rootJson){
		
		JSONObject fieldJson = new JSONObject();
		// The "/6" ending routes the meter's reply to processUpgrade6.
		fieldJson.put("head", source+"/wasion_remote/6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		
		// The read is stored and sent under the meter's address, so each meter's reply finds its
		// own state. The concentrator address is put back for the next meter.
		String device_address = rootJson.getString("meter_device_address");
		
		fieldJson.put("value", device_address+"|0");
		
		String tempAddr = rootJson.getString("device_address");
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson, fieldJson);
		rootJson.put("device_address", tempAddr);
	}
	
	
	
	public void processUpgrade6(JSONObject rootJson){
		String result = rootJson.getString("last_cmd_data");
		// Only "6" after the first "=" counts as success: "X=6" gives status 4, while "X=7" or
		// text without "=" gives status 5.
		String[] arr = result.split("=");
		if(arr!=null && arr.length>1 && "6".equals(arr[1])){
			statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
		}else{
			statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
			logger.info("{}升级失败",rootJson.getString("meter_device_address"));
		}
		
	}



	
	/**
	 * Returns false only when the reply's cmd differs from the stored new_cmd_code; every other
	 * path, caught errors included, returns true. Unlike WasionLocal.execute, a failed reply sets
	 * no status here.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}",Thread.currentThread().getName(),jobj);
		try {
			String[] head = jobj.getString("head").split("/");
			// For "app/wasion_remote/6", head[2] is "6" and processUpgrade6 runs; a head with
			// fewer than three segments throws and is caught below.
			String methodName = "processUpgrade" + head[2];
			
			String addr = jobj.getString("dev");

			// File replies find the concentrator's key and read replies find a meter's key, since
			// processUpgrade5 saves the read state under the meter address.
			String rootStr = redisTemplate.getValue("UPGRADE"+addr);
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if(rootJson==null){
				throw new Exception("The task cannot find.");
			}
			if(rootJson.getBoolean("stop")){
				throw new Exception("The task was stoped.");
			}
			
			
			if(!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))){
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}

			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			
			// A failed reply to the file send is rerouted to processUpgrade4, which resends or
			// finishes. One to a meter read goes on to processUpgrade6, which gives the meter
			// status 5.
			if("F".equals(jobj.getString("result")) && !"6".equals(head[2])){
				methodName = "processUpgrade4";
			}
			
			springInvokeMethod(methodName,rootJson);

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
	
	
	// Invokes the named step method on the Spring-managed bean
	private static Object springInvokeMethod(String methodName,JSONObject rootJson){

		// The step is found by name with one JSONObject parameter, so renaming a processUpgradeN
		// method or changing its parameter breaks routing from heads, from start and from
		// processUpgrade41.
		Object service = SpringUtil.getBean("wasionRemote", WasionRemote.class);
		Method method = org.springframework.util.ReflectionUtils.findMethod(service.getClass(),methodName, JSONObject.class);
		return org.springframework.util.ReflectionUtils.invokeMethod(method, service, rootJson);
	}
	
	
	
	/**
	 * The state is saved before the send so that the reply, looked up by execute under the same
	 * key, finds the new command code. Step 0 writes with a one-day expiry and other steps use
	 * setKeepTime.
	 */
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			String ugKey = "UPGRADE"+rootJson.getString("device_address");
			
			if(rootJson.getShort("step")==0){
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			}else{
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
			// The command did not go out, so the device ends with status 5 instead of waiting.
			statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
		}
	}
	

}
