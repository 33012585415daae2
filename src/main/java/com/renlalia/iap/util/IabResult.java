/*
 * Records one billing outcome as a code and a message, so callers test success through isSuccess
 * instead of comparing raw codes.
 */
package com.renlalia.iap.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own (negative), and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only IabHelper.OK counts as success; every other code, including IabHelper's negative ones,
     * is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
