/*
 * Runs a per-device upgrade in steps. start hands each device of a task to processUpgrade1, which
 * sends a write command. Each device reply arrives at execute, which picks the next step from the
 * head the command carried. Task state is a JSON object kept in Redis under "UPGRADE" plus the
 * device address: sendToCmd saves it before each send and execute reloads it on each reply, so
 * fields such as recentTimes and new_cmd_code carry between steps only through that save. After
 * the write, processUpgrade2 waits, processUpgrade3 reads the version and processUpgrade4 checks
 * it, scheduling rereads until the retry limit is reached.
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
import com.syviren.utils.DateUtil;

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

@Service
public class WasionLocal implements ApplicationRunner,IProcessUpgrade {
	
	private static final Logger logger = LoggerFactory.getLogger(WasionLocal.class);
	

	@Autowired
	ProducerNode producerNode;

	@Autowired
	SqlSessionTemplate template;
	
	@Autowired
    private InheRedisTemplate redisTemplate;
	
	@Autowired
	StatusProcessUpgrade statusProcessUpgrade;
	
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
	

	@Override
	public boolean start(final JSONObject rootJson) {
		logger.info("WasionLocal start -> {}",rootJson);
		final String  methodName= "processUpgrade1";
		
		String code = rootJson.getString("code");
		commonProcessUpgrade.setUgParams(code, rootJson);
		
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
				// All rows share one rootJson; each row's state reaches its own Redis key through
				// the sendToCmd that processUpgrade1 calls, before the next row is handled.
				commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);
				
				statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));
				
				springInvokeMethod(methodName,rootJson);
				
				
			}
		});
		return true;
	}
	
	
	public void processUpgrade1(JSONObject rootJson){
		
		JSONObject fieldJson = new JSONObject();
		// The "/2" ending makes execute route the reply to processUpgrade2.
		fieldJson.put("head", source+"/wasion_local/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		
		String device_address = rootJson.getString("device_address");
		String fileName = rootJson.getString("fileName");
		String wparams = rootJson.getString("wparams");
		// If the date conversion throws, the error is printed and the empty string goes into the
		// command.
		String switchTime = "";
		try {
			switchTime = DateUtil.dateToString(rootJson.getDate("switchTime"), "yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String fileSize = rootJson.getString("fileSize");
		
		StringBuffer sb = new StringBuffer();
		// For address A, name N, wparams P, size S and time T the value is "A||NP|S|T|0".
		sb.append(device_address).append("||").append(fileName)
			.append(wparams).append("|").append(fileSize)
			.append("|").append(switchTime).append("|0");
		
		fieldJson.put("value", sb.toString());
		
		
		sendToCmd(rootJson, fieldJson);
	}
	
	
	
	/**
	 * Waits on the shared pool so the caller's thread is not held; UPGRADETIME is in seconds, e.g.
	 * 120 gives a 120000 ms sleep. Any exception is only printed, and then no read is sent.
	 */
	public void processUpgrade2(final JSONObject rootJson) {
		
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
            public void run() {
    			try {
    				logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
	    			Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
	    			processUpgrade3(rootJson);
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		});
			
		
	}
	
	public void processUpgrade3(JSONObject rootJson){
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source+"/wasion_local/4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		
		
		String device_address = rootJson.getString("device_address");
		
		fieldJson.put("value", device_address+"|0");
		
		// recentTimes counts version reads and must be present; the new value reaches Redis
		// through sendToCmd, and processUpgrade4 reads it from there on the next reply.
		Integer recentTimes = rootJson.getInteger("recentTimes");
		++recentTimes;
		rootJson.put("recentTimes", recentTimes);
		
		sendToCmd(rootJson, fieldJson);
	}
	
	
	
	public void processUpgrade4(JSONObject rootJson){
		String result = rootJson.getString("last_cmd_data");
		String destVersion = rootJson.getString("version");
		// The version is the text after the first "=": "X=V2" matches a version of "V2", and text
		// without "=" counts as a mismatch.
		String[] arr = result.split("=");
		rootJson.put("readVersion", result);
		if(arr!=null && arr.length>1 && destVersion.equals(arr[1])){
			statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
			return;
		}else{
			
			// With try_times 3, a mismatch at recentTimes 3 schedules another read, and one at
			// recentTimes 4 ends the task with status 5.
			if(rootJson.getInteger("try_times")+1>rootJson.getInteger("recentTimes")){
				
				
				InheThreadPool.threadPool.submit(new Runnable() {
					@Override
                    public void run() {
		    			try {
		    				logger.info("{}第{}次重读版本,等待{}分钟后",rootJson.getString("device_address"),rootJson.getInteger("recentTimes"),rootJson.getString("try_cycle"));
			    			// try_cycle is in minutes here: 5 gives a 300000 ms wait.
			    			Thread.sleep(rootJson.getInteger("try_cycle")*60 * 1000);
			    			processUpgrade3(rootJson);
		    			}catch (Exception e) {
		    				e.printStackTrace();
		    			}
    				}
    			});
				
			}else{
				statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
				logger.info("{}超过{}次重试，升级失败",rootJson.getString("device_address"),rootJson.getInteger("try_times"));
			}
		}
		
	}



	
	/**
	 * Handles a device reply: the third "/" segment of its head names the step, so
	 * "app/wasion_local/4" runs processUpgrade4. Returns false only when the reply's cmd differs
	 * from the stored new_cmd_code; all other paths, caught errors included, return true.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}",Thread.currentThread().getName(),jobj);
		try {
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];
			
			String addr = jobj.getString("dev");

			// State is reloaded on every reply, so changes made below persist only if a later
			// sendToCmd saves them.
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
			// The next reply must match this fresh code, which sendToCmd saves and also sends as
			// the command code.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
			
			// A failed reply ends the task with status 5; the exception is caught below, so no
			// further step runs.
			if("F".equals(jobj.getString("result"))){
				statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
				throw new InheExceptionBase(jobj.getInteger("data"));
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
		// method or changing its parameter breaks routing from heads and from start.
		Object service = SpringUtil.getBean("wasionLocal", WasionLocal.class);
		Method method = org.springframework.util.ReflectionUtils.findMethod(service.getClass(),methodName, JSONObject.class);
		return org.springframework.util.ReflectionUtils.invokeMethod(method, service, rootJson);
	}
	
	
	
	/**
	 * The state is saved before the send so that the reply, which execute looks up under the same
	 * key, finds the new command code. Step 0 writes with a one-day expiry and other steps use
	 * setKeepTime. Errors are only printed.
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
		}
	}


}
