/*
 * Upgrades single devices by writing parameters and then reading the version back until it matches
 * the target. start streams the task's devices, records status 3 for each and first reads the
 * current version. execute takes each reply, reloads the state stored in Redis under "UPGRADE"
 * plus the address, and calls the step named in the reply head. A read reply goes to
 * processUpgrade2, which records status 4 on a match; otherwise it re-reads, writes again after a
 * wait, or ends with status 5 once the limits are used up. A write reply leads, after UPGRADETIME
 * seconds, to another read.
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
public class Process025Impl implements ApplicationRunner,IProcessUpgrade{
    private static final Logger logger = LoggerFactory.getLogger(Process025Impl.class);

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

    
    
    /**
     * The device query takes the task code itself as its parameter and streams the rows. Each row
     * fills the shared rootJson, records status 3 and sends the version read of step 1 before the
     * next row is read.
     */
    @Override
	public boolean start(JSONObject rootJson) {
    	logger.info("Process025Impl start -> {}",rootJson);
		
		String methodName="processUpgrade1";
		String code= rootJson.getString("code");
		
		commonProcessUpgrade.setUgParams(code,rootJson);
		
		
    	template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle",code,new ResultHandler<Object>() {

			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice =(AuTaskDevice)resultContext.getResultObject();
				commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);
				
				statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));
				
				springInvokeMethod(methodName, rootJson);
			}
    		
    	});
		
		return true;
	}
    
    //获取版本
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source+"/process025impl/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("device_address");
		fieldJson.put("value", device_address+"|0");
		
		//失败次数加一
		Integer failTimes = rootJson.getInteger("fail_times");
		rootJson.put("fail_times", ++failTimes);
		
		sendToCmd(rootJson,fieldJson);
	}
	
	//获取版本
	public void processUpgrade2(JSONObject rootJson) {
		
		//升级成功
		String result=rootJson.getString("last_cmd_data");
		String destVersion=rootJson.getString("version");
		// readVersion keeps the raw reply data. It is saved with the state only when a later
		// command is sent.
		rootJson.put("readVersion", result);
		if(verifySuccess(result,destVersion)){
			statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
		}
		//升级失败
		else{
			// recentTimes counts writes. While it is 0 this read is the first check, so a mismatch
			// goes straight to a write without re-reading.
			if (rootJson.getInteger("recentTimes")>0) {
				Integer failTryTimes=rootJson.getJSONObject("paramsMap").getInteger("FAILTRYTIMES");
				// Take FAILTRYTIMES 2, with fail_times reset to 1 before a retry write. The reads
				// after that write raise fail_times to 2, 3 and 4. The first two mismatches give
				// 4>2 and 4>3 and re-read after FAILSLEEP seconds; the third gives 4>4, which is
				// false, and falls through. A null FAILTRYTIMES allows no re-reads.
				if (failTryTimes!=null && failTryTimes+2>rootJson.getInteger("fail_times")) {
					InheThreadPool.threadPool.submit(new Runnable() {

						@Override
						public void run() {
							try {
								logger.info("{}第{}次重读版本,等待{}秒后",rootJson.getString("device_address"),rootJson.getInteger("fail_times")-1,rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP"));
								Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("FAILSLEEP")*1000);
								processUpgrade1(rootJson);
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
						
					});
					// Returning here keeps a re-read from also starting a retry write.
					return;
				}
			}
			
			
			// Take try_times 2. Writes one, two and three raise recentTimes to 1, 2 and 3. After
			// the first two, 3>1 and 3>2 lead to another write; after the third, 3>3 is false and
			// the device ends with status 5. So try_times counts retries after the first write.
			if (rootJson.getInteger("try_times")+1>rootJson.getInteger("recentTimes")) {
				if (rootJson.getInteger("recentTimes")>0) {
					// The retry waits try_cycle minutes, not seconds. It resets fail_times to 1 so
					// that the re-read limit starts over for the new write.
					InheThreadPool.threadPool.submit(new Runnable() {

						@Override
						public void run() {
							try {
								//第一次重试，失败次数置为1
								rootJson.put("fail_times", 1);
								logger.info("{}第{}次重试,等待{}分钟后",rootJson.getString("device_address"),rootJson.getInteger("recentTimes"),rootJson.getString("try_cycle"));
								Thread.sleep(rootJson.getInteger("try_cycle")*60*1000);
								processUpgrade3(rootJson);
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
						
					});
				}else {
					// No write has been sent yet, so the first write goes out at once.
					processUpgrade3(rootJson);
				}
				
			}else{
				statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
				logger.info("{}超过{}次重试，升级失败",rootJson.getString("device_address"),rootJson.getInteger("try_times"));
			}
		}
	}
	
    
    
    
	//设置参数
    public void processUpgrade3(JSONObject rootJson){
    	// Step 3 writes parameters with WCMD, and its reply head names step 4. wparams is appended
    	// straight after the address, so any separator has to be part of wparams.
    	JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source+"/process025impl/4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wCMD);
		String device_address = rootJson.getString("device_address");
		String wparams = rootJson.getString("wparams");
		fieldJson.put("value", device_address+wparams);
	    
		//升级次数加一
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// recentTimes counts writes and is checked against try_times in processUpgrade2.
		rootJson.put("recentTimes", ++recentTimes);
		
		
		sendToCmd(rootJson,fieldJson);
    	
    }
    
    
    //比较读到的版本前10位与目标版本
    private boolean verifySuccess(String result,String destVersion){

    	// Only the first 10 characters of the part after the first "=" are compared. For example,
    	// "ver=ABCDEFGHIJ-b" matches version "ABCDEFGHIJ".
    	String[] arr=result.split("=");
    	
    	// Data with no "=" splits into a single part, and the check fails.
    	if(arr!=null && arr.length>1){
    		String valStr = arr[1];
    		// Math.min keeps substring in range when the value is shorter than 10 characters, so
    		// "ver=1.2" is compared as "1.2".
    		valStr=valStr.substring(0, Math.min(10, valStr.length()));
    		logger.info("oldVersion: " + valStr + "  newVersion: " + destVersion);
    		if(destVersion.equals(valStr)){
    			return true;
    		}else{
    			return false;
    		}
    		
    	}else{
    		return false;
    	}

    }
    
    /**
     * Step 4 handles the reply to a write, and also an "F" reply to any step other than 2. On a
     * pool thread it waits UPGRADETIME seconds and then reads the version again, so the caller
     * returns at once.
     */
    public void processUpgrade4(JSONObject rootJson){
    	InheThreadPool.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					logger.info("{}升级中,等待{}秒",rootJson.getString("device_address"),rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
					Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME")*1000);
					processUpgrade1(rootJson);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		});
    }
    
	/**
	 * Loads the stored state for the replying device and checks that it exists, is not stopped,
	 * and has a new_cmd_code equal to the reply's cmd. It then copies the reply into the state and
	 * calls the step named by head[2]. A mismatched cmd returns false; every other path returns
	 * true, with errors only logged.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}",Thread.currentThread().getName(),jobj);
		try {
			 String[] head = jobj.getString("head").split("/");
	            String methodName="processUpgrade"+head[2];
	            String addr = jobj.getString("dev");

	            String rootStr = redisTemplate.getValue("UPGRADE" + addr);
	            JSONObject rootJson = JSONObject.parseObject(rootStr);
	            if (rootJson == null) {
	                throw new Exception("The task cannot find.");
	            }
	            //判断任务是否已经被停止
	            if (rootJson.getBoolean("stop")) {
	                throw new Exception("The task was stoped.");
	            }
	            //判断指令是否对应
	            if(!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
	            	logger.debug("The cmd instruction does not belong to this task.");
	                return false;
	            }
	            
	            rootJson.put("last_cmd_code", jobj.getString("cmd"));
	            rootJson.put("last_cmd_result", jobj.getString("result"));
	            rootJson.put("last_cmd_data", jobj.getString("data"));
	            rootJson.put("last_cmd_packet", jobj.getString("packet"));
	            rootJson.put("file_content", jobj.getString("file_content"));
	            // The new code is made before the step runs. The command that step sends carries
	            // it, so only a reply to that command passes the check above.
	            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
	            //升级失败或超时,异常处理
	            if("F".equals(jobj.getString("result")) && !"2".equals(head[2])) {
	            	// An "F" reply to a write leads to a wait and a fresh version read. One to a read
	            	// goes to processUpgrade2, which counts it against the re-read and retry limits.
	            	methodName="processUpgrade4";
	            }

	            springInvokeMethod(methodName,rootJson);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Returns false without acting on the request.
	 */
	@Override
	public boolean stop(JSONObject jobj) {
		return false;
	}
	
	@Override
    public void run(ApplicationArguments args) throws Exception {

    }
	
	/**
	 * Looks up the "process025Impl" bean and calls its public method of the given name that takes
	 * one JSONObject.
	 */
	private static Object springInvokeMethod(String methodName,JSONObject rootJson){
        Object service = SpringUtil.getBean("process025Impl",Process025Impl.class);
        Method method = ReflectionUtils.findMethod(service.getClass(),methodName , new Class[]{JSONObject.class});
        return ReflectionUtils.invokeMethod(method, service,new Object[]{rootJson});
    }
	
	
	/**
	 * Saves the state under "UPGRADE" plus the address before sending, so the reply can resume it.
	 * Step 0 creates the entry with a one-day lifetime, and a failure is only logged.
	 */
	private void sendToCmd(JSONObject rootJson,JSONObject fieldJson) {
	    	try {
	    		
	    		String ugKey="UPGRADE" + rootJson.getString("device_address");
	        	
	    		if (rootJson.getShort("step") == 0) {
					redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
				}else {
					redisTemplate.setKeepTime(ugKey, rootJson.toString());
				}
	    		
	    		// The LinkedHashMap keeps the fields in the order they are put, so the command is
	    		// serialized in this order.
	    		JSONObject cmdJson = new JSONObject(new LinkedHashMap<>());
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
				logger.error(e.getMessage(), e);
			}
	    }
	
}
