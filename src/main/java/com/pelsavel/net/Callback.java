package com.pelsavel.net;

/**
 * Answer of an asynchronous operation: onSuccess gets {result, source} and onFailure gets
 * {Throwable, source}.
 */
public interface Callback {
    void onSuccess(Object[] args);

    void onFailure(Object[] args);
}
