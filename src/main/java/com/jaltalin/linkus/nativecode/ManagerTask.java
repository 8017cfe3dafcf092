/*
 * A Callable that dispatches on mode and casts its target to the type each handler expects, so the
 * mode and the target type must match when it is built.
 */
package com.jaltalin.linkus.nativecode;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;

import java.util.concurrent.Callable;

/**
 * 按 mode 分派到对应的管理器处理方法
 */
public final class ManagerTask implements Callable
{
    public final Object target;
    public final int mode;

    public ManagerTask(int mode, Object target)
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
                // Mode 0 is the one YlsCall.onCallStateChange uses.
                return YlsCall.doCallStateChange((SipStatusVo) target);
            case 1:
                return YlsBaseManager.dealRecordStatus((ResultVo) target);
            // Any mode other than 0 or 1 ends up here and needs a YlsConferenceManager target; any
            // other type fails with ClassCastException when the task is called.
            default:
                return YlsConferenceManager.runUpdateAllConferenceStatus((YlsConferenceManager) target);
        }
    }
}
