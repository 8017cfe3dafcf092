/*
 * Result of an SDK call: a code (0 = OK) and the object that goes with it, such as the answer text
 * of a conference request or the message of a failed initialisation. The native library builds it
 * too.
 */
package com.jaltalin.linkus.service.base.vo;

public class ResultVo {
    private final int code;
    private final Object object;

    public ResultVo(int code, Object object) {
        this.code = code;
        this.object = object;
    }

    public int getCode() {
        return code;
    }

    public Object getObject() {
        return object;
    }
}
