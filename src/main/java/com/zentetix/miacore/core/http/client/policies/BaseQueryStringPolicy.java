package com.zentetix.miacore.core.http.client.policies;

/**
 * Gives the query string that MIAHttpClient appends to a GET endpoint.
 */
public abstract class BaseQueryStringPolicy {

    /**
     * @return the text appended as it is to the endpoint, including its leading "?" when one is
     *         needed; an empty string for none
     */
    public abstract String getQueryString();
}
