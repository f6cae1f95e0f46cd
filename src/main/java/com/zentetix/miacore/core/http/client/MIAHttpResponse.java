package com.zentetix.miacore.core.http.client;

import java.io.InputStream;

/**
 * The result of one MIAHttpClient request: status code, unread body stream and the endpoint that
 * was called. A new instance holds code 0, no stream and an empty endpoint.
 */
public class MIAHttpResponse {

    /**
     * 0 is no HTTP status, so a response whose code was never set stands apart from any real one.
     */
    private int code = 0;
    private InputStream inputStream = null;
    /**
     * Empty rather than null, so a new instance can be read without a null check.
     */
    private String endPoint = "";

    public MIAHttpResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }
}
