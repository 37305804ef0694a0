/*
 * Wraps the server's version 1 JSON API: each public method builds a form POST to a path under the
 * base URL chosen in the constructor, sends it through the shared HttpApi, and passes the response
 * body to getReturnValue. getReturnValue unwraps the "ret"/"val" envelope, turning error codes
 * into exceptions. Callers then either parse val with the shared Gson into model objects or report
 * success as a Boolean. Session state lives in the one HttpClient, whose cookie store
 * setLoginCookie replaces, so the login cookie must be set before calls that need a signed-in
 * user.
 */
package com.zenrivex.android;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexException;
import com.zenrivex.android.error.ZenrivexForbiddenException;
import com.zenrivex.android.error.ZenrivexNotFoundException;
import com.zenrivex.android.error.ZenrivexServerException;
import com.zenrivex.android.error.ZenrivexThirdPartyServerException;
import com.zenrivex.android.error.ZenrivexWrongParamsException;
import com.zenrivex.android.https.AbstractHttpApi;
import com.zenrivex.android.https.HttpApi;
import com.zenrivex.android.https.HttpApiWithBasicAuth;
import com.zenrivex.android.model.CommentSearchResult;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.EmailRequiredMessage;
import com.zenrivex.android.model.Endorse;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.model.User;
import com.zenrivex.android.util.Tools;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenrivexHttpApiV1 {
	/**
	 * Log tag passed to Tools.debugLog in searchJobsByName.
	 */
	private static final String TAG = "com.zenrivex.android.ZenrivexHttpApiV1";
	/**
	 * Paths ending in "/" have an id, and sometimes a suffix, appended by their callers, e.g.
	 * URL_API_USER + userid + "/endorses"; the other paths are used unchanged.
	 */
	private static final String URL_API_USER = "/api/1/user/";
	private static final String URL_API_FRIENDS_COMPANIES = "/api/1/user/friends/companies";
	private static final String URL_API_SEARCH_ALLJOBS = "/api/1/tweet/search";
	private static final String URL_API_TWEET = "/api/1/tweet/";
	private static final String URL_API_LIKE = "/api/1/like/";
	private static final String URL_API_COMMENT = "/api/1/tweet/post/3";
	private static final String URL_API_ENDORSE_USER = "/api/1/apply/0/endorse/user/";
	private static final String URL_API_MESSAGE = "/api/1/message/";
	private static final String URL_API_EDIT = "/api/1/user/edit";
	private static final String URL_API_USER_SINA_EMAIL = "/api/1/user/sina_email";
	private static final String URL_API_FOLLOW = "/api/1/follow";
	private static final String URL_API_FOLLOW_ADD = "/api/1/follow/add";
	private static final String URL_API_FOLLOW_DELETE = "/api/1/follow/delete";
	private static final int APPLYID_NULL = 0;

	/**
	 * One Gson instance serves every call; the parsers for company lists, comments and endorses
	 * lock on it while they parse.
	 */
	private final Gson gson = new Gson();
	private final String mApiBaseUrl;
	/**
	 * mHttpApi builds and runs every POST, while mHttpClient is kept so setLoginCookie can swap
	 * its cookie store.
	 */
	private final HttpApi mHttpApi;
	private final DefaultHttpClient mHttpClient;
	private final AuthScope mAuthScope;
	private final String mDomain;

	/**
	 * The scheme and the client are chosen together, so an https base URL always gets the https
	 * client. isHttps is unboxed, so passing null throws NullPointerException.
	 */
	public ZenrivexHttpApiV1(final String domain, final String clientVersion,
			final Boolean isHttps) {
		mDomain = domain;
		mAuthScope = new AuthScope(domain, 80);
		if (isHttps) {
			mApiBaseUrl = "https://" + domain;
			mHttpClient = AbstractHttpApi.createHttpsClient();
		} else {
			mApiBaseUrl = "http://" + domain;
			mHttpClient = AbstractHttpApi.createHttpClient();
		}
		// The wrapper shares mHttpClient, so a cookie store set on that client later still applies
		// to every request made through mHttpApi.
		mHttpApi = new HttpApiWithBasicAuth(mHttpClient, clientVersion);
	}

	/**
	 * Replaces the whole cookie store with a new one that holds only this cookie, so any earlier
	 * cookies are dropped. The cookie's domain is the API domain and its path is "/", so it is
	 * sent with every API path.
	 */
	public void setLoginCookie(final String key, final String value) {
		final BasicCookieStore cookieStore = new BasicCookieStore();
		final Cookie login_cookie = new BasicClientCookie(key, value);
		((BasicClientCookie) login_cookie).setDomain(mDomain);
		((BasicClientCookie) login_cookie).setPath("/");
		cookieStore.addCookie(login_cookie);
		mHttpClient.setCookieStore(cookieStore);
	}

	/**
	 * Posts to the user path with one empty form pair and maps val onto User; any non-zero ret
	 * surfaces as an exception from getReturnValue.
	 */
	public User getCurrentUser() throws ZenrivexCredentialsException,
			ZenrivexException, IOException, ZenrivexWrongParamsException,
			ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_USER),
				new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		return gson.fromJson(content, User.class);
	}

	/**
	 * val must be a JSON array; the TypeToken captures ArrayList<Company>, which Company.class
	 * alone cannot express, so Gson builds Company elements rather than generic maps.
	 */
	public ArrayList<Company> getCompaninsByFriends()
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(
				getFullUrl(URL_API_FRIENDS_COMPANIES), new BasicNameValuePair(
						"", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		final Type collectionType = new TypeToken<ArrayList<Company>>() {
		}.getType();
		synchronized (gson) {
			return gson.fromJson(content, collectionType);
		}
	}

	/**
	 * A time of 0 sends only the company filter. Any other value also sends it as the "time"
	 * field, e.g. time 12345 adds time=12345, so the server can continue from that point.
	 */
	public JobSearchResult getCircleJobsByCompany(final long last_time,
			final String company_id, final long time)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {

		HttpPost httpPost = null;
		if (time == 0) {
			httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_SEARCH_ALLJOBS),
					new BasicNameValuePair("company", company_id));
		} else {
			httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_SEARCH_ALLJOBS),
					new BasicNameValuePair("company", company_id),
					new BasicNameValuePair("time", String.valueOf(time)));
		}
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		return gson.fromJson(content, JobSearchResult.class);

	}

	/**
	 * Same search endpoint and paging rule as getCircleJobsByCompany, but filtered by the "query"
	 * field instead of "company".
	 */
	public JobSearchResult searchJobsByName(final long last_time,
			final String query, final long time)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {

		Tools.debugLog(TAG, "SearchJobsByName:" + "last_item_time:" + time);

		HttpPost httpPost = null;
		if (time == 0) {
			httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_SEARCH_ALLJOBS),
					new BasicNameValuePair("query", query));
		} else {
			httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_SEARCH_ALLJOBS),
					new BasicNameValuePair("query", query),
					new BasicNameValuePair("time", String.valueOf(time)));
		}
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		return gson.fromJson(content, JobSearchResult.class);

	}

	/**
	 * The id is appended straight to the tweet path, e.g. id "42" gives base URL +
	 * "/api/1/tweet/42".
	 */
	public Job getJobById(final String id) throws ZenrivexCredentialsException,
			ZenrivexException, IOException, ZenrivexWrongParamsException,
			ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_TWEET)
				+ id, new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		return gson.fromJson(content, Job.class);

	}

	/**
	 * Fetches the comments under a tweet via the "/comments" suffix and parses val as one
	 * CommentSearchResult object.
	 */
	public CommentSearchResult getCommentByJobId(final String tweetid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_TWEET)
				+ tweetid + "/comments", new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		synchronized (gson) {
			return gson.fromJson(content, CommentSearchResult.class);
		}
	}

	/**
	 * Same list parsing as getCompaninsByFriends, reached through the tweet's "/company" suffix.
	 */
	public ArrayList<Company> getCircleCompanyInfoByJobId(final String tweetid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_TWEET)
				+ tweetid + "/company", new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		final Type collectionType = new TypeToken<ArrayList<Company>>() {
		}.getType();
		synchronized (gson) {
			return gson.fromJson(content, collectionType);
		}
	
	}

	/**
	 * Returns true whenever ret is 0 and val comes back non-null; a non-zero ret throws rather
	 * than returning false.
	 */
	public Boolean addLike(final String tweetid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_LIKE)
				+ tweetid + "/add", new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Mirrors addLike, using the "/delete" suffix on the same like path.
	 */
	public Boolean deleteLike(final String tweetid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_LIKE)
				+ tweetid + "/delete", new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * The page number is sent as a decimal string form field, e.g. page 2 sends page=2.
	 */
	public JobSearchResult getLikes(final long page)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_LIKE),
				new BasicNameValuePair("page", String.valueOf(page)));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		return gson.fromJson(content, JobSearchResult.class);

	}

	/**
	 * Posts to one fixed comment path; the target tweet goes in "parent_id" and the body in
	 * "text", not in the URL.
	 */
	public Boolean addComment(final String tweetid, final String text)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_COMMENT),
				new BasicNameValuePair("parent_id", tweetid),
				new BasicNameValuePair("text", text));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Reads the endorses of one user as a JSON array of Endorse through the user path plus
	 * "/endorses".
	 */
	public ArrayList<Endorse> getEndorseByUserId(final String userid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_USER)
				+ userid + "/endorses", new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		final Type collectionType = new TypeToken<ArrayList<Endorse>>() {
		}.getType();
		synchronized (gson) {
			return gson.fromJson(content, collectionType);
		}
	}
	/**
	 * The path holds a fixed "0" apply segment, e.g. userid "7" gives
	 * "/api/1/apply/0/endorse/user/7/add".
	 */
	public Boolean addEndorseToUser(final String userid, final String text)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_ENDORSE_USER)
				+ userid+"/add", new BasicNameValuePair("text", text));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Both values become path segments, e.g. messageid "9" and state "s" give
	 * "/api/1/message/9/mark/s".
	 */
	public Boolean markMessageState(final String messageid, final String state)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_MESSAGE)+messageid+"/mark/"+state, new BasicNameValuePair("", ""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Asks only for messages with state "new" and type "email_required". It returns the first
	 * element of the parsed array, or null when the array is empty.
	 */
	public EmailRequiredMessage getEmailRequiredMessage()
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_MESSAGE),
				new BasicNameValuePair("state","new"),new BasicNameValuePair("type","email_required"));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		final Type collectionType = new TypeToken<ArrayList<EmailRequiredMessage>>() {
		}.getType();
		ArrayList<EmailRequiredMessage> msgs=gson.fromJson(content, collectionType);
		if(msgs.size()>0)
		return msgs.get(0);
		else return null;
	}

	/**
	 * Sends only the "email" field to the edit endpoint, so that field is the only one this call
	 * asks to change.
	 */
	public Boolean editUserEmail(final String email)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_EDIT),
				new BasicNameValuePair("email",email));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}
	/**
	 * String.valueOf turns the flag into "true" or "false" for the "push_notification" field.
	 */
	public Boolean editSubscriptionPush(final boolean ispush )
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_EDIT),
				new BasicNameValuePair("push_notification",String.valueOf(ispush)));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Returns val exactly as getReturnValue gives it, with no Gson parsing.
	 */
	public String getUserSinaEmail() throws ZenrivexCredentialsException, ZenrivexException, IOException,
	ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_USER_SINA_EMAIL),
			new BasicNameValuePair("",""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		return content;
	}

	/**
	 * Posts the given text to the follow add path; the Boolean follows the same rule as addLike.
	 */
	public Boolean addFollow(final String text)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_FOLLOW_ADD),
				new BasicNameValuePair("text",text));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}

	/**
	 * Counterpart of addFollow, posting the same "text" field to the delete path.
	 */
	public Boolean deleteFollow(final String text)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_FOLLOW_DELETE),
				new BasicNameValuePair("text",text));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content == null)
			return false;
		else
			return true;
	}public ArrayList<String> getFollows()
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		// Parses val as a JSON array of strings; no lock on gson is taken here.
		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_FOLLOW),
				new BasicNameValuePair("",""));
		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);

		final Type collectionType = new TypeToken<ArrayList<String>>() {
		}.getType();
		ArrayList<String> follows=gson.fromJson(content, collectionType);
		return follows;
	}

	/**
	 * Unlike addFollow, the user id goes into the path, e.g. userid "7" gives
	 * "/api/1/user/7/follow".
	 */
	public Boolean followAccount(final String userid)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {

		HttpPost httpPost = mHttpApi.createHttpPost(getFullUrl(URL_API_USER) + userid + "/follow",
				new BasicNameValuePair("",""));

		String content = mHttpApi.doHttpRequest(httpPost);
		content = getReturnValue(content);
		if (content==null) return false;
		else return true;
	}


	private String getFullUrl(final String apiUrl) {
		return mApiBaseUrl + apiUrl;
	}

	// Maps the server's "ret" code to the matching exception, or returns "val" on success.
	private String getReturnValue(final String rv)
			throws ZenrivexCredentialsException, ZenrivexException, IOException,
			ZenrivexWrongParamsException, ZenrivexServerException, JSONException {
		// rv must be the text of a JSON object. Malformed text, or a missing "ret", raises
		// JSONException; a "ret" that is not an integer fails the cast with ClassCastException. A
		// 0 with no "val" also raises JSONException.
		JSONObject json = new JSONObject(rv);
		final int error = (Integer) json.get("ret");
		// Each range is checked in order. For example, 40150 gives a credentials error, 40400 to
		// 49999 gives not-found, and only exactly 50000 gives a server error. Codes 50001 to
		// 50299, negatives and 1 to 39999 fall through to the generic ZenrivexException.
		if (error == 0)
			return json.getString("val");
		else if (error >= 40000 && error < 40100)
			throw new ZenrivexWrongParamsException(String.valueOf(error));
		else if (error >= 40100 && error < 40300)
			throw new ZenrivexCredentialsException(String.valueOf(error));
		else if (error >= 40300 && error < 40400)
			throw new ZenrivexForbiddenException(String.valueOf(error));
		else if (error >= 40400 && error < 50000)
			throw new ZenrivexNotFoundException();
		else if (error == 50000)
			throw new ZenrivexServerException();
		else if (error >= 50300)
			throw new ZenrivexThirdPartyServerException(String.valueOf(error));
		else
			throw new ZenrivexException(String.valueOf(error));
	}

}
