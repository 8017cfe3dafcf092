/*
 * A DTMF key received in a call.
 */
package com.jaltalin.linkus.service.callback;

public interface DTMFCallback {
    void onDTMF(String dtmf);
}
