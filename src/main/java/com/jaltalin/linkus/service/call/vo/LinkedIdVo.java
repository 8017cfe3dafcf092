/*
 * One entry of YlsCallManager's de-duplication list: a call's linkedId, the time it was created,
 * and what happened to it (0 seen, 1 answered, 2 rejected, 3 hung up).
 */
package com.jaltalin.linkus.service.call.vo;

public class LinkedIdVo {
    private final String linkedId;
    private final long startTimestamp;
    private int state;

    public LinkedIdVo(String linkedId, long startTimestamp, int state) {
        this.linkedId = linkedId;
        this.startTimestamp = startTimestamp;
        this.state = state;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
