/*
 * Call-state events of the SDK: a call changed state, the network connection changed, the network
 * quality of a call changed, recording changed.
 */
package com.jaltalin.linkus.service.callback;

import com.jaltalin.linkus.service.call.vo.CallStateVo;

public interface CallStateCallback {
    void onCallStateChange(CallStateVo callStateVo);

    void onConnectChange();

    void onNetWorkLevelChange(int networkQuality, int deviceState);

    void onRecordChange(boolean isRecording);
}
