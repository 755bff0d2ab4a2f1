/*
 * Runs a firmware upgrade on concentrators and then reads back the version of each meter under
 * them, as a chain of numbered steps that share one task JSON. start streams the task's devices
 * and sends each one the upgrade command through processUpgrade1 and sendToCmd. sendToCmd saves
 * the JSON in Redis under "UPGRADE" plus the device address before sending. Each reply reaches
 * execute, which reloads that JSON, checks the command code, records the result and picks the next
 * processUpgrade method by reflection from the step number in the reply head. Status 3 is set at
 * start, 4 when the meter version matches and 5 on failure.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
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

import org.apache.commons.lang3.StringUtils;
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
 * Registered as a Spring bean; springInvokeMethod looks it up by the name process026Impl, so every
 * step runs on that bean.
 */
@Service
public class Process026Impl  implements IProcessUpgrade,ApplicationRunner {
    private static final Logger logger = LoggerFactory.getLogger(Process026Impl.class);

    /**
     * First segment of each command head that steps 1 and 5 build; execute reads only the third
     * slash-separated part, so a slash in this value would shift the step number.
     */
    @Value("${spring.application.name}")
    private String source;

    @Autowired
    CommonProcessUpgrade commonProcessUpgrade;

    @Autowired
    AmrUpgradeTaskMapper amrUpgradeTaskMapper;

    @Autowired
    AmDeviceMapper amDeviceMapper;

    @Autowired
    ProducerNode producerNode;

    /**
     * Holds each running task's JSON under UPGRADE plus device address; sendToCmd writes it and
     * execute reads it back when a reply arrives.
     */
    @Autowired
    private InheRedisTemplate redisTemplate;

    @Autowired
    CmdService cmdService;

    @Autowired
    StatusProcessUpgrade statusProcessUpgrade;



    @Override
    public void run(ApplicationArguments args) throws Exception {
    }


    /**
     * Used for streaming selects, where each row is passed to a ResultHandler as it is read
     * instead of being collected into a list.
     */
    @Autowired
    SqlSessionTemplate template;


