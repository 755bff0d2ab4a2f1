/*
 * Runs a broadcast firmware upgrade for DLMS meters as a chain of steps, where each step sends one
 * command and the reply to it selects the next step. start streams the task's concentrators and
 * their meters from the database, reports status 3 to task management, then runs steps 1 and 2
 * directly. Every later command carries a head whose third '/' segment is a step number, and
 * execute turns the reply's head into a processUpgradeN call. The task JSON (rootJson) is the only
 * state carried between steps: sendToCmd saves it to Redis before each command, and execute
 * reloads it, adds the reply fields and a fresh command code, then invokes the step reflectively
 * on the Spring bean. The steps run 3 (block size and file announcement), then the 31/4 loop that
 * sends the blocks, then 5, 6, 7 (which picks 71 or 72) and 8, which reports status 4.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrServiceTypeMapper;
import com.syviren.aup.other.CmdService;
import com.syviren.aup.service.CommonProcessUpgrade;
import com.syviren.aup.service.IProcessUpgrade;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dto.AuTaskDevice;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrUpgradeTask;
import com.syviren.utils.CodeUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/* DLMS 电表广播升级流程 */
@Service
public class BcMeterDlms implements ApplicationRunner, IProcessUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(BcMeterDlms.class);

	@Autowired
	ProducerNode producerNode;

	@Autowired
	SqlSessionTemplate template;

	@Autowired
	private InheRedisTemplate redisTemplate;

	/**
	 * Application name, used as the first segment of every command head; execute reads the step
	 * number from the third segment of the head echoed back in the reply.
	 */
	@Value("${spring.application.name}")
	private String source;

	/**
	 * Semicolon-separated KEY:VALUE link settings placed in front of commands sent to one meter by
	 * its address (steps 2 and 5); broadParam below goes with the fixed address 999999999999 in
	 * the other steps and differs in ADDRLEN, CLIENTID and SERVERLOWERADDRESS.
	 */
	private String singleParam = "ADDRLEN:1;AUTHENT:1;CLIENTID:64;SERVERID:1;PASSWORD:12345678;FIXSTRLEN:1;SERVERLOWERADDRESS:0;SERVERUPPERADDRESS:1;MODE:1;MODEE:0;HDLCMAXINFO:512;CTRLFLAG:0;DEBUG:1;LLCTIMEOUT:40;NOAARQ:1;";
	private String broadParam = "ADDRLEN:4;AUTHENT:1;CLIENTID:18;SERVERID:1;PASSWORD:12345678;FIXSTRLEN:1;SERVERLOWERADDRESS:16383;SERVERUPPERADDRESS:1;MODE:1;MODEE:0;HDLCMAXINFO:512;CTRLFLAG:0;DEBUG:1;LLCTIMEOUT:40;NOAARQ:1;";

	@Autowired
	CmdService cmdService;

	@Autowired
	AmDeviceMapper amDeviceMapper;

	@Autowired
	AmrServiceTypeMapper amrServiceTypeMapper;

	@Autowired
	CommonProcessUpgrade commonProcessUpgrade;

	/**
	 * Streams the concentrator rows of the task named by jobj's code; the handler runs once per
	 * row on the calling thread, so start returns only after every row, its 10 s pauses and the
	 * nested meter steps are done. Errors are logged and true is returned either way.
	 */
	@Override
	public boolean start(JSONObject jobj) {
		logger.info("BcMeterDlms start -> {}", jobj);

		final String methodName = "processUpgrade1";

		try {

			final String code = jobj.getString("code");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("code", code);
			// A MyBatis select with a ResultHandler hands rows over one at a time instead of
			// building a list, and each row gets its own new rootJson.
			template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map,
					new ResultHandler<Object>() {

						@Override
						public void handleResult(ResultContext<?> resultContext) {

							JSONObject rootJson = new JSONObject();
							rootJson.put("jobj", jobj);
							rootJson.put("amrUpgradeTask", jobj.getString("amrUpgradeTask"));
							rootJson.put("operator", jobj.getString("operator"));
							rootJson.put("ip", jobj.getString("ip"));
							rootJson.put("mac", jobj.getString("mac"));

							// processUpgrade1 reads task_code and device_id from rootJson, so the
							// two setup calls below must leave them there.
							AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();

							/**
							 * 生成通用任务信息
							 */
							commonProcessUpgrade.setUgParams(code, rootJson);

							/**
							 * 区分任务，并生成对应的任务
							 */
							commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);

							// Status 3 goes to task management before any command is sent for this
							// concentrator.
							sendToCtr("3", commonProcessUpgrade.getCtrJson(rootJson));

							try {
								// Ten-second pause per concentrator before meter enumeration
								// starts.
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							/* 流程直接进1 */
							springInvokeMethod(methodName, rootJson);
						}
					});
		}

		catch (Exception e) {
			e.printStackTrace();
			logger.error(e.toString(), e);
		}
		return true;
	}

	/**
	 * Step 1 resets currentMeterIndex to 0 and streams this concentrator's meters (pid =
	 * device_id). Each row overwrites meter_device_address and meter_meserue_code in the one
	 * shared rootJson and, after 10 s, runs step 2. With three meters, step 2 therefore runs three
	 * times with indexes 1, 2 and 3, and later steps see the last meter's values.
	 */
	public void processUpgrade1(JSONObject rootJson) {
		final String methodName = "processUpgrade2";
		
		String code = rootJson.getString("task_code");	
		String pid = rootJson.getString("device_id");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", code);
		map.put("pid", pid);
		rootJson.put("currentMeterIndex", 0);

		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
				// The meter address is read from the device table by the row's device id, not
				// taken from the row itself.
				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());

				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				rootJson.put("meter_meserue_code", auTaskDevice.getMeserue_code());

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				springInvokeMethod(methodName, rootJson);
			}
		});
	}

	/**
	 * Step 2 sends field A2000002 to the current meter with singleParam, as address|params
	 * device:address|index; the head ends in 3, so the reply is handled by processUpgrade3.
	 */
	public void processUpgrade2(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", source + "/bc_dlms/3");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        fieldJson.put("field", "A2000002");

        String device_address = rootJson.getString("meter_device_address");

        Integer currentMeterIndex = rootJson.getInteger("currentMeterIndex");
        // The pre-increment stores the new value, so the first meter is sent with index 1.
        rootJson.put("currentMeterIndex", ++currentMeterIndex);

        StringBuffer sb = new StringBuffer();
        sb.append(device_address)
                .append("|").append(singleParam)
                .append("device:").append(device_address)
                .append("|").append(currentMeterIndex);
        fieldJson.put("value", sb.toString());

        sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 3 takes the block size from the reply, works out the block count and announces the file
	 * by name and size to the fixed address.
	 */
	public void processUpgrade3(JSONObject rootJson) {

        String result = rootJson.getString("last_cmd_data");

        // Reply data is split on '=' and the second piece is the block size, so "x=256" gives 256;
        // data without '=' keeps the default 12800.
        String[] arr = result.split("=");
        String blocksize = "12800";
        if (arr != null && arr.length > 1) {
            blocksize = arr[1];
        }

        rootJson.put("blocksize", blocksize);

        // 生成文件分块信息
        AmrUpgradeTask amrUpgradeTask = JSONObject.parseObject(rootJson.getString("amrUpgradeTask"),
                AmrUpgradeTask.class);
        // The block count comes from commonProcessUpgrade.fileBlock for the task's file and this
        // block size, and it is the upper bound for fIndex in steps 31 and 4.
        rootJson.put("fileBlock", commonProcessUpgrade.fileBlock(amrUpgradeTask, Integer.parseInt(blocksize)));
        
        logger.info("processUpgrade3 -> {}",rootJson);
        
        JSONObject fieldJson = new JSONObject();
        // The head ends in 31, so the reply to this announcement goes straight into the block
        // loop.
        fieldJson.put("head", source + "/bc_dlms/31");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        fieldJson.put("field", "A2000001W");

        String fileSize = rootJson.getString("fileSize");
        String fileName = rootJson.getString("fileName");
        StringBuffer sb = new StringBuffer();
        // The value is the fixed address, broadParam, DEVICE:, fileName, fileSize and a trailing
        // 0, joined by '|'.
        sb.append("999999999999")
                .append("|").append(broadParam)
                .append("DEVICE:999999999999")
                .append("|").append(fileName)
                .append("|").append(fileSize)
                .append("|0");
        fieldJson.put("value", sb.toString());

        sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 31 is one turn of the block loop; synchronized makes calls to this method on the bean
	 * run one at a time.
	 */
	public synchronized void processUpgrade31(JSONObject rootJson) {

		Integer fIndex = rootJson.getInteger("fIndex");
		Integer fileBlock = rootJson.getInteger("fileBlock");

		String result = rootJson.getString("last_cmd_data");

		// 如果能取得返回值且返回值与当前发送的不一致则结束
		if (StringUtils.isNotBlank(result)) {
			// Non-blank reply data must equal the index last sent. A mismatch logs and returns
			// without sending anything, which ends the chain for this device. Non-numeric data
			// throws NumberFormatException, which ends up in execute's catch block.
			if (Integer.parseInt(result) != fIndex.intValue()) {
				logger.error("send block fail,current block is: {}result is: {}", fIndex, result);
				return;
			}
		}

		// A block is sent only while fIndex is below fileBlock and the last result is 'S';
		// otherwise, including any non-'S' result, the flow moves on to step 5. Example: with
		// fileBlock 5, fIndex 4, reply "4" and result S, fIndex becomes 5 and a block is sent; the
		// reply "5" then reaches step 4, which goes on to step 5.
		if (fIndex.intValue() < fileBlock.intValue() && "S".equals(rootJson.getString("last_cmd_result"))) {

			// 获取当前需要发送的block
			rootJson.put("fIndex", ++fIndex);

			JSONObject fieldJson = new JSONObject();
			// The head ends in 4, so each block reply is checked by processUpgrade4, which calls
			// back here.
			fieldJson.put("head", source + "/bc_dlms/4");
			fieldJson.put("cycle", 0);
			fieldJson.put("times", 0);
			fieldJson.put("field", "A2000002W");

			String device_address = rootJson.getString("meter_device_address");

			String fileName = rootJson.getString("fileName");
			String blocksize = rootJson.getString("blocksize");
			StringBuffer sb = new StringBuffer();
			// The value carries blocksize rather than fIndex; the block index is tracked only in
			// rootJson.
			sb.append("999999999999")
					.append("|").append(broadParam)
					.append("DEVICE:999999999999")
					.append("|").append(fileName)
					.append("|").append(blocksize)
					.append("|0");
			fieldJson.put("value", sb.toString());
			try {
				// One-second pause before each block is sent.
				Thread.sleep(1000);
				sendToCmd(rootJson,fieldJson);
				logger.info("{} sending {} block", device_address,rootJson.getInteger("fIndex"));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
            // Reached when every block has been acknowledged or the last result was not 'S'.
            processUpgrade5(rootJson);
			logger.info(rootJson.getString("meter_device_address") + "发包完毕!" + fIndex);
		}
	}

	/**
	 * Step 4 makes the same reply check as step 31, then either calls step 31, which repeats the
	 * check and passes because fIndex is unchanged, or finishes with step 5.
	 */
	public void processUpgrade4(JSONObject rootJson) {

		Integer fIndex = rootJson.getInteger("fIndex");
		Integer fileBlock = rootJson.getInteger("fileBlock");

		// 如果能取得返回值且返回值与当前发送的不一致则结束
		String result = rootJson.getString("last_cmd_data");
		if (StringUtils.isNotBlank(result)) {
			if (Integer.parseInt(result) != fIndex.intValue()) {
				logger.error("send block fail,current block is: {}result is: {}", fIndex, result);
				return;
			}
		}

		if (fIndex.intValue() < fileBlock.intValue()) {
			processUpgrade31(rootJson);
		} else {
            processUpgrade5(rootJson);
			logger.info(rootJson.getString("meter_device_address") + "发包完毕" + rootJson.getInteger("fIndex"));
		}
	}

	/**
	 * Step 5 asks the last enumerated meter, addressed with singleParam, for fields A1100102,
	 * A2000003 and A2000006; the head ends in 6.
	 */
	public void processUpgrade5(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", source + "/bc_dlms/6");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
		fieldJson.put("field", "CTGROUP1");

		String device_address = rootJson.getString("meter_device_address");
		// The trailing '|' makes meter_meserue_code the final '|'-separated element of the value.
		String readListCmd = "|A1100102|A2000003|A2000006|";
		String meserue_code = rootJson.getString("meter_meserue_code");

		StringBuffer sb = new StringBuffer();
		sb.append(device_address).append("|").append(singleParam).append("DEVICE:").append(device_address)
				.append(readListCmd).append(meserue_code);
		fieldJson.put("value", sb.toString());

        sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 6 sends A2000003W to the fixed address with an empty middle element, giving
	 * address|broadParamDEVICE:address||0; the head ends in 7.
	 */
	public void processUpgrade6(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/bc_dlms/7");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000003W");

		StringBuffer sb = new StringBuffer();
		sb.append("999999999999").append("|").append(broadParam).append("DEVICE:999999999999").append("|")
				.append("|" + 0);
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 7 splits the comma-separated params; if the eighth entry (index 7) is "Y" it runs step
	 * 71, and any other value runs step 72. With fewer than eight entries nothing is sent and the
	 * chain stops here.
	 */
	public void processUpgrade7(JSONObject rootJson) {

		String params = rootJson.getString("params");

		String[] arr = params.split(",");

		if (arr != null && arr.length > 7) {

			/* 判断是否马上更新 */
			String fActNow = arr[7];
			if ("Y".equals(fActNow)) {
				processUpgrade71(rootJson);
			} else {
				processUpgrade72(rootJson);
			}
		}
	}

	/**
	 * Step 71 sends A2000004W to the fixed address; its reply goes to step 8.
	 */
	public void processUpgrade71(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head", source + "/bc_dlms/8");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        fieldJson.put("field", "A2000004W");


        StringBuffer sb = new StringBuffer();
        sb.append("999999999999")
                .append("|").append(broadParam)
                .append("DEVICE:999999999999")
                .append("|").append("|0");
        fieldJson.put("value", sb.toString());

        sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 72 sends A1212302W with switchTime, labelled METERNO: instead of DEVICE:; its reply
	 * also goes to step 8.
	 */
	public void processUpgrade72(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", source + "/bc_dlms/8");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A1212302W");

		String switchTime = rootJson.getString("switchTime");

		StringBuffer sb = new StringBuffer();
		sb.append("999999999999").append("|").append(broadParam).append("METERNO:999999999999").append("|")
				.append(switchTime).append("|0");
		fieldJson.put("value", sb.toString());

		sendToCmd(rootJson,fieldJson);
	}

	/**
	 * Step 8 ends the task by reporting status 4 to task management; no further command is sent.
	 */
	public void processUpgrade8(JSONObject rootJson) {
		// 任务结束状态
        sendToCtr("4", commonProcessUpgrade.getCtrJson(rootJson));
        logger.debug("The task is finished."+rootJson.toJSONString());
	}

	/**
	 * Fetches the bean "bcMeterDlms" from the Spring context and calls the one-argument JSONObject
	 * method with the given name; for example, head "app/bc_dlms/31" leads to processUpgrade31.
	 */
	private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        Object service = SpringUtil.getBean("bcMeterDlms", BcMeterDlms.class);
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
        return ReflectionUtils.invokeMethod(method, service, rootJson);
    }

    /**
     * 发送数据给任务管理
     * 
     * @param status
     * @param ctrJson
     */
    private void sendToCtr(String status, JSONObject ctrJson){
    	try {
    		
    		// Status, cmd and timestamp are added first, so the sign is the hex MD5 of the JSON
    		// text without the sign key; a receiver has to drop sign and hash the same text to
    		// check it.
    		ctrJson.put("status", status);
    		ctrJson.put("cmd", "$0113");
    		ctrJson.put("timestamp", System.currentTimeMillis());
    		ctrJson.put("sign", DigestUtils.md5Hex(ctrJson.toString()));

    		Message msg_obj;
    		// RocketMQ message on topic ws_node with tag inhe-ami-ctr and a key from
    		// CodeUtil.getMqCode(); send errors are only logged, and the upgrade carries on.
    		msg_obj = new Message("ws_node", "inhe-ami-ctr",CodeUtil.getMqCode(), ctrJson.toString().getBytes());

    		SendResult result = producerNode.send(msg_obj);
    		if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
    			System.out.println("ctr send -> "+ctrJson);
    		}
    	} catch (Exception e) {
    		logger.error("Send msg error to ctr.",e);
    	}
	}

    /**
     * 发送cmd
     */
    private void sendToCmd(JSONObject rootJson,JSONObject fieldJson){
    	try {
    		
            // The key is UPGRADE plus rootJson's device_address, matching execute's lookup of
            // UPGRADE plus the reply's dev, so one saved state is kept per device.
            String ugKey = "UPGRADE"+rootJson.getString("device_address");
            
			// At step 0 the state is stored with a one-day expiry, and later saves use
			// setKeepTime. Saving before the command goes out lets the reply find the state.
			if (rootJson.getShort("step").shortValue() == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L,
						TimeUnit.DAYS);
			} else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
            
            /* create cmd msg */
            JSONObject cmdJson = new JSONObject();

             // 此次CMD唯一标示
			cmdJson.put("code", rootJson.getString("new_cmd_code"));
			// new_cmd_code was set by execute just before this step ran, and the reply must echo
			// it to pass execute's check; fields missing from fieldJson, such as file_name, are
			// sent as null.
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
			
			// The command is routed by the device_address, the same address that keys the Redis
			// state.
			cmdService.sendToCmd(rootJson.getString("device_address"),cmdJson);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Handles command replies: it loads the saved state for the reply's device, checks it, records
	 * the reply and runs the step named by the head. It returns false only for a reply with a
	 * foreign command code; every other path, including exceptions, returns true.
	 */
	@Override
	public boolean execute(JSONObject jobj) {
        logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
        try {

            // For a head such as "app/bc_dlms/4", segment [2] is "4", which selects
            // processUpgrade4.
            String[] head = jobj.getString("head").split("/");

            String methodName = "processUpgrade" + head[2];
            
            
            String addr = jobj.getString("dev");
            String rootStr = redisTemplate.getValue("UPGRADE"+addr);
            
			JSONObject rootJson = JSONObject.parseObject(rootStr);

			// With no saved state or a stopped task, an exception is thrown and only printed
			// below.
			if (rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			if (rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			// A reply is accepted only if its cmd equals the code of the last command sent for
			// this device.
			if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				logger.debug("The cmd instruction does not belong to this task.");
				return false;
			}

			// 取得 command 的 reply
			rootJson.put("last_cmd_code", jobj.getString("cmd"));
			rootJson.put("last_cmd_result", jobj.getString("result"));
			rootJson.put("last_cmd_data", jobj.getString("data"));
			rootJson.put("last_cmd_packet", jobj.getString("packet"));
			rootJson.put("file_content", jobj.getString("file_content"));
			// A fresh code is made before the step runs, so the next command carries it and a
			// repeat of the old reply no longer matches.
			rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

            // A result of 'F' throws with the reply data, ending the chain; the reply fields set
            // above stay in memory only and are never saved.
            if ("F".equals(jobj.getString("result"))) {
                throw new InheExceptionBase(jobj.getInteger("data"));
            }

				springInvokeMethod(methodName, rootJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Does nothing and reports false.
	 */
	@Override
	public boolean stop(JSONObject jobj) {
		return false;
	}

	/**
	 * Nothing is done at application startup.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
	}

}
