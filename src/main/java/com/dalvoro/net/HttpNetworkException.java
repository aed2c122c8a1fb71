package com.dalvoro.net;

/** A request that failed: IO error, timeout or non-2xx reply. */
public class HttpNetworkException extends Exception {

    public HttpNetworkException(String message) {
        super(message);
    }

    public HttpNetworkException(Throwable cause) {
        super(cause);
    }
}
