/*
 * Result codes of SDK operations: the value the native login ret and the register status carry.
 */
package com.jaltalin.linkus.constant;

public enum OperateResult {
    OPERATE_SUCCESS(0);

    private final int value;

    OperateResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
