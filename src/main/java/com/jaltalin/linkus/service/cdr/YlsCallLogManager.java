/*
 * The local call log, kept by the native library as a table of records (YlsCall's CDR natives).
 * An outgoing call gets its record when it is dialled, with status "callout"; an incoming call gets
 * its record on its first update, keyed by its linkedId (by its SIP call id when it has none), so
 * a push-announced call keeps one record when its INVITE binds it; the record carries the linkedId,
 * and its status follows what happened to it (answer / noanswer). The update made when a call
 * leaves the call list stamps its end time. getCdrList reads the records back as CdrVo, newest
 * first.
 */
package com.jaltalin.linkus.service.cdr;

import android.text.TextUtils;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.CdrVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class YlsCallLogManager {

    public static volatile YlsCallLogManager instance;

    public static YlsCallLogManager getInstance() {
        if (instance == null) {
            synchronized (YlsCallLogManager.class) {
                if (instance == null) {
                    instance = new YlsCallLogManager();
                }
            }
        }
        return instance;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 呼出时新增通话记录。The SIP call id is not known yet, so outgoing records are keyed by the
     * number alone (an empty call id).
     */
    public void addCdr(String number) {
        String id = YlsCall.insertCdr("", number, CdrVo.CALL_TYPE_LOCAL, "", "", "", "", now(), "0");
        YlsCall.updateCdrStatus("", number, "", CdrVo.CALL_STATUS_CALLOUT, "");
        LogUtil.w("addCdr id=%s number=%s", id, number);
    }

    /**
     * 更新通话记录。An empty status is the update made when the call leaves the list, which stamps
     * the end time; an outgoing record keeps its status "callout", and an answered call's record
     * keeps "answer" when the call ends.
     */
    public void updateCdr(InCallVo inCallVo, String status, String isRead) {
        String callId = inCallVo.isCallOut() ? "" : TextUtils.isEmpty(inCallVo.getLinkedId()) ? String.valueOf(inCallVo.getCallId()) : inCallVo.getLinkedId();
        String number = inCallVo.getCallNumber();
        String newStatus = inCallVo.isCallOut() || inCallVo.isAnswer() && CdrVo.CALL_STATUS_NO_ANSWER.equals(status) ? "" : status;
        String endTs = TextUtils.isEmpty(status) ? now() : "";
        int count = YlsCall.updateCdrStatus(callId, number, "", newStatus, endTs);
        if (count == 0 && !inCallVo.isCallOut()) {
            // 来电的第一次更新：新增记录
            long start = inCallVo.getIncomeTime() > 0 ? inCallVo.getIncomeTime() / 1000 : System.currentTimeMillis() / 1000;
            YlsCall.insertCdr(callId, number, CdrVo.CALL_TYPE_LOCAL, inCallVo.getCallName(), inCallVo.getLinkedId(), "", "", String.valueOf(start), "0");
            count = YlsCall.updateCdrStatus(callId, number, "", newStatus, endTs);
        }
        LogUtil.w("updateCdr callId=%s number=%s status=%s isRead=%s count=%d", callId, number, status, isRead, count);
    }

    /**
     * 按linkedId将通话记录标为未接
     */
    public void updateCdrByLinkedId(String linkedId) {
        int count = YlsCall.updateCdrStatusByLinkedId(linkedId, "", CdrVo.CALL_STATUS_NO_ANSWER);
        LogUtil.w("updateCdrByLinkedId linkedId=%s count=%d", linkedId, count);
    }

    /**
     * The newest records first, at most limit of them.
     */
    public List<CdrVo> getCdrList(int limit) {
        List<CdrVo> list = new ArrayList<>();
        int count = YlsCall.readAllCdr();
        for (int i = count - 1; i >= 0 && list.size() < limit; i--) {
            String json = YlsCall.getCdr(i);
            if (TextUtils.isEmpty(json)) {
                continue;
            }
            try {
                JSONObject record = new JSONObject(json);
                CdrVo cdrVo = new CdrVo();
                String status = record.optString("status");
                String number = record.optString("phoneNumber");
                cdrVo.setId(record.optLong("id"));
                if (CdrVo.CALL_STATUS_CALLOUT.equals(status)) {
                    cdrVo.setCallee(number);
                } else {
                    cdrVo.setCaller(number);
                    cdrVo.setCallerName(record.optString("callName"));
                }
                cdrVo.setStatus(status);
                cdrVo.setType(record.optString("type"));
                cdrVo.setStartTime(record.optString("ts"));
                cdrVo.setDuration(record.optString("duration"));
                cdrVo.setLinkedid(record.optString("peerId"));
                list.add(cdrVo);
            } catch (JSONException e) {
                LogUtil.e(e, "getCdrList");
            }
        }
        return list;
    }
}
