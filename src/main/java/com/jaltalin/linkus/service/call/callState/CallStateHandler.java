/*
 * One step of the call state machine: YlsCallManager.request hands it the event data it was
 * written for.
 */
package com.jaltalin.linkus.service.call.callState;

public interface CallStateHandler<T> {
    void handle(T data);
}
