/*
 * Builds one HTTP request at construction time and sends it on demand. init creates the
 * DefaultHttpClient and, for the chosen method, a GET, POST or PUT request carrying the endpoint,
 * every header in the map and an optional authentication header. execute then sends that prebuilt
 * request and wraps the status code, body stream and endpoint in an MIAHttpResponse. Headers,
 * authentication and the query string are read only while the request is built, so later changes
 * to the passed header map never reach the request.
 */
package com.zentetix.miacore.core.http.client;

import com.zentetix.miacore.core.http.client.policies.BaseAuthenticationPolicy;
import com.zentetix.miacore.core.http.client.policies.BaseQueryStringPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class MIAHttpClient {

    private HttpMethods httpMethods = null;
    private BaseAuthenticationPolicy authentication = null;
    /**
     * The constructor replaces this map with its argument, which may be null; the builders then
     * skip copying headers.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private HttpClient client = null;
    private HttpGet httpGet = null;
    private HttpPost httpPost = null;
    private HttpPut httpPut = null;
    /**
     * For GET, createHttpGet rewrites this to include the query string, so execute reports the
     * full URL that was requested.
     */
    private String endPoint = "";
    private BaseQueryStringPolicy queryStringPolicy;

    public MIAHttpClient() {
        init();
    }

    /**
     * Specific constructor
     */
    public MIAHttpClient(HttpMethods httpMethods, BaseAuthenticationPolicy authentication,
                         HashMap<String, String> headers, BaseQueryStringPolicy queryStringPolicy, String endPoint) {
        this.httpMethods = httpMethods;
        this.authentication = authentication;
        this.headers = headers;
        this.queryStringPolicy = queryStringPolicy;
        this.endPoint = endPoint;
        init();
    }

    /**
     * Default initialization
     */
    private void init() {
        client = new DefaultHttpClient();

        // Only the request for the chosen method is built; the other two stay null, and all three
        // do when no method is given (the no-argument constructor).
        if (httpMethods == null) {
            return;
        }
        switch (httpMethods) {
            case GET:
                httpGet = createHttpGet();
                break;
            case POST:
                httpPost = createHttpPost();
                break;
            case PUT:
                httpPut = createHttpPut();
                break;
        }
    }

    /**
     * Execute de request
     */
    public MIAHttpResponse execute() throws ClientProtocolException, IOException {
        MIAHttpResponse response = new MIAHttpResponse();
        HttpResponse resp = null;

        // With no method no request was built: the empty response is returned.
        if (httpMethods == null) {
            return response;
        }
        switch (httpMethods) {
            case GET:
                resp = client.execute(httpGet);
                break;
            case POST:
                resp = client.execute(httpPost);
                break;
            case PUT:
                resp = client.execute(httpPut);
                break;
        }
        if (resp != null) {
            HttpEntity entity = resp.getEntity();
            // The body stream is handed over unread, so the consumer of the response must read it;
            // when the response has no entity, the stream is null.
            InputStream content = entity != null ? entity.getContent() : null;

            // Stays 0 when the response has no status line, so a code of 0 marks an unknown
            // status.
            int statusCode = 0;

            if (resp.getStatusLine() != null) {
                statusCode = resp.getStatusLine().getStatusCode();
            }
            response.setCode(statusCode);
            response.setInputStream(content);
            response.setEndPoint(endPoint);
        }
        return response;
    }

    /**
     * Http get method configuration
     */
    private HttpGet createHttpGet() {
        // A GET needs a non-null query-string policy. Its string is appended directly, so the
        // policy must supply any leading '?'; for example, "/items" plus "?page=2" gives
        // "/items?page=2".
        endPoint = endPoint + queryStringPolicy.getQueryString();
        HttpGet httpGet = new HttpGet(endPoint);

        if (headers != null && headers.size() > 0) {
            // Headers are added in the map's iteration order, which HashMap does not fix.
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                httpGet.addHeader(next.getKey(), next.getValue());
            }
        }

        if (authentication != null) {
            // addHeader appends rather than replaces, so a map header with the same name is sent
            // alongside this one.
            httpGet.addHeader(authentication.getAuthenticationKey(), authentication.getAuthenticationValue());
        }
        return httpGet;
    }

    /**
     * Http post method configuration
     */
    private HttpPost createHttpPost() {
        // Unlike GET, no query string is appended; headers and authentication are copied in the
        // same way.
        HttpPost httpPost = new HttpPost(endPoint);

        if (headers != null && headers.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                httpPost.addHeader(next.getKey(), next.getValue());
            }
        }

        if (authentication != null) {
            httpPost.addHeader(authentication.getAuthenticationKey(), authentication.getAuthenticationValue());
        }
        return httpPost;
    }

    /**
     * Http put method configuration
     */
    private HttpPut createHttpPut() {
        // Built like the POST request, from the bare endpoint.
        HttpPut httpPut = new HttpPut(endPoint);

        if (headers != null && headers.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                httpPut.addHeader(next.getKey(), next.getValue());
            }
        }

        if (authentication != null) {
            httpPut.addHeader(authentication.getAuthenticationKey(), authentication.getAuthenticationValue());
        }
        return httpPut;
    }

}
