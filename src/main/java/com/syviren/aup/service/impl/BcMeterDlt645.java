/*
 * Drives a broadcast firmware upgrade for meters as a chain of steps, each ending in a command
 * sent to a device and resumed when the reply comes back. start streams the concentrators for a
 * task code, reports status 3 to the control topic and hands each one to processUpgrade1, which
 * streams that concentrator's meters into processUpgrade2. Each later step puts a head of the form
 * source/bc_dlt645/N on its command, saves rootJson in Redis under "UPGRADE" plus device_address,
 * and sends the command. execute loads that state when the reply arrives and calls
 * processUpgradeN. The steps run 2, 3, 31, then 4 (which loops back to 31) until every block is
 * sent, then 5 through 10, where status 4 is reported.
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

/**
 * 广播升级--电表dlt645协议
 */
@Service
public class BcMeterDlt645 implements ApplicationRunner,IProcessUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(BcMeterDlt645.class);

	@Autowired
	ProducerNode producerNode;

	@Autowired
	SqlSessionTemplate template;
	
	/**
	 * Keeps each upgrade's rootJson as JSON text between a command going out and its reply
	 * reaching execute, so no step depends on memory left over from an earlier call.
	 */
	@Autowired
	private InheRedisTemplate redisTemplate;

	/**
	 * Becomes the first segment of every command head. execute takes the step number from the
	 * third "/"-separated segment, so this name must contain no "/".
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

	/**
	 * 启动广播升级任务：查询集中器，设置参数后进入第一步
	 */
	@Override
	public boolean start(JSONObject jobj) {
		logger.info("BcMeterDlt645 start -> {}",jobj);
		String methodName = "processUpgrade1";
		try {
			String code = jobj.getString("code");
			Map map = new HashMap();
			map.put("code", code);			
			// MyBatis calls the handler once per concentrator row while the select is still open.
			// processUpgrade1 runs inside it, including its ten-second waits per meter, so the
			// next row waits until the current one has finished.
			template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getConcentratorAddressByBroad", map,new ResultHandler<AuTaskDevice>() {
				@Override
				public void handleResult(ResultContext<? extends AuTaskDevice> resultContext) {
					// A fresh rootJson per concentrator; the common helpers below fill in the task
					// and device fields that later steps read, such as task_code, device_id and
					// device_address.
					JSONObject rootJson = new JSONObject();
					rootJson.put("jobj", jobj);
					rootJson.put("amrUpgradeTask", jobj.getString("amrUpgradeTask"));
					rootJson.put("operator", jobj.getString("operator"));
					rootJson.put("ip", jobj.getString("ip"));
					rootJson.put("mac", jobj.getString("mac"));
					
					AuTaskDevice auTaskDevice = resultContext.getResultObject();

					//设置升级任务参数
					commonProcessUpgrade.setUgParams(code, rootJson);
					//设置单个设备升级参数
					commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);

					// Status 3 is reported once per concentrator before any meter command;
					// processUpgrade10 later reports status 4 through the same path.
					sendToCtr("3", commonProcessUpgrade.getCtrJson(rootJson));
					//此处实际应该有停止升级后主动结束的
					try {
						Thread.sleep(10*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Goes through the Spring bean rather than this, so the call passes through
					// the container's instance of this class.
					springInvokeMethod(methodName, rootJson);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.toString(), e);
		}
		// Returns true even when the query throws; failures show up only in the log.
		return true;
	}
	
	/**
	 * 查询集中器下的电表，逐个进入下一步
	 * @param rootJson
	 */
	public void processUpgrade1(JSONObject rootJson) {
		String methodName = "processUpgrade2";
		String code = rootJson.getString("task_code");
		String pid = rootJson.getString("device_id");
		Map map = new HashMap();
		map.put("code", code);
		map.put("pid", pid);
		// Reset per concentrator; processUpgrade2 adds one for each meter it sends to.
		rootJson.put("currentMeterIndex", 0);//定义当前正在发送的电表位置
		// One rootJson is shared by every meter row, so each row overwrites meter_device_address
		// and meter_meserue_code before processUpgrade2 copies them into its command. The state
		// saved under the device_address key is whatever the last write left.
		template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map,new ResultHandler<AuTaskDevice>() {
			@Override
			public void handleResult(ResultContext<? extends AuTaskDevice> resultContext) {
				AuTaskDevice auTaskDevice = resultContext.getResultObject();
				// The meter's address is not in the task row, so it is loaded per meter by device
				// id.
				AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
				rootJson.put("meter_device_address", amDevice.getDeviceAddress());
				rootJson.put("meter_meserue_code",auTaskDevice.getMeserue_code());
				try {
					Thread.sleep(1000*10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				springInvokeMethod(methodName, rootJson);
			}

		});
		
		
	}
	
	/**
	 * 设置执行命令
	 * @param rootJson
	 */
	public void processUpgrade2(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "3");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000002");
		String device_address = rootJson.getString("meter_device_address");
		String meter_meserue_code = rootJson.getString("meter_meserue_code");
		Integer currentMeterIndex = rootJson.getInteger("currentMeterIndex");
		// For example, 0 becomes 1 for the first meter and 2 for the second; the new value is
		// saved with the command.
		rootJson.put("currentMeterIndex", ++currentMeterIndex);
		StringBuffer sb = new StringBuffer();
		sb.append(device_address).append("|").append(meter_meserue_code);
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 升级命令：启动升级
	 * @param rootJson
	 */
	public void processUpgrade3(JSONObject rootJson) {
		String result = rootJson.getString("last_cmd_data");
		// The reply data is split on "=": "size=512" gives a block size of "512", while data with
		// no "=" keeps the default "1280". The value stays a string and is parsed only for the
		// fileBlock call.
		String[] arr = result.split("=");
		String blocksize = "1280";
		if(arr!=null&&arr.length>1) {
			blocksize = arr[1];
		}
		rootJson.put("blocksize", blocksize);
		//获取升级文件
		AmrUpgradeTask amrUpgradeTask = JSONObject.parseObject(rootJson.getString("amrUpgradeTask"), AmrUpgradeTask.class);			
		// Stores the block count that processUpgrade31 and processUpgrade4 compare fIndex against.
		rootJson.put("fileBlock", commonProcessUpgrade.fileBlock(amrUpgradeTask,Integer.parseInt(blocksize)));
		logger.info("processUpgrade3 -> {}",rootJson);
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "31");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000001W");
		
		String fileSize = rootJson.getString("fileSize");
		String fileName = rootJson.getString("fileName");
		StringBuffer sb = new StringBuffer();
		// Unlike the per-meter steps, the first field is the fixed twelve-nine value, followed by
		// file name, file size and a trailing 0.
		sb.append("999999999999").append("|").append(fileName).append("|").append(fileSize).append("|").append("0");
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 发送升级文件
	 * @param rootJson
	 */
	public synchronized void processUpgrade31(JSONObject rootJson) {
		// Declared synchronized on the bean, so two replies handled at the same time cannot both
		// step the same rootJson's fIndex.
		Integer fIndex = rootJson.getInteger("fIndex");
		Integer fileBlock = rootJson.getInteger("fileBlock");
		// The reply should echo the block number just sent. Non-blank data that does not parse to
		// fIndex stops the chain with only a log line, and data that is not numeric throws. A
		// result other than "S", or fIndex already at fileBlock, goes straight to the integrity
		// check instead of sending another block.
		String result = rootJson.getString("last_cmd_data");			
		//如果返回非正确的块序号则记录错误并结束
		if (StringUtils.isNotBlank(result) && Integer.parseInt(result) != fIndex) {
			logger.error("send block fail,current block is: {}" + "result is: {}", fIndex, result);
			return;
		}
		//如果所有的块全部发送完成就进行下一步操作：检查文件完整性
		if (fIndex < fileBlock&&"S".equals(rootJson.getString("last_cmd_result"))) {
			rootJson.put("fIndex", ++fIndex);
		}else {
			processUpgrade5(rootJson);
			//至此第一次完整发包完成
			logger.info(rootJson.getString("meter_device_address")+"发包完毕!"+fIndex);
			//结束
			return;
		}
		//没有全部发送完成则发送下一块
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "4");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000002W");
		String device_address = rootJson.getString("meter_device_address");
		String fileName = rootJson.getString("fileName");
		String blocksize = rootJson.getString("blocksize");		
		StringBuffer sb = new StringBuffer();
		// Uses a double separator after the fixed field; the block number sent is the fIndex just
		// incremented.
		sb.append("999999999999").append("||").append(fileName).append("|").append(blocksize).append("|").append(rootJson.getInteger("fIndex"));
		fieldJson.put("value", sb.toString());
		//等待一秒钟后发送
		try {
			// sendToCmd sits inside the same try, so an interrupted sleep means this block is
			// never sent.
			Thread.sleep(1*1000);
			sendToCmd(rootJson, fieldJson);
			logger.info("{} sending {} block",device_address,rootJson.getInteger("fIndex"));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 检查块号，继续发包或进入文件完整性检查
	 * @param rootJson
	 */
	public void processUpgrade4(JSONObject rootJson) {
		//检查发送的块号与要发送的总块号哪个大
		//如果小就继续发送:递归一次processUpgrade31
		//如果大等于就发送处理升级包,递归processUpgrade5
		
		Integer fIndex = rootJson.getInteger("fIndex");
		// Example: fIndex 2 and fileBlock 3 with reply data "2" goes to processUpgrade31, which
		// sends block 3. The reply "3" then has fIndex 3, which is not less than 3, so
		// processUpgrade5 runs.
		Integer fileBlock = rootJson.getInteger("fileBlock");
		String result = rootJson.getString("last_cmd_data");
		//如果返回非正确的块序号则记录错误并结束
		if (StringUtils.isNotBlank(result) && Integer.parseInt(result) != fIndex) {
			logger.error("send block fail,current block is: {}" + "result is: {}", fIndex, result);
			return;
		}
		if(fIndex < fileBlock) {
			processUpgrade31(rootJson);
		}else {
			processUpgrade5(rootJson);
			//至此第一次完整发包完成
			logger.info(rootJson.getString("meter_device_address")+"发包完毕"+rootJson.getInteger("fIndex"));
			//结束
		}
	}
	
	/**
	 * 文件完整性检查
	 * @param rootJson
	 */
	public void processUpgrade5(JSONObject rootJson) {
		String device_address = rootJson.getString("meter_device_address");
		String meserue_code = rootJson.getString("meter_meserue_code");
		JSONObject fieldJson = new JSONObject();
		// Head 6 routes the reply to processUpgrade6; each of steps 5 to 9 names the next step
		// this way.
		fieldJson.put("head", this.source + "/bc_dlt645/" + "6");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A1100102");
		StringBuffer sb = new StringBuffer();
		sb.append(device_address).append("|").append(meserue_code);
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 文件数字签名检查
	 * @param rootJson
	 */
	public void processUpgrade6(JSONObject rootJson) {
		String device_address = rootJson.getString("meter_device_address");
		String meserue_code = rootJson.getString("meter_meserue_code");
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "7");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000003");
		StringBuffer sb = new StringBuffer();
		sb.append(device_address).append("|").append(meserue_code);
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 升级准备
	 * @param rootJson
	 */
	public void processUpgrade7(JSONObject rootJson) {
		String device_address = rootJson.getString("meter_device_address");
		String meserue_code = rootJson.getString("meter_meserue_code");
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "8");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000006");
		StringBuffer sb = new StringBuffer();
		sb.append(device_address).append("|").append(meserue_code);
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 执行升级
	 * @param rootJson
	 */
	public void processUpgrade8(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "9");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A2000003W");
		// Carries no meter or file fields, only the fixed value.
		fieldJson.put("value", "999999999999||0");
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 设置切换时间
	 * @param rootJson
	 */
	public void processUpgrade9(JSONObject rootJson) {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("head", this.source + "/bc_dlt645/" + "10");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("field", "A1212302W");
		String switchTime = rootJson.getString("switchTime");
		StringBuffer sb = new StringBuffer();
		// Two zeros are appended to switchTime as stored, then "|0".
		sb.append("999999999999").append("||").append(switchTime).append("00").append("|0");
		fieldJson.put("value", sb.toString());
		sendToCmd(rootJson, fieldJson);
	}
	
	/**
	 * 设置任务成功
	 * @param rootJson
	 */
	public void processUpgrade10(JSONObject rootJson) {
		// Final step: sends no device command, so no further reply re-enters execute for this
		// task.
		sendToCtr("4", commonProcessUpgrade.getCtrJson(rootJson));
		logger.debug("The task is finished." + rootJson.toJSONString());
	}
	
	/**
	 * spring 反射调用方法
	 * @param methodName 方法名
	 * @param rootJson json参数
	 * */
	private static Object springInvokeMethod(String methodName,JSONObject rootJson) {
		// Looks the bean up by name, so the bean must keep the default name derived from this
		// class.
		Object service = SpringUtil.getBean("bcMeterDlt645", BcMeterDlt645.class);
		// Only public single-argument methods taking JSONObject match, which is why every step has
		// that signature.
		Method method = ReflectionUtils.findMethod(service.getClass(), methodName, JSONObject.class);
		return ReflectionUtils.invokeMethod(method, service, rootJson);
	}
	
	@Override
	public void run(ApplicationArguments args) throws Exception {
		
	}	
	
	private void sendToCtr(String status,JSONObject ctrJson){
        try {
			// These fields are added before the signature, so the MD5 covers status, cmd and
			// timestamp but not the sign field itself.
			ctrJson.put("status", status);
			ctrJson.put("cmd", "$0113");
			ctrJson.put("timestamp", System.currentTimeMillis());
			ctrJson.put("sign", DigestUtils.md5Hex(ctrJson.toString()));
			// Topic "ws_node", tag "inhe-ami-ctr", a fresh key per message; the body is the signed
			// JSON in the platform's default charset.
			Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), ctrJson.toString().getBytes());
	        SendResult result = producerNode.send(msg_obj);
	        // Any status other than SEND_OK is dropped silently; exceptions are only logged.
	        if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
	        	System.out.println("ctr send -> " + ctrJson);
	        }
	    } catch (Exception e) {
	        logger.error("Send msg error to ctr.", e);
	    }
	}
	
	
	private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
		try {
			// Same key that execute rebuilds from the reply's "dev" value, so device_address must
			// equal what the device reports there.
			String ugKey = "UPGRADE" + rootJson.getString("device_address");
			//第一次保存有效期为1天
			if (rootJson.getShort("step") == 0) {
				redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
			} else {
				redisTemplate.setKeepTime(ugKey, rootJson.toString());
			}
			
			JSONObject cmdJson = new JSONObject();
			// The reply must carry this code, or execute ignores it; execute swaps in a new code
			// before each step, so every command has its own.
			cmdJson.put("code", rootJson.getString("new_cmd_code"));// 命令编号
			cmdJson.put("head", fieldJson.getString("head"));
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "upgrade");
			cmdJson.put("params", fieldJson.getString("value"));
			// None of the steps here set params_format, file_name or file_text in fieldJson, so
			// these keys carry no value.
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
			// Redis or send failures end the step without reaching the caller, so the chain simply
			// stops.
			e.printStackTrace();
		}
	}

	/**
	 * 如果有消息来了，先分析出是哪个步骤
	 * 然后取得redis根key
	 * 然后根据步骤号作业处理
	 */
	@Override
	public boolean execute(JSONObject jobj) {
		logger.info("{} execute -> {}",Thread.currentThread().getName(),jobj);
		try {
			// For a head like "app/bc_dlt645/31" the split gives "31", so processUpgrade31 runs.
			String[] head = jobj.getString("head").split("/");
			String methodName = "processUpgrade" + head[2];
			String rootStr = redisTemplate.getValue("UPGRADE" + jobj.getString("dev"));
			JSONObject rootJson = JSONObject.parseObject(rootStr);
			if(rootJson == null) {
				throw new Exception("The task cannot find.");
			}
			// A stopped task is abandoned through the shared catch below, which still returns
			// true.
			if(rootJson.getBoolean("stop")) {
				throw new Exception("The task was stoped.");
			}
			// Replies to an older or different command are rejected, which keeps a late duplicate
			// reply from advancing the chain twice.
			if (jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
				rootJson.put("last_cmd_code", jobj.getString("cmd"));
				rootJson.put("last_cmd_result", jobj.getString("result"));
				rootJson.put("last_cmd_data", jobj.getString("data"));
				rootJson.put("last_cmd_packet", jobj.getString("packet"));
				rootJson.put("file_content", jobj.getString("file_content"));
				// Set before the step runs, so the step's sendToCmd sends and saves this new code.
				rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
				if ("F".equals(jobj.getString("result"))) {
					// A failed device result throws with the reply data as the code; it is caught
					// below, so the task ends without calling the next step.
					throw new InheExceptionBase(jobj.getInteger("data"));
				}
				springInvokeMethod(methodName, rootJson);
			} else {
				logger.debug("The cmd instruction does not belong to this task.");
				// The only false result, used for replies that do not belong to this task.
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean stop(JSONObject jobj) {
		// Always reports false; no stop handling is done here.
		return false;
	}

}
