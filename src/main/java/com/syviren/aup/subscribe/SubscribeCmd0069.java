/*
 * Takes a command request for one device address, records it in Redis as a pending command, and
 * immediately answers it with a synthetic successful $0061 result published to RocketMQ. process
 * parses the embedded "field_json" string and checks the inputs. sendToDevice assembles the
 * command JSON and stores it under "CMD_INFO" plus the command code. requestData then picks canned
 * result data by field, and send0061 wraps and signs the reply.
 */
package com.syviren.aup.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.dao.AmrDeviceComMapper;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0069 implements IMessageProcessorCmd {
    private final Logger logger = LoggerFactory.getLogger(SubscribeCmd0069.class);
    @Autowired
    InheRedisTemplate redisTemplate;
    @Autowired
    AmrDeviceComMapper amrDeviceComMapper;

    @Autowired
    ProducerNode producerNode;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("aup received 0069 success:" + msgBody.toString());
        String addr = msgBody.getString("addr");
        // field_json arrives as a string and is parsed here; a null string yields null, which the
        // check below rejects.
        JSONObject fieldJson = JSONObject.parseObject(msgBody.getString("field_json"));

        // Both rejections return "0", so invalid requests are acknowledged like valid ones and are
        // only logged.
        if (addr == null || "".equals(addr)) {
            logger.error("Addr can not null.");
            return "0";
        }

        if (fieldJson == null) {
            logger.error("fieldJson can not null.");
            return "0";
        }

        sendToDevice(addr, fieldJson);

        logger.info("aup process 0069 success:" + msgBody.toString());
        return "0";
    }

    public void sendToDevice(String addr, JSONObject fieldJson) {

        JSONObject cmdJson = new JSONObject();

        cmdJson.put("code", fieldJson.getString("code"));
        cmdJson.put("head", fieldJson.getString("head"));

        JSONObject devJson = new JSONObject();
        devJson.put("addr", addr);
        devJson.put("id", "-");
        cmdJson.put("dev", devJson);

        cmdJson.put("field", fieldJson.getString("field"));
        cmdJson.put("cmd_type", fieldJson.getString("cmd_type"));
        cmdJson.put("ref_code", fieldJson.getString("ref_code"));
        cmdJson.put("params", fieldJson.getString("params"));
        cmdJson.put("params_format", fieldJson.getString("params_format"));
        // op_content carries the same params string as params.
        cmdJson.put("op_content", fieldJson.getString("params"));

        Integer cycle = fieldJson.getInteger("cycle");
        Integer times = fieldJson.getInteger("times");
        cmdJson.put("cycle", cycle);
        cmdJson.put("times", times);

        cycle = cycle == null ? 0 : cycle;
        times = times == null ? 0 : times;
        // Example: cycle 5 and times 3 give 15, stored as 25. With either value missing the
        // product is 0, so expire is 10. A negative product such as -6 is clamped to 0 first.
        Integer expire = cycle * times;
        expire = expire < 0 ? 0 : expire;
        expire += 10;//最少10分钟
        cmdJson.put("expire", expire);

        cmdJson.put("file_name", fieldJson.getString("file_name"));
        cmdJson.put("file_text", fieldJson.getString("file_text"));

        cmdJson.put("expire", expire);
        cmdJson.put("priority", 9);

        // The stored record starts with result "W" and empty data and times, while the reply sent
        // below reports "S" for the same code.
        cmdJson.put("result", "W");
        cmdJson.put("data", "");
        cmdJson.put("stime", "");
        cmdJson.put("rtime", "");
        cmdJson.put("etime", "");

        cmdJson.put("operator", fieldJson.getString("operator"));
        cmdJson.put("ip", fieldJson.getString("ip"));
        cmdJson.put("mac", fieldJson.getString("mac"));
        cmdJson.put("module_type", fieldJson.getString("module_type"));//模块类型
        cmdJson.put("trans_value", fieldJson.getString("trans_value"));//透传

        String cmdKey = "CMD_INFO" + fieldJson.getString("code");
        // The key is "CMD_INFO" followed directly by the code, so code "C1" gives "CMD_INFOC1".
        // The lifetime is passed as expire in minutes, the same value stored inside the record.
        redisTemplate.set(cmdKey, cmdJson.toString(), expire, TimeUnit.MINUTES);

        requestData(cmdJson);

    }

    private void requestData(JSONObject cmdJson) {
        JSONObject devJson = cmdJson.getJSONObject("dev");
        String field = cmdJson.getString("field");
        // Only four field codes get canned data, and any other field produces just the code and
        // "=". Example: "01100102" gives "01100102=List", while an unknown field "XYZ" gives
        // "XYZ=".
        String resultData = field + "=";

        if ("01100B02".equals(field)) {
            resultData += "List;List;List;List";
        } else if ("01C00502W".equals(field)) {
            resultData += "Success";
        } else if ("01C01C02W".equals(field)) {
            resultData += "Success";
        } else if ("01100102".equals(field)) {
            resultData += "List";
        }

        send0061(cmdJson.getString("head"), cmdJson.getString("code"), devJson.getString("addr"), resultData);
    }

    //发送0061消息的JSON->组装
    public void send0061(String head, String cmd, String addr, String resultData) {
        try {
            // A LinkedHashMap keeps insertion order, so the text hashed for the sign equals the
            // sent body without its trailing sign entry.
            JSONObject _0061 = new JSONObject(new LinkedHashMap<>());
            _0061.put("cmd", "$0061");
            _0061.put("source", "inhe-ami-aup");

            JSONArray content = new JSONArray();
            JSONObject rev = new JSONObject();
            rev.put("head", head);
            rev.put("cmd", cmd);
            rev.put("dev", addr);
            rev.put("result", "S");
            rev.put("data", resultData);
            rev.put("packet", "");

            // All four times are set to the same moment because the reply is produced here rather
            // than after a device exchange.
            String currTime = DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
            rev.put("stime", currTime);
            rev.put("rtime", currTime);
            rev.put("ptime", currTime);
            rev.put("etime", currTime);

            content.add(rev);
            _0061.put("content", content);
            _0061.put("timestamp", System.currentTimeMillis());
            // The MD5 hex digest covers cmd, source, content and timestamp as serialized at this
            // point; the sign itself is added afterwards.
            _0061.put("sign", DigestUtils.md5Hex(_0061.toString()));

            // Topic is "ws_node", tag is "inhe-ami-aup" and the key comes from
            // CodeUtil.getMqCode(); the body bytes use the platform default charset.
            Message msg_obj = new Message("ws_node", "inhe-ami-aup", CodeUtil.getMqCode(), _0061.toString().getBytes());
            logger.info("sendToCmd->{}", _0061);
            SendResult result = producerNode.send(msg_obj);
            // A non-OK status and any exception are only logged, so the caller never sees a
            // failure.
            if (!result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.error("send 0061 fail: {}", result);
            }

        } catch (Exception e) {
            logger.error("send 0061 fail.", e);
        }

    }
}
