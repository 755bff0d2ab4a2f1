/*
 * Starts an upgrade task. The task JSON embedded in the message is parsed, and the number of
 * devices under its code is written back to the task record as its total. A content object built
 * from the task is then handed to the start method of the flow bean chosen by upgType. The count
 * is stored before dispatch, so it is recorded even when no branch matches.
 */
package com.syviren.aup.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrUpgradeTaskDevicesMapper;
import com.syviren.aup.dao.AmrUpgradeTaskMapper;
import com.syviren.aup.service.impl.BcMeterDlms;
import com.syviren.aup.service.impl.BcMeterDlt645;
import com.syviren.aup.service.impl.Concentrator;
import com.syviren.aup.service.impl.KaifaLocal;
import com.syviren.aup.service.impl.KaifaRemote;
import com.syviren.aup.service.impl.Process025Impl;
import com.syviren.aup.service.impl.Process026Impl;
import com.syviren.aup.service.impl.Process027Impl;
import com.syviren.aup.service.impl.Process028Impl;
import com.syviren.aup.service.impl.Process029Impl;
import com.syviren.aup.service.impl.Process030Impl;
import com.syviren.aup.service.impl.ProcessGPRSImpl;
import com.syviren.aup.service.impl.SimpleFlow;
import com.syviren.aup.service.impl.WangaoLocal;
import com.syviren.aup.service.impl.WangaoRemote;
import com.syviren.aup.service.impl.WasionLocal;
import com.syviren.aup.service.impl.WasionRemote;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.model.AmrUpgradeTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0113 implements IMessageProcessorCmd, ApplicationRunner {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0113.class);

    @Autowired
    AmrUpgradeTaskMapper amrUpgradeTaskMapper;
    @Autowired
    AmrUpgradeTaskDevicesMapper amrUpgradeTaskDevicesMapper;

    @Autowired
    private SimpleFlow simpleFlow;
    @Autowired
    private BcMeterDlms bcMeterDlms;
    @Autowired
    private BcMeterDlt645 bcMeterDlt645;
    @Autowired
    private Concentrator concentrator;
    @Autowired
    private WangaoLocal wangao_local;
    @Autowired
    private WangaoRemote wangao_remote;
    @Autowired
    private WasionLocal wasion_local;
    @Autowired
    private WasionRemote wasion_remote;
    @Autowired
    private KaifaLocal kaifa_local;
    @Autowired
    private KaifaRemote kaifa_remote;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    Process025Impl process025impl;
    @Autowired
    Process026Impl process026impl;
    @Autowired
    Process027Impl process027impl;
    @Autowired
    Process028Impl process028impl;
    @Autowired
    Process029Impl process029impl;
    @Autowired
    Process030Impl process030impl;
    @Autowired
    ProcessGPRSImpl processGPRSimpl;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("aup received 0113 success:" + msgBody.toString());
        //获取任务信息
        AmrUpgradeTask upgradeTask = JSONObject.parseObject(msgBody.getString("amrUpgradeTask"), AmrUpgradeTask.class);
        String code = upgradeTask.getCode();
        String upgType = upgradeTask.getUpgType();
        JSONObject content = new JSONObject();
        content.put("code", code);
        // The raw task JSON is forwarded alongside the extracted fields, so a flow can read any
        // task property.
        content.put("amrUpgradeTask", msgBody.getString("amrUpgradeTask"));
        content.put("operator", upgradeTask.getCoperator());
        content.put("ip", upgradeTask.getIp());
        content.put("mac", upgradeTask.getMac());
        content.put("upgtype", upgType);

        //将任务下的设备总数更新到任务记录中
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        // For upgrade types 26 to 29 the count is restricted with type "0"; other types count
        // every device of the task. A non-numeric upgType throws NumberFormatException here,
        // before anything is stored.
        if (Arrays.asList(26, 27, 28, 29).contains(Integer.parseInt(upgType))) {
            map.put("type", "0");
        }
        // Only code and tCount are set on task, so the selective update leaves the other columns
        // of the record unchanged.
        short total = amrUpgradeTaskDevicesMapper.countStatic(map);
        AmrUpgradeTask task = new AmrUpgradeTask();
        task.setCode(code);
        task.settCount(total);
        amrUpgradeTaskMapper.updateByPrimaryKeySelective(task);

        // Numeric and string tests are mixed here. parseInt sends both "7" and "07" to the GPRS
        // flow, while "01" and "02" parse to 1 and 2, match no list, and are caught by the exact
        // string checks. Types 16, 19, 20 and 23 to 30 match only their exact text, so "016"
        // starts nothing.
        if (Arrays.asList(7, 8).contains(Integer.parseInt(upgType))) {
            processGPRSimpl.start(content);
        } else if (Arrays.asList(9, 10, 11, 12).contains(Integer.parseInt(upgType))) {
            simpleFlow.start(content);
        } else if ("01".equals(upgType)) {
            bcMeterDlt645.start(content);
        } else if ("02".equals(upgType)) {
            bcMeterDlms.start(content);
        } else if ("16".equals(upgType)) {
            concentrator.start(content);
        } else if (Arrays.asList(17, 18).contains(Integer.parseInt(upgType))) {
            wangao_local.start(content);
        } else if ("19".equals(upgType)) {
            wangao_remote.start(content);
        } else if ("20".equals(upgType)) {
            wasion_local.start(content);
        } else if (Arrays.asList(21, 22).contains(Integer.parseInt(upgType))) {
            wasion_remote.start(content);
        } else if ("23".equals(upgType)) {
            kaifa_local.start(content);
        } else if ("24".equals(upgType)) {
            kaifa_remote.start(content);
        } else if ("25".equals(upgType)) {
            process025impl.start(content);
        } else if ("26".equals(upgType)) {
            process026impl.start(content);
        } else if ("27".equals(upgType)) {
            process027impl.start(content);
        } else if ("28".equals(upgType)) {
            process028impl.start(content);
        } else if ("29".equals(upgType)) {
            process029impl.start(content);
        } else if ("30".equals(upgType)) {
            process030impl.start(content);
        }

        logger.info("aup process 0113 success:" + msgBody.toString());
        return "0";
    }

    /**
     * Spring Boot calls this once after startup because the class is an ApplicationRunner; the
     * empty body adds no startup work.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
    }
}
