/*
 * Stand-in for DataDroid's ConnectionException (the library is served by no registry), written
 * from this app's callers: a request that failed on the network or with an HTTP error status.
 */
package com.foxykeep.datadroid.exception;

public final class ConnectionException extends Exception {

    private final int mStatusCode;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        mStatusCode = -1;
    }

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    /** The HTTP status, or -1 when no answer came back. */
    public int getStatusCode() {
        return mStatusCode;
    }
}
