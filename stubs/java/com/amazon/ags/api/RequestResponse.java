// Stand-in for Amazon GameCircle's RequestResponse: the base of every response.
package com.amazon.ags.api;

public class RequestResponse {
    private final ErrorCode mError;

    public RequestResponse(ErrorCode error) {
        mError = error;
    }

    public boolean isError() {
        return mError != ErrorCode.NONE;
    }

    public ErrorCode getError() {
        return mError;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mError + ")";
    }
}
