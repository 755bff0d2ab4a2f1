/*
 * Drives a firmware upgrade for devices as a chain of numbered steps, where each step sends one
 * command and the device's reply picks the next step. start loads the task's devices and runs step
 * 1 for each. execute receives each reply, restores that device's state from Redis under "UPGRADE"
 * plus the address, records the reply and calls the step named by the last segment of the reply's
 * head. Steps read the version (1), compare it with the target (2), send the start command (3),
 * send blocks (4, 5) and wait before reading again (6). sendToCmd stores the state before each
 * command goes out, because execute needs it to match the reply.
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

import java.lang.reflect.Method;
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

@Service
public class WangaoLocal implements ApplicationRunner, IProcessUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(WangaoLocal.class);

    @Autowired
    ProducerNode producerNode;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    private InheRedisTemplate redisTemplate;

    /**
     * The application name prefixes every command head, and execute reads the step number as the
     * third "/"-separated segment, which holds only while this name contains no "/".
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
    @Autowired
    StatusProcessUpgrade statusProcessUpgrade;

    @Override
    public boolean start(JSONObject rootJson) {
        logger.info("WangaoLocal start -> {}", rootJson);
        String upgType = rootJson.getString("upgtype");
        // Upgrade types 17 and 18 pick the command set, which each task keeps in its own state.
        if ("17".equals(upgType)) {
            rootJson.put("fInitCmd", "CONWG001W");//固件开始指令
            rootJson.put("fSBlockCmd", "CONWG002W");//包指令
            rootJson.put("fRVerCmd", "CONWG003");//远程升级读版本指令
        } else if ("18".equals(upgType)) {
            rootJson.put("fInitCmd", "CONWG101W");
            rootJson.put("fSBlockCmd", "CONWG102W");
            rootJson.put("fRVerCmd", "CONWG103");
        }
        String methodName = "processUpgrade1";
        String code = rootJson.getString("code");
        commonProcessUpgrade.setUgParams(code, rootJson);
        // MyBatis calls the handler once per device row of the task code. The same rootJson object
        // is used for every row, and step 1 runs synchronously inside the handler, so that
        // device's state reaches Redis before the next row changes rootJson.
        template.select("com.syviren.aup.dao.AmrUpgradeTaskMapper.getDeviceAddressBySingle", code, new ResultHandler<Object>() {
            public void handleResult(ResultContext<?> resultContext) {
                AuTaskDevice auTaskDevice = (AuTaskDevice) resultContext.getResultObject();
                commonProcessUpgrade.setSingleParams(auTaskDevice, rootJson);
                // Status 3 is recorded for the device before its first command is sent.
                statusProcessUpgrade.finish("3", commonProcessUpgrade.getCtrJson(rootJson));
                WangaoLocal.springInvokeMethod(methodName, rootJson);
            }
        });
        return true;
    }

    /**
     * 读版本
     *
     * @param rootJson
     */
    public void processUpgrade1(JSONObject rootJson) {
        // recentTimes counts start commands sent by step 3, so a non-zero value means this read
        // follows a finished block transfer, and fIndex is reset so the next transfer counts
        // blocks from the start.
        Integer retryTimes = rootJson.getInteger("recentTimes");
        if (retryTimes != 0) {
            rootJson.put("fIndex", 0);
        }
        JSONObject fieldJson = new JSONObject();
        // The head ends in 2, so execute routes the device's reply to processUpgrade2.
        fieldJson.put("head", source + "/wangao_local/2");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        fieldJson.put("field", rootJson.getString("fRVerCmd"));
        String device_address = rootJson.getString("device_address");
        fieldJson.put("value", device_address + "||0");
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 是否需要升级
     *
     * @param rootJson
     */
    public void processUpgrade2(JSONObject rootJson) {
        // last_cmd_data is the version reply that execute stored; it is also kept as readVersion.
        String result = rootJson.getString("last_cmd_data");
        String destVersion = rootJson.getString("version");
        rootJson.put("readVersion", result);
        if (verifySuccess(result, destVersion)) {
            statusProcessUpgrade.finish("4", commonProcessUpgrade.getCtrJson(rootJson));//成功
        } else {
            // Example with try_times 2: at recentTimes 0 the start command goes out at once (3 >
            // 0); at 1 and 2 retries wait try_cycle minutes (3 > 1, 3 > 2); at 3 the test 3 > 3
            // fails and the device is marked failed, so at most three start commands are sent.
            if (rootJson.getInteger("try_times") + 1 > rootJson.getInteger("recentTimes")) {//允许重试
                if (rootJson.getInteger("recentTimes") >0) {
                    // The wait runs on the shared pool so the reply thread is not held; exceptions
                    // from the sleep or from step 3 are only printed.
                    InheThreadPool.threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.info("{}第{}次重试,等待{}分钟后", rootJson.getString("device_address"), rootJson.getInteger("recentTimes"), rootJson.getString("try_cycle"));
                                // try_cycle is in minutes; a value of 5 sleeps 300000 ms.
                                Thread.sleep(rootJson.getInteger("try_cycle") * 60 * 1000);//分钟
                                processUpgrade3(rootJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    processUpgrade3(rootJson);
                }

            } else {//不允许重试 失败
                statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));//失败
                logger.info("{}超过{}次重试，升级失败", rootJson.getString("device_address"), rootJson.getInteger("try_times"));
            }
        }
    }

    /**
     * 发送固件开始指令并累计重试次数
     *
     * @param rootJson
     */
    public void processUpgrade3(JSONObject rootJson) {
        JSONObject fieldJson = new JSONObject();
        // The head ends in 4, so the reply to the start command goes to processUpgrade4.
        fieldJson.put("head", source + "/wangao_local/4");
        fieldJson.put("cycle", 0);
        fieldJson.put("times", 0);
        fieldJson.put("field", rootJson.getString("fInitCmd"));
        String device_address = rootJson.getString("device_address");
        fieldJson.put("value", device_address + "||0");
        Integer recentTimes = rootJson.getInteger("recentTimes");
        // The count is raised before sendToCmd so the stored state already holds it when the reply
        // arrives; step 2 uses it as the retry counter.
        rootJson.put("recentTimes", ++recentTimes);
        sendToCmd(rootJson, fieldJson);
    }

    /**
     * 发包
     *
     * @param rootJson
     */
    public synchronized void processUpgrade4(JSONObject rootJson) {
        Integer fIndex = rootJson.getInteger("fIndex");
        Integer fileBlock = rootJson.getInteger("fileBlock");
        String result = rootJson.getString("last_cmd_data");
        // Integer.parseInt throws on non-numeric reply data, and that exception reaches the catch
        // in execute.
        if (StringUtils.isNotBlank(result) && Integer.parseInt(result) != fIndex) {
            // An echo that differs from the current block index ends the upgrade with status 5.
            logger.error("send block fail,current block is: {}" + "result is: {}", fIndex, result);
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            return;
        }
        if ("S".equals(rootJson.getString("last_cmd_result"))) {
            // Blocks are numbered from 1: fIndex starts at 0 and is raised before sending, and
            // sendToCmd stores the new value with the state.
            rootJson.put("fIndex", ++fIndex);
            JSONObject fieldJson = new JSONObject();
            // The head ends in 5, so the reply to each block goes to processUpgrade5.
            fieldJson.put("head", source + "/wangao_local/5");
            fieldJson.put("cycle", 0);
            fieldJson.put("times", 0);
            fieldJson.put("field", rootJson.getString("fSBlockCmd"));
            String device_address = rootJson.getString("device_address");
            String version = rootJson.getString("version");
            StringBuffer sb = new StringBuffer();
            // Params are the address, then version, block count, block index and 0; address A,
            // version V, 3 blocks and index 1 give "A||V|3|1|0".
            sb.append(device_address).append("||").append(version).append("|").append(fileBlock).append("|").append(fIndex).append("|0");
            fieldJson.put("value", sb.toString());
            sendToCmd(rootJson, fieldJson);
            logger.info("{} sending {} block", device_address, rootJson.getInteger("fIndex"));
        } else {
            logger.info(rootJson.getString("device_address") + "发包错误!" + fIndex);
        }
    }


    /**
     * 判断发包结果
     *
     * @param rootJson
     */
    public void processUpgrade5(JSONObject rootJson) {
        Integer fIndex = rootJson.getInteger("fIndex");
        Integer fileBlock = rootJson.getInteger("fileBlock");
        String result = rootJson.getString("last_cmd_data");
        // Same echo check as step 4; when step 5 then calls step 4 directly, fIndex is unchanged,
        // so step 4's check on the same data passes.
        if (StringUtils.isNotBlank(result) && Integer.parseInt(result) != fIndex) {
            logger.error("send block fail,current block is: {}" + "result is: {}", fIndex, result);
            statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
            return;
        }
        // Example with fileBlock 3: echoes 1 and 2 lead step 4 to send blocks 2 and 3; after echo
        // 3, the test 3 < 3 fails and step 6 starts the wait.
        if (fIndex < fileBlock) {
            processUpgrade4(rootJson);
        } else {
            processUpgrade6(rootJson);
            logger.info(rootJson.getString("device_address") + "发包完毕" + rootJson.getInteger("fIndex"));
        }
    }

    /**
     * 利用threadpool等待升级用时后重新读版本
     *
     * @param rootJson
     */
    public void processUpgrade6(JSONObject rootJson) {
        // UPGRADETIME in paramsMap is in seconds; after the wait, step 1 reads the version again,
        // and step 2 then decides success or another attempt.
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("{}升级中,等待{}秒", rootJson.getString("device_address"), rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME"));
                    Thread.sleep(rootJson.getJSONObject("paramsMap").getInteger("UPGRADETIME") * 1000);//升级用时
                    processUpgrade1(rootJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public boolean stop(JSONObject jobj) {
        // Stopping is not handled here; execute instead checks the stop flag in the stored state.
        return false;
    }

    @Override
    public boolean execute(JSONObject jobj) {
        logger.info("{} execute -> {}", Thread.currentThread().getName(), jobj);
        try {
            // Example: the head "app/wangao_local/4" splits into three parts and calls
            // processUpgrade4.
            String[] head = jobj.getString("head").split("/");
            String methodName = "processUpgrade" + head[2];
            String addr = jobj.getString("dev");
            // The state is found only if sendToCmd stored it under UPGRADE plus the device address
            // that arrives here as dev.
            String rootStr = redisTemplate.getValue("UPGRADE" + addr);
            JSONObject rootJson = JSONObject.parseObject(rootStr);
            if (rootJson == null) {
                throw new Exception("The task cannot find.");
            }
            if (rootJson.getBoolean("stop")) {
                throw new Exception("The task was stoped.");
            }
            // Each sent command carries new_cmd_code as its code; a reply with any other cmd is
            // ignored, and this is the only path that returns false.
            if (!jobj.getString("cmd").equals(rootJson.getString("new_cmd_code"))) {
                logger.debug("The cmd instruction does not belong to this task.");
                return false;
            }
            rootJson.put("last_cmd_code", jobj.getString("cmd"));
            rootJson.put("last_cmd_result", jobj.getString("result"));
            rootJson.put("last_cmd_data", jobj.getString("data"));
            rootJson.put("last_cmd_packet", jobj.getString("packet"));
            rootJson.put("file_content", jobj.getString("file_content"));
            // A fresh code is made for the next command; the updated state is not written back
            // here but by sendToCmd when the next step sends.
            rootJson.put("new_cmd_code", CodeUtil.getCmdCode());

            // A failed device reply gives the device status 5 and throws before any step is
            // invoked; the exception is caught below and execute still returns true.
            if ("F".equals(jobj.getString("result"))) {
                statusProcessUpgrade.finish("5", commonProcessUpgrade.getCtrJson(rootJson));
                throw new InheExceptionBase(jobj.getInteger("data"));
            }
            springInvokeMethod(methodName, rootJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 根据名称调用方法
     *
     * @param methodName
     * @return
     */
    private static Object springInvokeMethod(String methodName, JSONObject rootJson) {
        // The bean is fetched from Spring so steps run on the managed instance. Steps are found
        // by name and must stay public and take one JSONObject.
        Object service = SpringUtil.getBean("wangaoLocal", WangaoLocal.class);
        Method method = ReflectionUtils.findMethod(service.getClass(), methodName, new Class[]{JSONObject.class});
        return ReflectionUtils.invokeMethod(method, service, new Object[]{rootJson});
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
    }

    private void sendToCmd(JSONObject rootJson, JSONObject fieldJson) {
        try {
            String ugKey = "UPGRADE" + rootJson.getString("device_address");
            // When step is 0 the key is written with a one-day expiry; otherwise setKeepTime
            // writes it.
            if (rootJson.getShort("step") == 0) {
                redisTemplate.set(ugKey, rootJson.toString(), 1L, TimeUnit.DAYS);
            } else {
                redisTemplate.setKeepTime(ugKey, rootJson.toString());
            }
            JSONObject cmdJson = new JSONObject();
            // This code is the one execute compares with the cmd of the reply.
            cmdJson.put("code", rootJson.getString("new_cmd_code"));
            cmdJson.put("head", fieldJson.getString("head"));
            cmdJson.put("field", fieldJson.getString("field"));
            cmdJson.put("cmd_type", "upgrade");
            cmdJson.put("params", fieldJson.getString("value"));
            // No caller here puts params_format, file_name or file_text in fieldJson, so these are
            // sent as null.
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

    private boolean verifySuccess(String result, String destVersion) {
        // Example: "a=B/1" becomes "a=B1", and its second part "B1" is compared with the target; a
        // reply without "=" never matches.
        String res = result.replaceAll("/", "");
        String[] arr = res.split("=");
        if (arr != null && arr.length > 1) {
            return destVersion.equals(arr[1]);
        }
        return false;
    }
}
