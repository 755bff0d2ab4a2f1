/*
 * Applies an upgrade status reply from a device to its task-device row and, once the mapper's
 * status check for the task returns 1, rolls the task up with counts and a success rate. finish
 * handles ordinary replies, and finishGPRSExpired closes the task as status "5". Both load rows
 * through getTask and getDevice and write them back with selective updates. getStatic recomputes
 * total, status-"4" and status-"5" counts for the whole task or for one parent device.
 */
package com.syviren.aup.service;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrUpgradeTaskDevicesMapper;
import com.syviren.aup.dao.AmrUpgradeTaskMapper;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.model.AmrUpgradeTask;
import com.syviren.model.AmrUpgradeTaskDevices;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatusProcessUpgrade{

    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    AmrUpgradeTaskMapper amrUpgradeTaskMapper;
    @Autowired
    AmrUpgradeTaskDevicesMapper amrUpgradeTaskDevicesMapper;

    @Autowired
    ProducerNode producerNode;

    @Autowired
    SqlSessionTemplate template;

    /**
     * Status "3" resets the task to executing with zeroed counts and marks the device level C. Any
     * other status marks the device level F, stores version and failure detail, refreshes the
     * parent row's counts for type "0" devices, and finalises the task with status "4" when the
     * completion query returns 1.
     */
    public void finish(String status, JSONObject ctrJson) {
        String task_code  = ctrJson.getString("task_code");
        String device_id  = ctrJson.getString("device_id");
        String version    =ctrJson.getString("version");

        AmrUpgradeTaskDevices key = new AmrUpgradeTaskDevices();
        key.setCode(task_code);
        key.setDeviceId(device_id);

        AmrUpgradeTask task = getTask(task_code);
        AmrUpgradeTaskDevices device = getDevice(key);

        device.setOpStatus(status);

        if("3".equals(status)){
            task.setStatus("3");
            task.setIsExecing("Y");
            // Counts and rate are cleared here so the totals start from zero on this status.
            task.setfCount((short)0);
            task.setsCount((short)0);
            task.setsRate(new BigDecimal("0.00"));
            amrUpgradeTaskMapper.updateByPrimaryKeySelective(task);

            device.setDataLevel("C");
            amrUpgradeTaskDevicesMapper.updateByPrimaryKeySelective(device);
        }else {
            if(version!=null){
                device.setSwversion(version);
            }

            // UpgradeStatus reply
            /*
           1：下载开始
           2：升级开始
           3：下载文件异常
           4：升级成功
           5：升级文件异常
           */
            device.setDataLevel("F");
            if("5".equals(status)){
                // The stored remark is the second '='-separated piece of data, e.g. "code=E12"
                // stores "E12". Without '=', or when data is blank, the raw value is kept.
                String data = ctrJson.getString("data");
                if(StringUtils.isNotBlank(data)){
                    String [] dataArray = data.split("=");
                    if(dataArray.length>1){
                        data=dataArray[1];
                    }
                }
                device.setRemarks(data);
            }

            amrUpgradeTaskDevicesMapper.updateByPrimaryKeySelective(device);

            // The same key object is reused with the parent's device ID, so the parent row of this
            // task is read, and its counts are scoped to children of that parent.
            if("0".equals(device.getType())){

                key.setDeviceId(device.getParentId());
                AmrUpgradeTaskDevices con_device = getDevice(key);
                if(con_device!=null){
                    AmrUpgradeTask record = getStatic(device.getParentId(),task);
                    con_device.settCount(record.gettCount());
                    con_device.setfCount(record.getfCount());
                    con_device.setsCount(record.getsCount());
                    amrUpgradeTaskDevicesMapper.updateByPrimaryKeySelective(con_device);

                }
            }

            String upgType =task.getUpgType();
            boolean finishFlag = false;

            // Upgrade types 26 to 29 use selectStatusByCode0 and all others use
            // selectStatusByCode. parseInt throws if upgType is not numeric.
            if(Arrays.asList(new Integer[]{26,27,28,29}).contains(Integer.parseInt(upgType))){
                if(amrUpgradeTaskDevicesMapper.selectStatusByCode0(task_code)==1){
                    finishFlag = true;
                }
            }else {
                if(amrUpgradeTaskDevicesMapper.selectStatusByCode(task_code)==1){
                    finishFlag = true;
                }
            }


            if(finishFlag){
                // The parent row takes the child's final status and level F when the task
                // finishes.
                if("0".equals(device.getType())){

                    key.setDeviceId(device.getParentId());
                    AmrUpgradeTaskDevices con_device = getDevice(key);
                    if(con_device!=null){
                        con_device.setDataLevel("F");
                        con_device.setOpStatus(status);
                        amrUpgradeTaskDevicesMapper.updateByPrimaryKeySelective(con_device);

                    }
                }

                // getStatic is called with a null parent, so the counts cover every device row of
                // the task.
                task.setCode(task_code);
                task.setStatus("4");

                AmrUpgradeTask record = getStatic(null,task);

                task.settCount(record.gettCount());
                task.setfCount(record.getfCount());
                task.setsCount(record.getsCount());
                task.setsRate(record.getsRate());
                task.setIsExecing("N");
                amrUpgradeTaskMapper.updateByPrimaryKeySelective(task);
            }
        }
    }


    /**
     * Expiry finalises the task directly with status "5" and no completion check. Only the
     * reporting device gets level F and the "task expired" remark.
     */
    public void finishGPRSExpired(String status, JSONObject ctrJson) {
        String task_code = ctrJson.getString("task_code");
        String device_id = ctrJson.getString("device_id");
        String version = ctrJson.getString("version");

        AmrUpgradeTask task = getTask(task_code);

        AmrUpgradeTaskDevices key = new AmrUpgradeTaskDevices();
        key.setCode(task_code);
        key.setDeviceId(device_id);
        AmrUpgradeTaskDevices device = getDevice(key);

        device.setDataLevel("F");
        device.setOpStatus(status);
        device.setRemarks("task expired");

        if (version != null) {
            device.setSwversion(version);
        }

        amrUpgradeTaskDevicesMapper.updateByPrimaryKeySelective(device);


        task.setCode(task_code);
        task.setStatus("5");

        AmrUpgradeTask record = getStatic(null,task);
        task.settCount(record.gettCount());
        task.setfCount(record.getfCount());
        task.setsCount(record.getsCount());
        task.setsRate(record.getsRate());
        task.setIsExecing("N");
        amrUpgradeTaskMapper.updateByPrimaryKeySelective(task);


    }

    public AmrUpgradeTask getTask(String task_code){
        return amrUpgradeTaskMapper.selectByPrimaryKey(task_code);
    }

    /**
     * Both timestamps are stamped on load, so any later selective update of the returned row also
     * writes the current time. Returns null when no row matches.
     */
    public AmrUpgradeTaskDevices getDevice(AmrUpgradeTaskDevices key) {
        AmrUpgradeTaskDevices device =amrUpgradeTaskDevicesMapper.selectByPrimaryKey(key);
        if(device!=null){
            device.setTime(new Date());
            device.setRealTime(new Date());
        }
        return device;
    }

    /**
     * Builds one filter map and queries three times. The status filter is added only after the
     * total count, and "5" then replaces "4" for the fail count.
     */
    public AmrUpgradeTask getStatic(String parentId, AmrUpgradeTask task){
        String code  = task.getCode();
        String upgType =task.getUpgType();
        Map<String, String> map = new HashMap<>();
        map.put("code", code);

        map.put("type", "0");
        // The type filter is "1" for upgrade types 25 and 30 and "0" otherwise.
        if (Arrays.asList(new Integer[]{25,30}).contains(Integer.parseInt(upgType))) {
            map.put("type", "1");
        }
        if(parentId!=null){
            map.put("parentId", parentId);
        }

        short total = amrUpgradeTaskDevicesMapper.countStatic(map);
        map.put("status","4");
        short success = amrUpgradeTaskDevicesMapper.countStatic(map);
        map.put("status","5");
        short fail = amrUpgradeTaskDevicesMapper.countStatic(map);

        BigDecimal rate = null;
        // A zero total yields rate 0 and avoids dividing by zero.
        if (total == 0) {
            rate = new BigDecimal(0.0);
        } else {
            // Percentage rounded half-up to two places. For example, 3 successes of 8 gives 300/8
            // = 37.5, stored as 37.50.
            rate =new BigDecimal(((float) (success * 100) / total)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        AmrUpgradeTask record = new AmrUpgradeTask();

        record.settCount(total);
        record.setsCount(success);
        record.setfCount(fail);
        record.setsRate(rate);
        record.setCode(code);

        return record;
    }
}
