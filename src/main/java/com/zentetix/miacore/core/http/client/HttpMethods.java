package com.zentetix.miacore.core.http.client;

/**
 * The request methods that MIAHttpClient can build.
 */
public enum HttpMethods {
    /**
     * Only these three methods exist, so DELETE or any other cannot be asked for.
     */
    GET,
    POST,
    PUT
}
