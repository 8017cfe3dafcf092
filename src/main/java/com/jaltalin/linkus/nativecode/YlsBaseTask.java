/*
 * A Callable that chooses a YlsBase handler by mode and passes it the stored target.
 */
package com.jaltalin.linkus.nativecode;

import java.util.concurrent.Callable;

/**
 * 按 mode 分派到 YlsBase 的处理方法
 */
public final class YlsBaseTask implements Callable
{
    public final Object target;
    public final int mode;

    public YlsBaseTask(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object call()
    {

        switch (mode)
        {
            case 0:
                return YlsBase.handleRecordControl(target);
            // Mode 0 runs handleRecordControl; every other value, not just 1, runs
            // doRecordingCallStatus.
            default:
                return YlsBase.doRecordingCallStatus(target);
        }
    }
}
