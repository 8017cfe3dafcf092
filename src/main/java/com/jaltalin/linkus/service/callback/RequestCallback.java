/*
 * Outcome of an asynchronous SDK request, delivered on the main thread: a result, a failure code,
 * or an exception.
 */
package com.jaltalin.linkus.service.callback;

public interface RequestCallback<T> {
    void onSuccess(T t);

    void onFailed(int code);

    void onException(Throwable e);
}
