/*
 * Wraps a ZenrivexHttpApiV1 and exposes its calls for the current user, jobs, comments, likes,
 * endorsements, follows, messages and the user's email and push settings. A client is built by
 * passing createHttpApi's result to the constructor, and ZenrivexApplication then sets the login
 * cookie on it at startup when logged in. Each method calls the V1 method of the same name, except
 * addEndorse, which calls addEndorseToUser. None of them catches anything.
 */
package com.zenrivex.android;

import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexException;
import com.zenrivex.android.error.ZenrivexServerException;
import com.zenrivex.android.error.ZenrivexWrongParamsException;
import com.zenrivex.android.model.CommentSearchResult;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.EmailRequiredMessage;
import com.zenrivex.android.model.Endorse;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.model.User;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Facade over ZenrivexHttpApiV1. Every method passes its arguments through unchanged and returns the
 * V1 result, so callers never touch the versioned client directly.
 */
public class ZenrivexHttpApi {

    /**
     * Final and assigned only in the constructor, so each instance forwards to one V1 client for
     * its whole life.
     */
    private final ZenrivexHttpApiV1 mHttpApiV1;
    
    private static final String TAG = "com.zenrivex.android.ZenrivexHttpApi";
    /**
     * These are host names only, with no scheme or path; compare with ZenrivexConstants.URL_HOST.
     */
    public static final String ZENRIVEX_API_DOMAIN = "www.zenrivex.com";
    public static final String DEBUG_API_DOMAIN = "dev.zenrivex.com";
    
    /**
     * Only stores the reference. Any failure while building the client comes from createHttpApi,
     * which ZenrivexApplication wraps in a try block.
     */
    public ZenrivexHttpApi(ZenrivexHttpApiV1 api){
        mHttpApiV1 = api;
    }
    
    /**
     * This static factory lets the V1 client be built and handed to the constructor in a single
     * expression, as ZenrivexApplication does.
     */
    public static final ZenrivexHttpApiV1 createHttpApi(String domain, String clientVersion, Boolean isHttps) {
        // For example, ZenrivexApplication calls this with ZENRIVEX_API_DOMAIN, its static
        // mClientVersion, which starts as "0", and mIsHttps, which starts as true.
        return new ZenrivexHttpApiV1(domain, clientVersion, isHttps);
    }
    
    /**
     * The arguments are the cookie name followed by its value. ZenrivexApplication passes its
     * preference key as the name.
     */
    public void setLoginCookie(final String cookieStr, final String cookieValue) { 
        mHttpApiV1.setLoginCookie(cookieStr, cookieValue);
    }
    
    /**
     * Most calls below declare IOException and JSONException next to the app's own exception
     * types. Callers must handle or declare all of them, since this layer catches none.
     */
    public User getCurrentUser() throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getCurrentUser();
    }
    
    /**
     * The V1 method has this exact spelling, so a rename there must be matched in this call.
     */
    public ArrayList<Company> getCompaninsByFriends() throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getCompaninsByFriends();
    }
    
    /**
     * The two long parameters are forwarded in the same order. Swapping last_time and time at a
     * call site still compiles but sends the values reversed.
     */
    public JobSearchResult getCircleJobsByCompany(long last_time, String company_id, long time) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getCircleJobsByCompany(last_time, company_id, time);
    }
    
    /**
     * Same parameter order as getCircleJobsByCompany, with a search string in place of the company
     * id.
     */
    public JobSearchResult searchJobsByName(long last_time, String search, long time) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.searchJobsByName(last_time, search, time);
    }
    
    public CommentSearchResult getCommentByJobId(String tweetid) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getCommentByJobId(tweetid);
    }
    
    /**
     * The Boolean results here and below come straight from V1 as boxed values; this layer adds no
     * check on them.
     */
    public Boolean addLike(String tweetid) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.addLike(tweetid);
    }
    
    public Boolean deleteLike(String tweetid) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.deleteLike(tweetid);
    }
    /**
     * page is a long and is forwarded without any range check.
     */
    public JobSearchResult getLikes(long page) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getLikes(page);
    }
    
    public Boolean addComment(String tweetid, String text) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.addComment(tweetid, text);
    }
    
    /**
     * Calls addEndorseToUser rather than a same-named method. Like getEndorseByUserId below, it
     * declares only four exception types, where most other methods declare six.
     */
    public Boolean addEndorse(String userid, String text) throws ZenrivexCredentialsException, ZenrivexException, IOException, JSONException{
        return mHttpApiV1.addEndorseToUser(userid, text);
    }

    public ArrayList<Endorse> getEndorseByUserId(String userid) throws ZenrivexCredentialsException, ZenrivexException, IOException, JSONException{
        return mHttpApiV1.getEndorseByUserId(userid);
    }    
    
    /**
     * state is sent exactly as given. ZenrivexConstants defines MESSAGE_STATE_READ,
     * MESSAGE_STATE_NEW and MESSAGE_STATE_SENT as the state strings in this package.
     */
    public Boolean markMessageState(String messageid, String state) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.markMessageState(messageid, state);
    }
    
    public Job getJobById(String id) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getJobById(id);
    }
    
    public ArrayList<Company> getCircleCompanyInfoByJobId(String tweetid) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getCircleCompanyInfoByJobId(tweetid);
    }
    
    /**
     * No validation of email is done in this layer.
     */
    public Boolean editUserEmail(String email) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.editUserEmail(email);
    }
    
    public EmailRequiredMessage getEmailRequiredMessage() throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getEmailRequiredMessage();
    }    
    
    public String getUserSinaEmail() throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getUserSinaEmail();
    }
    
    /**
     * This call leaves the local PUSHSERVICE_ENABLE and NOLONGER_NOTIFY_PUSH preferences kept by
     * ZenrivexApplication unchanged.
     */
    public Boolean editSubscriptionPush(boolean ispush) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.editSubscriptionPush(ispush);
    }
    
    /**
     * addFollow and deleteFollow take a text argument, unlike followAccount below, which takes a
     * user id.
     */
    public Boolean addFollow(String text) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.addFollow(text);
    }
    
    public Boolean deleteFollow(String text) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.deleteFollow(text);
    }
    
    public ArrayList<String> getFollows() throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.getFollows();
    }
    
    public Boolean followAccount(String userid) throws ZenrivexCredentialsException, ZenrivexException, IOException, ZenrivexWrongParamsException, ZenrivexServerException, JSONException{
        return mHttpApiV1.followAccount(userid);
    }
    
}
