/*
 * A Callable whose constructor argument order decides which YlsBase handler runs, because only the
 * two constructors set mode.
 */
package com.jaltalin.linkus.nativecode;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * 按构造参数顺序选择 YlsBase 的处理方法
 */
public final class YlsBaseContextTask implements Callable
{
    public final Context context;
    public final Object target;
    public final int mode;

    /**
     * Passing the Context first sets mode 1, which reaches handleReconnectSuccess.
     */
    public YlsBaseContextTask(Context context, Object target)
    {
        this.mode = 1;
        this.context = context;
        this.target = target;
    }

    /**
     * Passing the target first sets mode 0, which reaches handleSipPasswordChange; both handlers
     * receive the same context and target.
     */
    public YlsBaseContextTask(Object target, Context context)
    {
        this.mode = 0;
        this.target = target;
        this.context = context;
    }

    @Override
    public final Object call()
    {

        switch (mode)
        {
            case 0:
                return YlsBase.handleSipPasswordChange(target, context);
            default:
                return YlsBase.handleReconnectSuccess(context, target);
        }
    }
}
