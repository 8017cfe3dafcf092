/*
 * Wraps one of four static call-task routines as a Callable so the work can be handed off and run
 * later. The constructor that is used fixes the mode, and call() switches on it, casting the
 * stored target and context back to the types that routine takes. Modes 0 to 2 need a
 * YlsCallManager target and a Context, while any other mode falls to the string routine, which
 * casts both fields to String.
 */
package com.jaltalin.linkus.service.call;

import android.content.Context;

import com.jaltalin.linkus.nativecode.YlsCall;

import java.util.concurrent.Callable;

public final class CallTask implements Callable {
    public final int mode;
    public final Object target;
    public final int id;
    public final Object context;

    /**
     * Always selects mode 1, the context call task.
     */
    public CallTask(int id, Context context, YlsCallManager ylsCallManager) {
        this.mode = 1;
        this.target = ylsCallManager;
        this.id = id;
        this.context = context;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                return YlsCallManager.hangUpSingleCallTask(this.id, (Context) this.context, (YlsCallManager) this.target);
            case 1:
                return YlsCallManager.answerBusyForExceptionTask(this.id, (Context) this.context, (YlsCallManager) this.target);
            case 2:
                return YlsCallManager.answerBusyTask(this.id, (Context) this.context, (YlsCallManager) this.target);
            default:
                return YlsCall.doCallReInvite(this.id, (String) this.target, (String) this.context);
        }
    }

    /**
     * Mode 3 reuses the Object fields to carry two strings, which only the default branch of
     * call() reads as strings.
     */
    public CallTask(int id, String firstArg, String secondArg) {
        this.mode = 3;
        this.id = id;
        this.target = firstArg;
        this.context = secondArg;
    }

    /**
     * The caller picks the mode, so it must be 0, 1 or 2 for these argument types to pass the
     * casts in call().
     */
    public CallTask(YlsCallManager ylsCallManager, Context context, int id, int mode) {
        this.mode = mode;
        this.target = ylsCallManager;
        this.context = context;
        this.id = id;
    }
}
