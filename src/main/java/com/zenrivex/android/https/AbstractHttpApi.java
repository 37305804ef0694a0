/*
 * Turns URLs and form pairs into Apache HttpClient requests and runs them, returning the body on
 * success. The static factories build a client whose ThreadSafeClientConnManager pools at most 20
 * connections with 60 second connect and read timeouts, so one instance can serve several threads.
 * createHttpGet and createHttpPost stamp each request with the client version as User-Agent and
 * encode the pairs in UTF-8. doHttpPost chains createHttpPost into doHttpRequest, which maps
 * status 200 to the body text, 401 to ZenrivexCredentialsException and any other status to
 * ZenrivexException.
 */
package com.zenrivex.android.https;

import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexException;
import com.zenrivex.android.error.ZenrivexParseException;
import com.zenrivex.android.util.LogUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Shared HTTP plumbing: builds the thread-safe clients and requests, runs a request and turns its
 * status into a body or an exception.
 */
public abstract class AbstractHttpApi implements HttpApi {

    private static final String TAG = LogUtils.makeLogTag(AbstractHttpApi.class);
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String USER_AGENT = "User-Agent";
    /**
     * Used as both the connect timeout and the socket read timeout, so a stalled read also fails
     * after 60000 ms.
     */
    private static final int TIMEOUT_MS = 60 * 1000;
    private static final int MAX_CONNECTIONS = 20;

    private final DefaultHttpClient mHttpClient;
    private final String mClientVersion;

    /**
     * clientVersion becomes the User-Agent header of every request built here, and every request
     * sent by doHttpRequest runs on httpClient.
     */
    public AbstractHttpApi(DefaultHttpClient httpClient, String clientVersion) {
        mHttpClient = httpClient;
        mClientVersion = clientVersion;
    }

    /**
     * A thread-safe client for plain http on port 80.
     */
    public static DefaultHttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        return createClient(registry);
    }

    /**
     * A thread-safe client for http on port 80 and https on port 443.
     */
    public static DefaultHttpClient createHttpsClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // The older (socket factory, port) form, which Android's own SSLSocketFactory also fits.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return createClient(registry);
    }

    private static DefaultHttpClient createClient(SchemeRegistry registry) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        manager.setMaxTotal(MAX_CONNECTIONS);
        // The per-route limit equals the total, so requests to a single server may use all 20
        // pooled connections.
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return new DefaultHttpClient(manager, params);
    }

    @Override
    public HttpPost createHttpPost(final String url, final NameValuePair... pairs) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(USER_AGENT, mClientVersion);
        // With no pairs the form body is empty; otherwise it is the pairs joined as a UTF-8
        // URL-encoded form.
        httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(pairs), UTF_8));
        return httpPost;
    }

    @Override
    public HttpGet createHttpGet(final String url, final NameValuePair... pairs) {
        String query = URLEncodedUtils.format(Arrays.asList(pairs), UTF_8);
        HttpGet httpGet = new HttpGet(query.length() == 0 ? url : url + "?" + query);
        httpGet.addHeader(USER_AGENT, mClientVersion);
        return httpGet;
    }

    @Override
    public String doHttpPost(String url, NameValuePair... pairs) throws IOException,
            ZenrivexCredentialsException, ZenrivexException, ZenrivexParseException {
        return doHttpRequest(createHttpPost(url, pairs));
    }

    @Override
    public String doHttpRequest(HttpRequestBase request) throws IOException,
            ZenrivexCredentialsException, ZenrivexException {
        LogUtils.LOGV(TAG, "doHttpRequest: " + request.getURI());
        // Network failures and timeouts surface here as IOException and propagate to the caller.
        HttpResponse response = mHttpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_OK:
                // The charset named by the response's Content-Type wins; UTF-8 is used only when
                // the response names none.
                return entity == null ? "" : EntityUtils.toString(entity, UTF_8);
            case HttpStatus.SC_UNAUTHORIZED:
                // Reading out the body returns the connection to the pool; with only 20
                // connections, bodies left unread on errors would keep connections leased.
                EntityUtils.consume(entity);
                throw new ZenrivexCredentialsException(statusLine.toString());
            default:
                EntityUtils.consume(entity);
                // Covers every status other than 200 and 401, including other success codes such
                // as 204; the message is the status line, for example "HTTP/1.1 500 Internal
                // Server Error".
                throw new ZenrivexException(statusLine.toString());
        }
    }
}