    /**
     * InheDlms规约本地升级模块
     */
    @Override
    public boolean start(final JSONObject rootJson) {
        logger.info("Process026Impl -> {}",rootJson);

        final String methodName = "processUpgrade1";
        String code = rootJson.getString("code");
        commonProcessUpgrade.setUgParams(code, rootJson);
        // Every device row for the task code is handled in turn with the same rootJson object: its
        // parameters are merged in, status 3 is set and step 1 sends the upgrade command.
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle1", code, new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
                //处理进度
                commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
                //设置状态
                statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
                springInvokeMethod(methodName, rootJson);
            }
        });
        // Returns true whatever the number of matched rows, zero included.
        return true;
    }

    /**
     * Calls a step by name on the Spring bean with rootJson as its only argument; the name must
     * match a public method taking one JSONObject. It is static so the anonymous handlers can call
     * it.
     */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        Object service = SpringUtil.getBean("process026Impl", Process026Impl.class);
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[]{JSONObject.class});
        return ReflectionUtils.invokeMethod(method, service, rootJson);
    }

    /**
     * 集中器
     */
    public void processUpgrade1(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // With source "aup", the head is "aup/process026impl/2", whose third part selects
        // processUpgrade2 in execute if the reply carries this head.
        fieldJson.put("head", source + "/process026impl/2");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
        fieldJson.put("field", wcmd);
        String device_address = rootJson.getString("device_address");
        String fileName = commonProcessUpgrade.getFileName(device_address, wcmd);
        //文件内容
        String br = "\r\n";
        // The file body is the line "1" followed by wparams, so wparams "x" gives "1\r\nx".
        StringBuffer tmp = new StringBuffer();
        tmp.append("1" + br);
        tmp.append(rootJson.getString("wparams"));
        String fileText = tmp.toString();

        // For address 0001 and file name f.bin the value is "0001||f.bin|0".
        fieldJson.put("value", device_address+"||"+fileName+"|0");
        fieldJson.put("file_name", fileName);
        fieldJson.put("file_text", fileText);
        //存在问题，如果属性值发生变化，需要修改。
        Integer recentTimes = rootJson.getInteger("recentTimes");
        rootJson.put("recentTimes",++recentTimes);
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 等待UPGRADETIME秒后，检查升级结果;
     * @param rootJson
     */
    public void processUpgrade2(final JSONObject rootJson) {
        // Runs on the pool so the thread that delivered the reply to execute is not held for the
        // whole wait.
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("{}升级中,等待{}秒",rootJson.getString("device_address"),rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
                    // UPGRADETIME is in seconds, so 120 sleeps 120000 ms before the result is
                    // checked.
                    Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
                    processUpgrade4(rootJson);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Sets status 4, the code processUpgrade6 also sets when the meter version matches.
     */
    public void processUpgrade3(final JSONObject rootJson) {
        statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));

    }


    public void processUpgrade4(final JSONObject rootJson) {
        // execute routes failed replies here directly, with last_cmd_result "F"; after the wait in
        // step 2 the result is the one recorded from the step-2 reply.
        if ("S".equals(rootJson.getString("last_cmd_result"))) {//成功则逐个处理集中器下的电表
            processUpgrade41(rootJson);
        } else {
            // With try_times 3 and recentTimes starting at 0, failure is final once recentTimes
            // reaches 4, that is after the first send and three retries.
            if(rootJson.getInteger("try_times")+1 <= rootJson.getInteger("recentTimes")){
                statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            }else {
                InheThreadPool.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // try_cycle is the pause in seconds before processUpgrade1 resends and
                            // raises recentTimes again.
                            Thread.sleep(rootJson.getInteger("try_cycle")*1000);
                            processUpgrade1(rootJson);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }


    public void processUpgrade41(JSONObject rootJson) {
        /**获取集中器下的电表地址
         */
        String methodName = "processUpgrade5";
        String code = rootJson.getString("task_code");
        String pid = rootJson.getString("device_id");
        Map map = new HashMap();
        map.put("code", code);
        map.put("pid", pid);
        // The list serves only to set meterCount; the meters themselves are read again by the
        // streaming select below with the same map.
        List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
        rootJson.put("meterCount", list.size());
        rootJson.put("currentMeterIndex", 0);
        //TODO 获取电表过程中，如果发生电表更改地址，那么将无法获取到更改地址后的电表
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AuTaskDevice auTaskDevice = (AuTaskDevice)resultContext.getResultObject();
                AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
                // device_id now holds the meter id, while the pid in the query map keeps the
                // concentrator id it was built with.
                rootJson.put("device_id", amDevice.getId());
                rootJson.put("meter_device_address", amDevice.getDeviceAddress());
                // Runs synchronously for each row, so each meter's command is sent and its state
                // saved before the next row overwrites these keys.
                springInvokeMethod(methodName, rootJson);
            }
        });
    }


    /**
     * 直接发送一条指令，读取电表版本号
     *
     * @param rootJson
     */
    public void processUpgrade5(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // The third part "6" sends the version reply to processUpgrade6.
        fieldJson.put("head", source + "/process026impl/6");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
        fieldJson.put("field", rCMD);
        String device_address = rootJson.getString("meter_device_address");
        String meserue_code = rootJson.getString("meserue_code");
        // A blank code is sent as "0", giving a value like "0002|0".
        if(StringUtils.isBlank(meserue_code)){
            meserue_code = "0";
        }
        //发送时临时将设备地址替换为电表地址
        fieldJson.put("value", device_address+"|"+meserue_code);
        // sendToCmd keys both the Redis entry and the send on device_address, so the meter gets
        // its own saved state and command; the concentrator address is restored afterwards for the
        // following rows.
        String tempAddr = rootJson.getString("device_address");
        rootJson.put("device_address", device_address);
        sendToCmd(rootJson, fieldJson);
        rootJson.put("device_address", tempAddr);
    }

    /**
     * 比较电表版本号与目标版本，更新升级状态
     *
     * @param rootJson
     */
    public void processUpgrade6(JSONObject rootJson) {
        String result = rootJson.getString("last_cmd_data");
        String destVersion = rootJson.getString("version");
        // "ver=1.2" becomes "1.2"; data with no "=" is compared as it is.
        String[] arr = result.split("=");
        if(arr.length>1) {
            result = arr[1];
        }
        logger.info("oldVersion: "+result+"  newVersion: "+destVersion );
        // Only an exact string match gives status 4; every other reply, including a failed read,
        // gives 5.
        if(destVersion.equals(result)) {
            statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
        }else{
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            logger.info("{}升级失败",rootJson.getString("meter_device_address"));

        }
    }

    @Override
    public boolean execute(JSONObject jobj) {
        logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
        try {
            // Splitting "aup/process026impl/6" gives head[2] = "6", so the method called is
            // processUpgrade6.
            String[] head = jobj.getString("head").split("/");
            String methodName = "processUpgrade" + head[2];
            String addr = jobj.getString("dev");
            // dev must be the address the command was sent to, since that address was used for the
            // Redis key.
            String rootStr = redisTemplate.getValue("UPGRADE" + addr);
            JSONObject rootJson = JSONObject.parseObject(rootStr);
            if (rootJson == null) {
                throw new Exception("The task cannot find.");
            }
            // A reply whose command code differs from the one last sent for this task is ignored
            // and false is returned.
            if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
                logger.debug("The cmd instruction does not belong to this task.");
                return false;
            }
            //记录上一条指令的结果
            rootJson.put("last_cmd_code", jobj.getString("cmd"));
            rootJson.put("last_cmd_result", jobj.getString("result"));
            rootJson.put("last_cmd_data", jobj.getString("data"));
            rootJson.put("last_cmd_packet", jobj.getString("packet"));
            rootJson.put("file_content", jobj.getString("file_content"));
            // The next command sent from this state carries this new code, which its reply must
            // match.
            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
            //发生错误
            if ("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
                // A failed reply skips the step named in head and goes to the retry logic. A failed
                // meter read goes on to processUpgrade6, which gives the meter status 5.
                methodName = "processUpgrade4";
            }
            Thread.sleep(1000);
            springInvokeMethod(methodName, rootJson);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Returns true after handling, including when the task was not found or the step threw.
        return true;
    }


    @Override
    public boolean stop(JSONObject jobj) {
        // Returns false without changing any task state.
        return false;
    }

    /**
     * 命令转发
     * @param rootJson
     * @param fieldJson
     */
    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        try {
            // The same key execute builds from the reply's dev field.
            String ugKey = "UPGRADE" + rootJson.getString("device_address");
            //设置1天内命令无回复，则升级任务放弃
            if (rootJson.getShort("step") == 0) {
                redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
            } else {
                redisTemplate.setKeepTime(ugKey, rootJson.toString());
            }
            // cycle and times are sent as the string "0" whatever fieldJson holds.
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code", rootJson.getString("new_cmd_code"));
            cmdJson.put("head", fieldJson.getString("head"));
            cmdJson.put("field", fieldJson.getString("field"));
            cmdJson.put("cmd_type", "upgrade");
            cmdJson.put("params", fieldJson.getString("value"));
            cmdJson.put("params_format", fieldJson.getString("params_format"));
            cmdJson.put("cycle", "0");
            cmdJson.put("times", "0");
            cmdJson.put("file_name", fieldJson.getString("file_name"));
            cmdJson.put("file_text", fieldJson.getString("file_text"));
            cmdJson.put("operator", rootJson.getString("operator"));
            cmdJson.put("ip", rootJson.getString("ip"));
            cmdJson.put("mac", rootJson.getString("mac"));
            // Sent only after the state is saved, so execute can find it even if the reply comes
            // back at once.
            cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The command did not go out, so the device ends with status 5 instead of waiting.
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
        }
    }
}
