/*
 * Runs a remote firmware upgrade on concentrators and then checks the version of each meter under
 * them, one step at a time, with device replies in between. start streams the task's
 * concentrators, records status 3 for each and sends a file write. execute takes each reply,
 * reloads the task state stored in Redis under "UPGRADE" plus the device address, and calls the
 * step named in the reply head. After a successful write and a wait, a version read goes to every
 * meter of that concentrator, and each meter's reply ends it with status 4 or 5. All steps work on
 * one rootJson object, which sendToCmd saves before each command so that the next reply can resume
 * it.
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
import org.springframework.util.ReflectionUtils;

@Service
public class KaifaRemote implements ApplicationRunner,IProcessUpgrade{
    private static final Logger logger = LoggerFactory.getLogger(KaifaRemote.class);

    @Autowired
    ProducerNode producerNode;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    private InheRedisTemplate redisTemplate;
    /**
     * The application name starts every command head. execute reads the step number from index 2
     * of the reply head: "name/kaifa_remote/2" split on "/" gives step 2. This holds only while
     * the name contains no "/".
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
	 * Sets up the task parameters from code, then streams the task's concentrator rows. For each
	 * row, the shared rootJson is filled with that device's values, status 3 is recorded and step
	 * 1 sends the file. sendToCmd catches its own errors, so a failed send does not stop the loop.
	 */
	@Override
	public boolean start(JSONObject rootJson) {
		logger.info("KaifaRemote start -> {}",rootJson);
		
		String methodName="processUpgrade1";
		String code= rootJson.getString("code");
		
		commonProcessUpgrade.setUgParams(code,rootJson);
		
		Map<String,String> map = new HashMap<>();
    	map.put("code", code);
    	// The result handler runs once per row while the query is still open, so each
    	// concentrator's command goes out before the next row is read.
    	template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad",map,new ResultHandler<Object>() {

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
	
	/**
	 * Step 1 sends the upgrade file with the write command WCMD. The params are the address, an
	 * empty field, the file name and 0, joined by "|"; for address A and file F this gives
	 * "A||F|0". The file body is built from the task code, and the reply head names step 2.
	 */
	public void processUpgrade1(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source+"/kaifa_remote/2");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
		fieldJson.put("field", wcmd);
		String device_address = rootJson.getString("device_address");
		String code = rootJson.getString("code");
		String fileText = commonProcessUpgrade.createKFFileContent(code);
		
		String fileName=commonProcessUpgrade.getFileName(device_address,wcmd);
	    fieldJson.put("value", device_address+"||"+fileName+"|0");

	   	fieldJson.put("file_name", fileName);
		fieldJson.put("file_text", fileText);
		
		//升级次数加一
		Integer recentTimes = rootJson.getInteger("recentTimes");
		// recentTimes counts file sends, and processUpgrade4 compares it with try_times. It is
		// raised before sendToCmd so that the saved state holds the new count.
		rootJson.put("recentTimes", ++recentTimes);
		
		sendToCmd(rootJson,fieldJson);
	}
	
	
	/**
	 * Step 2 handles the reply to the file send. On a pool thread it waits UPGRADETIME seconds
	 * (120 gives 120000 ms) and then runs processUpgrade4, which reads the stored result. An "F"
	 * reply never gets here, because execute sends it straight to processUpgrade4 with no wait.
	 */
	public void processUpgrade2(JSONObject rootJson) {
		
		InheThreadPool.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					Integer sleepTime=rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME");
					Thread.sleep(sleepTime*1000);
					processUpgrade4(rootJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	
	
    //concentrator 4
    public void processUpgrade4(JSONObject rootJson){
    	//升级成功
    	if("S".equals(rootJson.getString("last_cmd_result"))){
    		// Only an "S" reply to the file send moves on to the meters.
    		processUpgrade41(rootJson);
    	}
    	//升级失败
    	else {
        	// Take try_times 3 and recentTimes starting at 0. Sends one to three raise recentTimes
        	// to 1, 2 and 3. Failures after the first two resend, and a failure after the third
        	// gives 3<=3 and ends the task, so try_times bounds the total number of sends.
        	if (rootJson.getInteger("try_times")<=rootJson.getInteger("recentTimes")) {
        		finish(rootJson);
			}else {
				
				// The resend waits try_cycle seconds on a pool thread, so the reply handler is not
				// blocked. processUpgrade1 then raises recentTimes again.
				InheThreadPool.threadPool.submit(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(rootJson.getInteger("try_cycle")*1000);
							processUpgrade1(rootJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				});
				
			}
		}
    }
    
    //concentrator 4
    public void processUpgrade41(JSONObject rootJson) {
    	String methodName="processUpgrade5";
    	// device_id still holds the concentrator's id here and serves as the parent id for the
    	// meter query. The loop below overwrites it with each meter's id.
    	String code=rootJson.getString("task_code");
    	String pid=rootJson.getString("device_id");
    	Map map=new HashMap();
    	map.put("code",code );
    	map.put("pid",pid);
    	// The same query runs twice: once in full, only to count the meters for meterCount, and
    	// again below as a stream that starts one read per meter.
    	List<AuTaskDevice> list=amrUpgradeTaskMapper.getMeterAddressByBroad(map);
    	rootJson.put("meterCount", list.size());
    	
    	rootJson.put("currentMeterIndex", 0);
    	
    	// Each row sends its read before the next row is fetched. All meters share this rootJson,
    	// and step 5 saves each meter's state under its own key before the next row changes these
    	// fields.
    	template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad",map,new ResultHandler<Object>() {

			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
				//业务逻辑处理

				AmDevice amDevice=amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				// These fields are overwritten per meter on the shared rootJson. Step 5 stores each
				// meter read under that meter's own address.
				rootJson.put("device_id", amDevice.getId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				rootJson.put("meter_meserue_code", auTaskDevice.getMeserue_code());
				springInvokeMethod(methodName, rootJson);
			}
    		
    	});
    }
    
    
    //Meter 5
    public void processUpgrade5(JSONObject rootJson) {
    	// Step 5 sends the read command RCMD to one meter, with params "address|measure code" such
    	// as "M1|C1". The reply head names step 6.
    	JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source+"/kaifa_remote/6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
		fieldJson.put("field", rCMD);
		String device_address = rootJson.getString("meter_device_address");
		String meter_meserue_code = rootJson.getString("meter_meserue_code");
		fieldJson.put("value", device_address+"|"+meter_meserue_code);
		
		// The read is stored and sent under the meter's address, so each meter's reply finds its
		// own state. The concentrator address is put back for the next meter.
		String tempAddr = rootJson.getString("device_address");
		rootJson.put("device_address", device_address);
		sendToCmd(rootJson,fieldJson);
		rootJson.put("device_address", tempAddr);
	}
    
	//meter 6
    public void processUpgrade6(JSONObject rootJson){
    	// The reply data is split on "=", and the part after the first "=" must equal version in
    	// full. "ver=2.0" with version "2.0" gives status 4, while "ver=2.0x" or data with no "="
    	// gives status 5.
    	String result=rootJson.getString("last_cmd_data");
    	String version=rootJson.getString("version");
    	
    	String[] arr=result.split("=");
    	if(arr!=null && arr.length>1 && version.equals(arr[1])){
    		statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
    	}else{
    		statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
    		logger.info("{}升级失败",rootJson.getString("meter_device_address"));
    	}
    	
    	
    }

    
    
  //concentrator 4
    private void finish(JSONObject rootJson) {
    	logger.info("结束升级");
    	
    	// Status "5" is recorded and the stored state removed, so later replies for this address
    	// find no task.
    	statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
    	// This key matches the one sendToCmd writes for the same device_address.
    	String addr = rootJson.getString("device_address");
		String comKey = "UPGRADE" + addr;
		redisTemplate.delete(comKey);
    	
    }

    
    
    
    /**
     * Saves the whole state before sending, so the reply, which may arrive on another thread,
     * finds the counters and the new_cmd_code it must match. The command carries new_cmd_code as
     * its code.
     */
    private void sendToCmd(JSONObject rootJson,JSONObject fieldJson) {
    	try {
    		
    		String ugKey="UPGRADE" + rootJson.getString("device_address");
        	
    		// Step 0 creates the entry with a one-day lifetime; any other step goes through
    		// setKeepTime instead.
    		if (rootJson.getShort("step") == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			}else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
    		
    		JSONObject cmdJson = new JSONObject();
    		cmdJson.put("code", rootJson.getString("new_cmd_code"));
    		cmdJson.put("head", fieldJson.getString("head"));
    		cmdJson.put("field", fieldJson.getString("field"));
    		cmdJson.put("cmd_type", "upgrade");
    		cmdJson.put("params", fieldJson.getString("value"));
    		// None of the callers here sets params_format or cycle-related fields other than 0, so
    		// params_format goes out as null and cycle and times as 0.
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
    

    /**
     * Handles a device reply. head[2] picks the step method, dev picks the stored task, and the
     * reply's cmd, result, data and packet are copied into the state before the step runs. A cmd
     * that does not match returns false. Every other path returns true, with errors such as a
     * missing or stopped task only printed.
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
            // parseObject gives null when nothing is stored under the key, for example after
            // finish has deleted it.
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
            // The next command will carry this new code. It is stored only when that command's
            // sendToCmd saves the state, so a second reply to the old command no longer matches.
            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
            
            
            //升级失败或超时,异常处理
            if("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
                // An "F" reply to the file send goes to the resend-or-finish check in
                // processUpgrade4. One to a meter read goes on to processUpgrade6, which gives the
                // meter status 5.
                methodName = "processUpgrade4";
            }

            springInvokeMethod(methodName,rootJson);

        }catch (Exception e) {
			e.printStackTrace();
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
     * Gets this service's Spring bean by name and calls its public method of that name that takes
     * one JSONObject. The step number in a reply head therefore maps to processUpgrade plus that
     * number.
     */
    private static Object springInvokeMethod(String methodName,JSONObject rootJson){
        Object service = SpringUtil.getBean("kaifaRemote",KaifaRemote.class);
        Method method = ReflectionUtils.findMethod(service.getClass(),methodName , new Class[]{JSONObject.class});
        return ReflectionUtils.invokeMethod(method, service,new Object[]{rootJson});
    }    
    
    
}
