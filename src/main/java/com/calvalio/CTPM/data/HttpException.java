package com.calvalio.CTPM.data;

/**
 * Thrown by BaseOnlineSource when a request gets no usable HTTP answer: the server replied with no
 * valid status line, or, for fetch, with an error status (400 and above). The status code is -1
 * when there was no valid status.
 */
public class HttpException extends Exception {
    public HttpException(int statusCode, String url) {
        // The status and URL live only in the message; no field keeps the status for callers.
        super("HTTP " + statusCode + " for " + url);
    }
}
