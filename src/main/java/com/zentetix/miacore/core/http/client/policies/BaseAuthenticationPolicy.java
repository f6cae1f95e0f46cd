package com.zentetix.miacore.core.http.client.policies;

/**
 * Gives the header (name and value) that authenticates a MIAHttpClient request.
 */
public abstract class BaseAuthenticationPolicy {

    /**
     * @return the name of the authentication header, e.g. "Authorization"
     */
    public abstract String getAuthenticationKey();

    /**
     * @return the value of the authentication header
     */
    public abstract String getAuthenticationValue();
}
