package com.zenrivex.android.https;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP API the app uses; the session itself rides on the client's cookie store.
 */
public class HttpApiWithBasicAuth extends AbstractHttpApi {

    public HttpApiWithBasicAuth(DefaultHttpClient httpClient, String clientVersion) {
        super(httpClient, clientVersion);
    }
}
