/*
 * Callbacks for record changes, reconnection, logout and register state; only the last has a
 * default.
 */
package com.jaltalin.linkus.service.callback;

public interface SdkCallback {

    void onCdrChange(int changeType);

    void onReconnectSuccess();

    void onLogout(int errorCode);

    default void onRegisterStateChange(int previousState, int currentState) {
    }
}
