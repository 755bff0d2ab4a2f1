/*
 * Runs a device upgrade for each device of a task as a chain of command steps, keyed by the
 * numbers 1 to 5 in the processUpgradeN method names. start loads the task's devices and runs step
 * 1 for each one, which sends a read-version command. Each command reply comes back through
 * execute, which reloads the device's rootJson from Redis and calls the step named by the third
 * segment of the reply head. Step 2 either finishes or sends the upgrade command (step 3); step 4
 * waits and reads the version again, and step 5 checks it. rootJson is the shared state: sendToCmd
 * saves it before every command, and execute drops replies whose cmd differs from its stored
 * new_cmd_code.
 */
package com.syviren.aup.service.impl;

import com.alibaba.fastjson.JSONObject;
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
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * Spring bean named processGPRSImpl; springInvokeMethod looks it up by that name, so renaming the
 * class or bean breaks the step dispatch.
 */
@Service
public class ProcessGPRSImpl implements IProcessUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(ProcessGPRSImpl.class) ;

    @Autowired
    ProducerNode producerNode;

    /**
     * Used only by start, to stream the task's device rows one at a time through a ResultHandler.
     */
    @Autowired
    SqlSessionTemplate template;

    @Autowired
    private InheRedisTemplate redisTemplate;

    /**
     * Prefix of every command head, so a head reads like "<app name>/processGPRSimpl/2", and
     * execute takes the step number from the third segment.
     */
    @Value("${spring.application.name}")
    private String source;

    @Autowired
    CmdService cmdService;
    
    @Autowired
    CommonProcessUpgrade commonProcessUpgrade;

    @Autowired
    StatusProcessUpgrade statusProcessUpgrade;

    @Autowired
    AmDeviceMapper amDeviceMapper;

    /**
     * Runs the upgrade for every device row of the task code in rootJson and always returns true;
     * failures inside a device's step 1 are logged there, not reported here.
     */
    @Override
    public boolean start(JSONObject rootJson) {
        logger.info("GPRSFlow start -> {}", rootJson);


        String methodName = "processUpgrade1";
        String code = rootJson.getString("code");


        commonProcessUpgrade.setUgParams(code,rootJson);

        // The handler runs once per returned row, and the same rootJson object is filled with that
        // row's values by setSingleParams before each device is handled.
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper" +
                        ".getDeviceAddressBySingle", code,
                new ResultHandler<Object>() {
                    public void handleResult(ResultContext<?> resultContext) {
                        AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
                        commonProcessUpgrade.setSingleParams(auTaskDevice,rootJson);

                        // Status "3" is set for the device before its first command is sent.
                        statusProcessUpgrade.finish("3",commonProcessUpgrade.getCtrJson(rootJson));

                        // Step 1 for this device; it runs synchronously inside the row handler, so
                        // the next row waits until its command has been handed to sendToCmd.
                        springInvokeMethod(methodName,rootJson);
                    }
                });
        return true;
    }

    /**
     * Finds the public method with the given name and a single JSONObject parameter on the Spring
     * bean and invokes it, for example "processUpgrade2" for a reply whose head ends in "/2". An
     * unknown name gives a null Method, and the resulting error is caught and logged by the
     * callers.
     */
    private static Object springInvokeMethod(String methodName,final JSONObject rootJson) {
        Object service = SpringUtil.getBean("processGPRSImpl",ProcessGPRSImpl.class);
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName,new Class[] { JSONObject.class });
        return ReflectionUtils.invokeMethod(method, service,rootJson);
    }

    /**
     * Step 1: checks the device by device_address and, if it is online, sends the version-read
     * command; any exception is logged and not rethrown.
     */
    public void processUpgrade1(final JSONObject rootJson) {
        try {
            String addr = rootJson.getString("device_address");
            AmDevice device = amDeviceMapper.selectByDeviceAddress(addr);
            // An unknown device is only logged; no status is written for it.
            if (device == null) {
                logger.info(addr+"not existed!");
                return;
            }
            // Only the exact value "Y" counts as online; anything else, including null, fails the
            // device with status "5".
            if ("Y".equals(device.getOnlines())) {
                readMeterVersion(addr, rootJson);
            }else {
                logger.info(rootJson.getString("task_code") + "-" +addr+" is offline!");
                // set task status as fail
                statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
            }
        }catch (Exception e){
            logger.error("ProcessGPRSImpl processUpgrade1 error.",e);
        }
    }

    /**
     * Builds the read command whose reply is routed to processUpgrade2, since its head ends in
     * "/2".
     */
    private void readMeterVersion(String addr,final JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("head",source+"/processGPRSimpl/2");
        String rcmd = rootJson.getJSONObject("paramsMap").getString("RCMD");
        String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
        fieldJson.put("field",rcmd);

        // The addr parameter is replaced: the command goes to controll_device_address, not to the
        // device_address that was checked for being online.
        addr =  rootJson.getString("controll_device_address");
        String rparams = rootJson.getString("rparams");
        // For WCMD "Y2100002W" the configured rparams are ignored and "|0" is used, as it is when
        // rparams is blank.
        rparams =  StringUtils.isBlank(rparams)||"Y2100002W".equals(wCMD) ? "|0" : rparams;
        String extra_data = rootJson.getString("meserue_code");
        if (StringUtils.isBlank(extra_data)){
            extra_data = "0";
        }
        // Example: controll_device_address "A1", blank rparams and blank meserue_code give
        // "A1|0|0".
        fieldJson.put("value",addr+rparams+"|"+extra_data);
        sendToCmd(rootJson,fieldJson);
    }

    /**
     * Step 2: handles the read-version reply, and also every reply with result "F" at any step,
     * because execute sends those here.
     */
    public void processUpgrade2(final JSONObject rootJson) {
        String result = rootJson.getString("last_cmd_result");
        if ("F".equals(result)){
            // set task status as fail
            statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
        }else {
            String resultData = rootJson.getString("last_cmd_data");
            // Keeps the text after the first "=", so data "ver=1.2" gives "1.2"; data without "="
            // is used as is.
            String[] data = resultData.split("=");
            if (data.length>1){
                resultData = data[1];
            }
            String newVersion = rootJson.getString("version");

            String oldVersion = resultData;
            // readVersion keeps the value before the "-" split below, so for "X-1.2" it stores
            // "X-1.2".
            rootJson.put("readVersion", oldVersion);
            String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");


            // For "Y2100002W" the version is the second "-" part, so "X-1.2" becomes "1.2"; the
            // comparison below uses this value.
            if (wCMD.equals("Y2100002W")){
                resultData = resultData.split("-")[1];
            }
            logger.info("oldVersion: " + resultData+"  newVersion: "+newVersion);

            // Comparison is exact string equality; any other version, even with different
            // formatting, starts the upgrade command.
            if (newVersion.equals(resultData)){
                // set device status as success
                statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
            } else {
                // need upgrade
                processUpgrade3(rootJson);
            }
        }
    }

    /**
     * Step 5: same parsing as processUpgrade2 on the version read after the upgrade, but a
     * mismatch now fails the device with status "5" and logs both codes.
     */
    public void processUpgrade5(final JSONObject rootJson) {
        String result = rootJson.getString("last_cmd_result");
        if ("F".equals(result)){
            // set task status as fail
            statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
        }else {
            String resultData = rootJson.getString("last_cmd_data");
            String[] data = resultData.split("=");
            if (data.length>1){
                resultData = data[1];
            }
            String newVersion = rootJson.getString("version");

            String oldVersion = resultData;
            rootJson.put("readVersion", oldVersion);
            String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");


            if (wCMD.equals("Y2100002W")){
                resultData = resultData.split("-")[1];
            }
            logger.info("oldVersion2: " + resultData+"  newVersion2: "+newVersion);

            // Only an exact match with version counts as a successful upgrade.
            if (newVersion.equals(resultData)){
                // set device status as success
                statusProcessUpgrade.finish("4",commonProcessUpgrade.getCtrJson(rootJson));
            } else {
                // set task status as fail
                statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
                logger.info("{}-{}升级后版本不一致，升级失败",rootJson.getString("task_code"),
                        rootJson.getString("device_address"));
            }
        }
    }

    /**
     * Step 3: sends the WCMD upgrade command, whose reply is routed to processUpgrade4 through the
     * "/4" head.
     */
    public void processUpgrade3(final JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // The "4" here is the step that will handle the reply to this command.
        fieldJson.put("head",source+"/processGPRSimpl/4");
        
        String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
        fieldJson.put("field",wCMD);

        String device_address =  rootJson.getString("controll_device_address");
        String wparams = rootJson.getString("wparams");

        String fileName = rootJson.getString("file_name");
        String baseName = rootJson.getString("file_name");
        // For "fw.bin", baseName is "fw". Any other name is used unchanged in both variables.
        if (fileName.endsWith(".bin")){
            baseName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        String rparams = rootJson.getString("rparams");
        // Unlike the read command, a non-blank rparams is kept for "Y2100002W" and is used only in
        // that branch.
        rparams = StringUtils.isBlank(rparams) ? "|0" : rparams;

        // Default value for any other WCMD, for example "A1", wparams "|" and "fw.bin" give
        // "A1|fw.bin|0".
        fieldJson.put("value",device_address+wparams+fileName+"|0");

        // With the same inputs and blank rparams this gives "A1|fw.bin/fw|0|0"; for "D2000002W" it
        // gives "A1|fw|0".
        if ("Y2100002W".equals(wCMD)){
            fieldJson.put("value",device_address+wparams+fileName+"/"+baseName+rparams+"|0");
        } else if ("D2000002W".equals(wCMD)){
            fieldJson.put("value",device_address+wparams+baseName+"|0");
        }
        sendToCmd(rootJson,fieldJson);
        logger.info(device_address+ " 发送升级指令成功");
    }

    /**
     * Step 4: on result "S" it waits in the shared pool and then reads the version again; any
     * other result fails the device with status "5".
     */
    public void processUpgrade4(final JSONObject rootJson) throws Exception {
        String result = rootJson.getString("last_cmd_result");
        if ("S".equals(result)){
                // wait for the upgrade to complete, then read the version again
                InheThreadPool.threadPool.submit(new Runnable() {

                    // Runs off the calling thread, so execute returns before the wait ends;
                    // exceptions here are only logged.
                    public void run() {
                        try {
                            // UPGRADETIME is in seconds, so a value of 3 sleeps 3000 ms before the
                            // device is checked.
                            Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
                            final String addr = rootJson.getString("device_address");
                            AmDevice device = amDeviceMapper.selectByDeviceAddress(addr);
                            if (device == null) {
                                logger.info(addr+"not existed!");
                                return;
                            }
                            if ("Y".equals(device.getOnlines())) {
                                JSONObject fieldJson = new JSONObject();
                                // Same read command as step 1, but the "/5" head routes its reply
                                // to processUpgrade5.
                                fieldJson.put("head",source+"/processGPRSimpl/5");
                                String rcmd = rootJson.getJSONObject("paramsMap").getString("RCMD");
                                String wCMD = rootJson.getJSONObject("paramsMap").getString("WCMD");
                                fieldJson.put("field",rcmd);
                                String controllAddress =  rootJson.getString("controll_device_address");
                                String rparams = rootJson.getString("rparams");
                                // As in readMeterVersion, rparams fall back to "|0" when blank or
                                // when WCMD is "Y2100002W".
                                rparams =  StringUtils.isBlank(rparams)||"Y2100002W".equals(wCMD) ? "|0" : rparams;
                                String extra_data = rootJson.getString("meserue_code");
                                if (StringUtils.isBlank(extra_data)){
                                    extra_data = "0";
                                }
                                fieldJson.put("value",controllAddress+rparams+"|"+extra_data);

                                sendToCmd(rootJson,fieldJson);
                            }else {
                                logger.info(rootJson.getString("task_code") + "-" +addr+" is offline!");
                                // set task status as fail
                                statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
                            }
                        }catch (Exception e) {
                            logger.error("ProcessGPRSImpl waitExecute error.",e);
                        }
                    }
                });
        }else {
            // set task status as fail
            statusProcessUpgrade.finish("5",commonProcessUpgrade.getCtrJson(rootJson));
        }

    }

    /**
     * Handles one command reply: returns false only when the reply's cmd is not the task's current
     * command, and true otherwise, including when an error was logged.
     */
    @Override
    public boolean execute(JSONObject jobj) {
        logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
        JSONObject rootJson = null;
        try {

            // With head "app/processGPRSimpl/3" this yields "processUpgrade3"; a head with fewer
            // than three segments throws and is logged.
            String[] head = jobj.getString("head").split("/");
            String methodName = "processUpgrade"+head[2];
            String addr = jobj.getString("dev");
            // The reply's dev must equal the device_address that sendToCmd used for the key, or no
            // task state is found.
            String rootStr = redisTemplate.getValue("UPGRADE"+addr);
            rootJson = JSONObject.parseObject(rootStr);
            // A missing or expired Redis entry parses to null and ends the reply here via the
            // logged exception.
            if (rootJson == null){
                throw new Exception("The task cannot find.");
            }
            // 每个step的命令发送后，记录当前的命令号到rootJson，回码的命令号不是rootJson当前的命令号时，属于无效命令，跳过处理
            if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))){
                logger.debug("The cmd instruction does not belong to this task.");
                return false;
            }
            // The reply fields are stored in rootJson so the step method can read them as
            // last_cmd_result and last_cmd_data.
            rootJson.put("last_cmd_code",jobj.getString("cmd"));
            rootJson.put("last_cmd_result",jobj.getString("result"));
            rootJson.put("last_cmd_data",jobj.getString("data"));
            rootJson.put("last_cmd_packet",jobj.getString("packet"));

            rootJson.put("file_content",jobj.getString("file_content"));
            // A fresh command code is set before the step runs, so the next command sent and the
            // state saved with it both carry the new code, and a late reply to the old code is
            // rejected.
            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

            // Any failed reply goes to processUpgrade2, whose "F" branch writes status "5",
            // whatever step the head names.
            if ("F".equals(jobj.getString("result"))){
                processUpgrade2(rootJson);
            }else {
                // 等待指令同步
                Thread.sleep(1000);
                // Runs the step on the Spring bean through reflection, with the updated rootJson.
                springInvokeMethod(methodName,rootJson);
            }
        } catch (Exception e) {
            logger.error("ProcessGPRSImpl execute error.",e);
        }
        // Exceptions from parsing, Redis or the step are caught above, so this line is reached on
        // every path except the mismatched cmd.
        return true;
    }

    /**
     * Takes no action and always returns false.
     */
    @Override
    public boolean stop(JSONObject jobj) {
        return false;
    }

    /**
     * Saves the device's rootJson to Redis and then hands the command to cmdService; errors in
     * either part are logged and not passed to the caller.
     */
    private void sendToCmd(JSONObject rootJson,JSONObject fieldJson) {
        try {
            String ugKey = "UPGRADE"+rootJson.getString("device_address");
            // The state is stored before the command is sent, so the reply's cmd can be checked
            // against the stored new_cmd_code; step 0 sets a one-day expiry and other steps go
            // through setKeepTime.
            if (rootJson.getShort("step") == 0){
                redisTemplate.set(ugKey,
                        rootJson.toString(), 1L, TimeUnit.DAYS);
            }else {
                redisTemplate.setKeepTime(ugKey,rootJson.toString());
            }

            // The command carries the task's current new_cmd_code, which is what execute compares
            // each reply against.
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code",rootJson.getString("new_cmd_code").toString());
            cmdJson.put("head",fieldJson.getString("head").toString());
            cmdJson.put("field",fieldJson.getString("field").toString());

            cmdJson.put("cmd_type","upgrade");
            cmdJson.put("params",fieldJson.getString("value").toString());
            // None of the callers in this class put params_format, file_name, file_text, operator,
            // ip or mac into fieldJson, so these keys are sent as null.
            cmdJson.put("params_format",fieldJson.getString("params_format"));
            cmdJson.put("cycle",rootJson.getInteger("try_cycle"));
            cmdJson.put("times",rootJson.getInteger("try_times"));
            cmdJson.put("file_name",fieldJson.getString("file_name"));
            cmdJson.put("file_text",fieldJson.getString("file_text"));
            cmdJson.put("operator",fieldJson.getString("operator"));
            cmdJson.put("ip",fieldJson.getString("ip"));
            cmdJson.put("mac",fieldJson.getString("mac"));



            // The command is addressed by device_address, while the value built by the callers
            // starts with controll_device_address.
            cmdService.sendToCmd(rootJson.getString("device_address"),cmdJson);
        }catch (Exception e){
            logger.error("ProcessGPRSImpl sendToCmd error.",e);
        }
    }

}
