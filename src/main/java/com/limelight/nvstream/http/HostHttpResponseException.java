/*
 * Carries the numeric error of a failed host request so that one failure can be told from another.
 */
package com.limelight.nvstream.http;

import java.io.IOException;

/** A host reply whose status_code is not 200. */
public class HostHttpResponseException extends IOException {

    /**
     * Holds either the reply's status_code or, when the body has none, the HTTP response code.
     */
    private final int errorCode;

    public HostHttpResponseException(int errorCode, String errorMsg) {
        super("Host returned error " + errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
