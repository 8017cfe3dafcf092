/*
 * UI actions the SDK asks of the app: a call ended, a missed call arrived or was tapped, a new or
 * waiting call rings, the microphone service may stop, the audio route changed, a popup should
 * close.
 */
package com.jaltalin.linkus.service.callback;

public interface ActionCallback {
    void onFinishCall();

    void onMissCallArrive(String caller);

    void onMissCallClick();

    void onNewCall();

    void onStopMicroPhoneService();

    void onNotifyAudioChange();

    void onCallWaiting();

    void onDismissPopupView();
}
