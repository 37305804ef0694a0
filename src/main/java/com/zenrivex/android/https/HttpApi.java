package com.zenrivex.android.https;

import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexException;
import com.zenrivex.android.error.ZenrivexParseException;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Http API class
 *
 */
public interface HttpApi {

    /**
     * pairs is varargs, so callers may pass none. HttpPost is an HttpRequestBase, so the result
     * fits doHttpRequest.
     */
    public HttpPost createHttpPost(final String url, final NameValuePair... pairs);
    /**
     * Same as the POST builder: pairs may be empty, and HttpGet is also an HttpRequestBase.
     */
    public HttpGet createHttpGet(final String url, final NameValuePair... pairs);
    
    /**
     * Perform HTTP post request.
     *
     * @param url - request URL
     * @param pairs - name/value pairs for request parameters
     * @return response value
     * @throws IOException
     * @throws ZenrivexCredentialsException
     * @throws ZenrivexException
     *             If the request failed
     * @throws ZenrivexParseException
     *             If the response can't be parsed
     */
    String doHttpPost(String url, NameValuePair... pairs) throws IOException,
            ZenrivexCredentialsException, ZenrivexException, ZenrivexParseException;

    /**
     * Perform HTTP request.
     *
     * @param request - request instance
     * @return response value
     * @throws IOException
     * @throws ZenrivexCredentialsException
     * @throws ZenrivexException
     *             If the request failed
     */
    String doHttpRequest(HttpRequestBase request) throws IOException,
            ZenrivexCredentialsException, ZenrivexException;

}
