/*
 * Handles messages whose content type is "5" as upgrade result reports. The data string is split
 * on "|", and its sixth field holds "/"-separated "address,status" pairs. Each pair whose meter
 * exists and has an upgrade task code is passed to StatusProcessUpgrade.finish. Any other type is
 * only logged, and process returns "0" on every path that does not throw.
 */
package com.syviren.aup.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrUpgradeTaskDevicesMapper;
import com.syviren.aup.service.StatusProcessUpgrade;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.model.AmDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0052 implements IMessageProcessorCmd {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0052.class);

    @Autowired
    StatusProcessUpgrade statusProcessUpgrade;
    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    AmrUpgradeTaskDevicesMapper amrUpgradeTaskDevicesMapper;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("aup received 0052 success:" + msgBody.toString());
        JSONObject content = msgBody.getJSONObject("content");
        // A missing content object means there is nothing to do, and the message is still
        // acknowledged with "0".
        if (content == null) return "0";

        String type = content.getString("type");
        String data = content.getString("data");
        if ("5".equals(type)) {
            upgradeProcess(data);
        }

        logger.info("aup process 0052 success:" + msgBody.toString());
        return "0";
    }

    private void upgradeProcess(String data) {
        JSONObject ctrJson = new JSONObject();
        // Example: "a|b|c|d|e|M1,6/M2,3" gives arr[5] = "M1,6/M2,3", so M1 is finished with status
        // "4" and M2 with "5". Data with fewer than six fields skips the loop entirely.
        String[] arr = data.split("\\|");
        String status = "1";
        if (arr.length > 5) {
            String params = arr[5];
            String param[] = params.split("/");

            for (String p : param) {
                String meter[] = p.split(",");
                // Entries without a comma are skipped, and so are addresses with no matching
                // device.
                if (meter.length > 1) {
                    String device_address = meter[0];
                    AmDevice device = amDeviceMapper.selectByDeviceAddress(device_address);
                    if (device == null) {
                        continue;
                    }

                    String reportStatus = meter[1];
                    // Meters with no task code are skipped without calling finish.
                    String task_code = amrUpgradeTaskDevicesMapper.getCode(device_address);
                    if (task_code != null) {
                        if ("6".equals(reportStatus)) {
                            status = "4";
                        } else {
                            status = "5";
                        }
                        // ctrJson is created once before the loop, so every finish call receives
                        // the same object with these three keys overwritten for the current meter.
                        ctrJson.put("task_code", task_code);
                        ctrJson.put("device_id", device.getId());
                        ctrJson.put("version", null);
                        System.out.println("meter - " + meter[0] + " status - " + meter[1]);
                        statusProcessUpgrade.finish(status, ctrJson);
                    }
                }
            }
        }

    }
}
