// Stand-in for the sign-in service's future: holds an already completed result or failure.
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A result that is already known: get returns it or throws the failure.
 */
public class MAPFuture<T> {
    private final T mResult;
    private final MAPCallbackErrorException mError;

    private MAPFuture(T result, MAPCallbackErrorException error) {
        mResult = result;
        mError = error;
    }

    static <T> MAPFuture<T> completed(T result) {
        return new MAPFuture<T>(result, null);
    }

    static <T> MAPFuture<T> failed(MAPCallbackErrorException error) {
        return new MAPFuture<T>(null, error);
    }

    public T get(long timeout, TimeUnit unit)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        if (mError != null) {
            throw mError;
        }
        return mResult;
    }
}
