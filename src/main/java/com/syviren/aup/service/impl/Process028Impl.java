/*
 * Drives a device upgrade as a chain of commands and asynchronous replies. start streams the
 * task's devices and sends each one an upgrade-file command. sendToCmd saves the task JSON in
 * Redis under UPGRADE plus the device address, then sends a command whose head ends in the next
 * step number. execute matches each reply to the saved task by address and command code, records
 * the result, and calls processUpgrade plus that step number, so steps 1, 2, 4, 41, 5 and 6 run
 * across threads. Failed replies go to step 4, which resends step 1 up to the retry limit; step 6
 * checks each meter's version.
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

@Service
public class Process028Impl implements IProcessUpgrade, ApplicationRunner {
    private static final Logger logger = LoggerFactory.getLogger(Process028Impl.class);

    /**
     * Application name, used as the first segment of every command head so that execute can take
     * the step number from the third segment.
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
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    CmdService cmdService;
    @Autowired
    StatusProcessUpgrade statusProcessUpgrade;
    /**
     * Used for streaming selects in start and processUpgrade41, where each row goes to a
     * ResultHandler as it is read instead of being collected into a list.
     */
    @Autowired
    SqlSessionTemplate template;

    /**
     * Startup hook with no work; the upgrade is driven only through start and execute.
     */
    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {

    }

    /**
     * 启动升级任务.
     *
     * @param rootJson 任务的所有信息.
     * @return
     */
    @Override
    public boolean start(JSONObject rootJson) {
        logger.info("Process028Impl -> {}", rootJson);
        // The first step is invoked by name through springInvokeMethod on the Spring bean rather
        // than by a direct call.
        final String methodName = "processUpgrade1";

        String code = rootJson.getString("code");

        //加载param参数，任务级别，批量任务的参数.
        commonProcessUpgrade.setUgParams(code, rootJson);

        //调用公共接口，获取参数
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle1", code, new ResultHandler() {
            // Runs once per row of the single-device query. Each row overwrites the device fields
            // in the shared rootJson, sets status 3 and sends step 1 before the next row is read.
            @Override
            public void handleResult(ResultContext resultContext) {
                AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
                commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
                statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));

                //执行后续任务.
                springInvokeMethod(methodName, rootJson);
            }
        });
        // Returns true once the rows are streamed; command results arrive later through execute.
        return true;
    }

    /**
     * Looks up the process028Impl bean, finds its method of that name taking one JSONObject, and
     * invokes it with rootJson. start, processUpgrade41 and execute reach their next step this
     * way.
     */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        Object service = SpringUtil.getBean("process028Impl", Process028Impl.class);
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[]{JSONObject.class});
        return ReflectionUtils.invokeMethod(method, service, new Object[]{rootJson});
    }

    /**
     * 1.下发升级指令文件.
     *
     * @param rootJson
     */
    public void processUpgrade1(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // The reply to this command comes back through execute with a head ending in 2, which
        // selects processUpgrade2.
        fieldJson.put("head", source + "/process028impl/2");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);

        // 写升级文件状态指令码
        String wcmd = rootJson.getJSONObject("paramsMap").getString("WCMD");
        fieldJson.put("field", wcmd);

        // 文件名称
        String device_address = rootJson.getString("device_address");
        String fileName = commonProcessUpgrade.getFileName(device_address, wcmd);

        final String br = "\r\n";
        StringBuffer tmp = new StringBuffer();
        tmp.append("1" + br);
        tmp.append(rootJson.getString("wparams"));

        String fileText = tmp.toString();
        // Params take the form address||fileName|0, with an empty field between the two bars.
        fieldJson.put("value", device_address + "||" + fileName + "|0");
        fieldJson.put("file_name", fileName);
        fieldJson.put("file_text", fileText);

        //计算发送的次数.
        Integer recentTimes = rootJson.getInteger("recentTimes");
        // Counts every send of step 1, retries included; processUpgrade4 compares this count with
        // try_times.
        rootJson.put("recentTimes", ++recentTimes);
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 2.等待升级完成.
     *
     * @param rootJson
     */
    public void processUpgrade2(final JSONObject rootJson) {
        // Waits on a pool thread so execute returns without blocking for the upgrade time. For
        // example, UPGRADETIME 60 sleeps 60000 ms before the result check in processUpgrade4.
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
                    Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);
                    // last_cmd_result here is still that of the step-1 reply, which was S, because
                    // failed replies skip step 2.
                    processUpgrade4(rootJson);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 3.更新任务执行状态.
     *
     * @param rootJson
     */
    public void processUpgrade3(JSONObject rootJson) {
        //更新任务执行状态.
        statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
    }

    /**
     * 4.升级结果确认.
     *
     * @param rootJson
     */
    public void processUpgrade4(JSONObject rootJson) {
        // S moves on to the meter checks; any other result counts as a failure.
        if ("S".equals(rootJson.getString("last_cmd_result"))) {
            // 指令执行完成.返回升级结果
            processUpgrade41(rootJson);
        } else {
            //重试次数.
            if (rootJson.getInteger("try_times") + 1 <= rootJson.getInteger("recentTimes")) {
                //超出重试次数.
                statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            } else {
                // Reached while try_times + 1 exceeds recentTimes. With try_times 2, failures at
                // recentTimes 1 and 2 resend after try_cycle seconds; a failure at recentTimes 3
                // gives status 5, since 3 <= 3.
                InheThreadPool.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // try_cycle is in seconds, and processUpgrade1 is called directly on
                            // the pool thread.
                            Thread.sleep(rootJson.getInteger("try_cycle") * 1000);
                            //重新发起一次升级.
                            processUpgrade1(rootJson);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * 开始查询电表.发送读取版本命令.
     *
     * @param rootJson
     */
    public void processUpgrade41(JSONObject rootJson) {
        final String methodName = "processUpgrade5";
        // Meters are selected by task_code, with this device's device_id used as the parent id.
        final String code = rootJson.getString("task_code");
        final String pid = rootJson.getString("device_id");
        Map map = new HashMap();
        map.put("code", code);
        map.put("pid", pid);
        // This first query only counts the meters; the same statement is streamed again below for
        // the sends.
        List<AuTaskDevice> list = amrUpgradeTaskMapper.getMeterAddressByBroad(map);
        rootJson.put("meterCount", list.size());
        rootJson.put("currentMeterIndex", 0);
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getMeterAddressByBroad", map, new ResultHandler() {
            // For each meter row, device_id and meter_device_address in the shared rootJson are
            // overwritten before step 5. Step 5 saves a string snapshot to Redis before the next
            // row replaces them.
            @Override
            public void handleResult(ResultContext resultContext) {
                AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
                //设置参数
                AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
                rootJson.put("device_id", amDevice.getId());
                rootJson.put("meter_device_address", amDevice.getDeviceAddress());
                springInvokeMethod(methodName, rootJson);
            }
        });
    }

    /**
     * 5.发送读取版本命令.
     *
     * @param rootJson
     */
    public void processUpgrade5(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // The reply to the version read routes to processUpgrade6.
        fieldJson.put("head", source + "/process028impl/6");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);

        // 读取版本指令码
        String rCMD = rootJson.getJSONObject("paramsMap").getString("RCMD");
        fieldJson.put("field", rCMD);

        // 电表设备地址
        String device_address = rootJson.getString("meter_device_address");
        String meserue_code = rootJson.getString("meserue_code");
        // A blank or missing meserue_code becomes 0, giving params such as meterAddress|0.
        if (StringUtils.isBlank(meserue_code)) {
            meserue_code = "0";
        }
        fieldJson.put("value", device_address + "|" + meserue_code);

        String tempAddr = rootJson.getString("device_address");
        // sendToCmd keys Redis and addresses the command by device_address, so it is swapped to
        // the meter's address for the send. Each meter thus gets its own UPGRADE entry, and its
        // reply is found by that address. The original address is restored for the next meter row.
        rootJson.put("device_address", device_address);
        sendToCmd(rootJson, fieldJson);
        rootJson.put("device_address", tempAddr);
    }

    /**
     * 读取升级版本结果
     *
     * @param rootJson
     */
    public void processUpgrade6(JSONObject rootJson) {

        String result = rootJson.getString("last_cmd_data");
        String destVersion = rootJson.getString("version");
        // Takes the text after the first equals sign: ver=2.1 gives 2.1, and with no equals sign
        // the whole data string is compared.
        String[] arr = result.split("=");
        if (arr.length > 1) {
            result = arr[1];
        }

        logger.info("oldVersion: " + result + "  newVersion: " + destVersion);
        // An exact string match with the task's version gives status 4; anything else gives status
        // 5.
        if (destVersion.equals(result)) {
            statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));
        } else {
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            logger.info("{}升级失败", rootJson.getString("meter_device_address"));
        }

    }

    /**
     * 接收处理升级过程中的结果数据.
     *
     * @param jobj
     */
    public boolean execute(JSONObject jobj) {
        logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
        try {
            // The head has the form source/process028impl/step, so the third segment picks the
            // method; a head ending in /6 gives processUpgrade6.
            String[] head = jobj.getString("head").split("/");
            String methodName = "processUpgrade" + head[2];

            //查询任务信息
            String addr = jobj.getString("dev");
            // Task state is the JSON that sendToCmd saved under the replying device's address.
            String rootStr = redisTemplate.getValue("UPGRADE" + addr);
            JSONObject rootJson = JSONObject.parseObject(rootStr);
            if (rootJson == null) {
                throw new Exception("The task cannot find.");
            }

            //是否为该任务的指令执行
            if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
                // Only a reply carrying the code of the latest command saved for this task is
                // processed; any other reply returns false without touching Redis.
                logger.debug("The cmd instruction does not belong to this task.");
                return false;
            }

            //上次结果更新.
            rootJson.put("last_cmd_code", jobj.getString("cmd"));
            rootJson.put("last_cmd_result", jobj.getString("result"));
            rootJson.put("last_cmd_data", jobj.getString("data"));
            rootJson.put("last_cmd_packet", jobj.getString("packet"));
            rootJson.put("file_content", jobj.getString("file_content"));
            // The next command sent from this state carries a fresh code, so replies to earlier
            // commands stop matching once it is saved.
            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

            // A failed reply always goes to processUpgrade4, whatever step the head names, so
            // retry counting stays in one place.
            // A failed meter read goes on to processUpgrade6, which gives the meter status 5.
            if("F".equals(jobj.getString("result")) && !"6".equals(head[2])) {
                methodName = "processUpgrade4";
            }

            //调用下一步.
            Thread.sleep(1000);
            // The one-second pause comes before the next step. The catch logs any failure,
            // including a step name with no matching method, and true is still returned.
            springInvokeMethod(methodName, rootJson);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return true;
    }

    /**
     * 暂停
     *
     * @param jobj
     * @return
     */
    public boolean stop(JSONObject jobj) {
        // Returns false and leaves the task as it is.
        return false;
    }

    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        try {
            // 1.保存任务信息(key->device_address)
            String ugKey = "UPGRADE" + rootJson.getString("device_address");
            // Step 0 stores the entry with a one-day expiry; other steps write it through
            // setKeepTime.
            if (rootJson.getShort("step") == 0) {
                redisTemplate.set(ugKey, rootJson.toString(), 1, TimeUnit.DAYS);
            } else {
                redisTemplate.setKeepTime(ugKey, rootJson.toString());
            }
            // 2.发送升级指令（根据协议发送报文）
            JSONObject cmdJson = new JSONObject();
            // This code is what execute later compares with new_cmd_code when the reply arrives.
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
            cmdService.sendToCmd(rootJson.getString("device_address"), cmdJson);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The command did not go out, so the device ends with status 5 instead of waiting.
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
        }
    }
}
