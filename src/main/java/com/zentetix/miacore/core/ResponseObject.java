package com.zentetix.miacore.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The answer to one request made with HTTPConnection or HttpBackgroundThread: the body stream
 * (unread; the reader closes it), the response headers and the HTTP code. Any of them may be null
 * when the request failed.
 */
public class ResponseObject {

    private InputStream inputStream;
    private Map<String, List<String>> headers;
    private HttpCode httpCode;

    public ResponseObject(InputStream inputStream, Map<String, List<String>> headers, HttpCode httpCode) {
        this.inputStream = inputStream;
        this.headers = headers;
        this.httpCode = httpCode;
    }

    /**
     * The stream can be read only once; a second reader gets only what is left.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public HttpCode getHttpCode() {
        return httpCode;
    }
}
