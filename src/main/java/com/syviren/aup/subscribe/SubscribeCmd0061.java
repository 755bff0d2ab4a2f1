/*
 * Dispatches a batch of command results. Each element of the "content" array is routed by the
 * second "/"-separated segment of its "head" to the execute method of the matching injected flow
 * bean. A failure on one command is isolated by the inner catch, while a failure reaching the
 * outer catch stops the rest of the batch. In both cases the message is acknowledged with "0". A
 * head name that matches none of the branches is skipped without any log.
 */
package com.syviren.aup.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.service.impl.BcMeterDlms;
import com.syviren.aup.service.impl.BcMeterDlt645;
import com.syviren.aup.service.impl.Concentrator;
import com.syviren.aup.service.impl.InheDlmsLocal;
import com.syviren.aup.service.impl.InheDlmsRemote;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0061 implements IMessageProcessorCmd {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0061.class);

    /**
     * There is one injected flow bean per head name accepted by process. Adding a flow needs both
     * a field here and a branch below whose name string matches exactly, since the comparisons are
     * case-sensitive.
     */
    @Autowired
    SimpleFlow simpleFlow;
    @Autowired
    BcMeterDlt645 bcMeterDlt645;
    @Autowired
    BcMeterDlms bcMeterDlms;
    @Autowired
    Concentrator concentrator;
    @Autowired
    WangaoLocal wangaoLocal;
    @Autowired
    WangaoRemote wangaoRemote;
    @Autowired
    WasionLocal wasionLocal;
    @Autowired
    WasionRemote wasionRemote;
    @Autowired
    KaifaLocal kaifaLocal;
    @Autowired
    KaifaRemote kaifaRemote;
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
    @Autowired
    InheDlmsLocal inheDlmsLocal;
    @Autowired
    InheDlmsRemote inheDlmsRemote;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("aup received 0061 success:" + msgBody.toString());
        try {
            JSONArray content = msgBody.getJSONArray("content");
            // An exception on one command is logged and the commands after it still run. A missing
            // "content" array ends up in the outer catch.
            for (int i = 0; i < content.size(); i++) {
                // This element is fetched outside the inner try, so an exception from reading it
                // ends the whole loop in the outer catch rather than only this command.
                JSONObject cmd = content.getJSONObject(i);
                try {
                    // the second segment of "head" names the handling flow
                    String[] head = cmd.getString("head").split("/");
                    // A head without "/" makes head[1] throw ArrayIndexOutOfBoundsException, and a
                    // missing head throws NullPointerException; both are caught below and logged
                    // with the command. Example: "x/kaifa_remote/y" goes to kaifaRemote.
                    if ("simpleFlow".equals(head[1])) {
                        simpleFlow.execute(cmd);
                    } else if ("bc_dlt645".equals(head[1])) {
                        bcMeterDlt645.execute(cmd);
                    } else if ("bc_dlms".equals(head[1])) {
                        bcMeterDlms.execute(cmd);
                    } else if ("concentrator".equals(head[1])) {
                        concentrator.execute(cmd);
                    } else if ("wangao_local".equals(head[1])) {
                        wangaoLocal.execute(cmd);
                    } else if ("wangao_remote".equals(head[1])) {
                        wangaoRemote.execute(cmd);
                    } else if ("wasion_local".equals(head[1])) {
                        wasionLocal.execute(cmd);
                    } else if ("wasion_remote".equals(head[1])) {
                        wasionRemote.execute(cmd);
                    } else if ("kaifa_local".equals(head[1])) {
                        kaifaLocal.execute(cmd);
                    } else if ("kaifa_remote".equals(head[1])) {
                        kaifaRemote.execute(cmd);
                    } else if ("process025impl".equals(head[1])) {
                        process025impl.execute(cmd);
                    } else if ("process026impl".equals(head[1])) {
                        process026impl.execute(cmd);
                    } else if ("process027impl".equals(head[1])) {
                        process027impl.execute(cmd);
                    } else if ("process028impl".equals(head[1])) {
                        process028impl.execute(cmd);
                    } else if ("process029impl".equals(head[1])) {
                        process029impl.execute(cmd);
                    } else if ("process030impl".equals(head[1])) {
                        process030impl.execute(cmd);
                    } else if ("processGPRSimpl".equals(head[1])) {
                        processGPRSimpl.execute(cmd);
                    } else if ("inhe_dlms_local".equals(head[1])) {
                        inheDlmsLocal.execute(cmd);
                    } else if ("inhe_dlms_remote".equals(head[1])) {
                        inheDlmsRemote.execute(cmd);
                    }
                } catch (Exception e) {
                    logger.error("0061 command fail: " + cmd, e);
                }
            }

        } catch (Exception e) {
            // An outer failure is reported twice, to standard error and to the logger, and the
            // success log and the "0" below are still reached.
            e.printStackTrace();
            logger.error("0061 fail.", e);
        }
        // This line is logged even after a failure, so it alone does not show that every command
        // succeeded.
        logger.info("aup process 0061 success:" + msgBody.toString());
        return "0";
    }
}
