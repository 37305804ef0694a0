/*
 * Shared constants for the app: broadcast actions, intent extra keys, message types and states,
 * preference keys, paging values and analytics event names. Most message type values reappear as
 * the last segment of an ACTION_*_RECEIVED string.
 */
package com.zenrivex.android;

/**
 * Holds only static final fields and no instance state.
 */
public class ZenrivexConstants {
    
    /**
     * URL_HOST includes its scheme, while ZenrivexHttpApi.ZENRIVEX_API_DOMAIN is a bare host name. The
     * two URL constants below are paths beginning with "/".
     */
    public static final String URL_HOST = "https://www.zenrivex.com";
    public static final String URL_ZENRIVEX_LOGIN = "/mobile_login";
    public static final String URL_CALLBACK = "/sina/mobile_callback";
    
    public static final String EXTRA_LOGIN_RES = "res";
    
    /**
     * ZenrivexApplication's receiver matches this action for logout. It is a different string from
     * ZenrivexApplication.INTENT_ACTION_LOGOUT.
     */
    public static final String ACTION_LOGOUT = "com.zenrivex.www.ACTION_LOGOUT";
    
    public static final String MESSAGE_TYPE = "msg_type";
    public static final String MESSAGE_NEWTWEETJOB = "tweet_new";
    public static final String MESSAGE_COMMENT = "comment";
    public static final String MESSAGE_SYSTEM = "system";
    /**
     * Unlike the other message types, this one has no matching ACTION_*_RECEIVED constant below.
     */
    public static final String MESSAGE_LOGINEXPIRED = "login_expired";
    public static final String MESSAGE_NEWCIRCLEJOB = "circle_tweet_new";
    public static final String MESSAGE_UPM = "upm";
    
    /**
     * Every action here shares the com.zenrivex.android.action. prefix, and the final segment
     * echoes a MESSAGE_* value. For example, tweet_new matches MESSAGE_NEWTWEETJOB and upm matches
     * MESSAGE_UPM.
     */
    public static final String ACTION_NEWTWEETJOB_RECEIVED = "com.zenrivex.android.action.tweet_new";
    public static final String ACTION_COMMENT_RECEIVED = "com.zenrivex.android.action.comment";
    public static final String ACTION_SYSTEMMESSAGE_RECEIVED = "com.zenrivex.android.action.systemmessage";
    public static final String ACTION_UMP_RECEIVED = "com.zenrivex.android.action.upm";
    public static final String ACTION_NEWCIRCLEJOB_RECEIVED = "com.zenrivex.android.action.circle_tweet_new";
    
    /**
     * Each key must be the same when an extra is put and when it is read, since a mismatched key
     * makes Intent lookups return the default value.
     */
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_EXTRA_HASFOLLOW = "hasfollow";
    public static final String INTENT_EXTRA_HASRESULT = "hasresult";
    public static final String INTENT_EXTRA_QUERY = "query";
    public static final String INTENT_EXTRA_PAGE = "currentpage";
    public static final String INTENT_EXTRA_MAXPAGE = "maxpage";
    public static final String INTENT_EXTRA_USERLIST = "users";
    public static final String INTENT_EXTRA_IS_SELF = "isself";
    public static final String INTENT_EXTRA_MARKREAD_MESSAGEID = "markread";
    public static final String INTENT_EXTRA_JOB = "job";
    public static final String INTENT_EXTRA_COMPANIES = "companies";
    public static final String INTENT_EXTRA_IS_CIRCLEJOB = "iscirclejob";
    public static final String INTENT_EXTRA_FROMSUB = "from_subscription";
    public static final String INTENT_EXTRA_FROMSTAR = "from_star";
    public static final String INTENT_EXTRA_SINA_URL = "sina_url";
    public static final String INTENT_EXTRA_USER="user";
    public static final String INTENT_EXTRA_VALUE="value";
    
    public static final String MESSAGE_STATE_READ = "read";
    public static final String MESSAGE_STATE_NEW = "new";
    public static final String MESSAGE_STATE_SENT = "sent";
    
    /**
     * COOKIE_GOTSESSION is the preference key for the saved login flag, which ZenrivexApplication
     * reads at startup.
     */
    public static final String COOKIE_STRING = "cookie_string";
    public static final String COOKIE_GOTSESSION = "got_session_cookie";

    public static final String TWEETJOB_SOURCE_SINA = "sina";
    public static final String TWEETJOB_SOURCE_TENCENT = "tencent_weibo";

    public static final String COMPANY_ID = "company_id";
    public static final String COMPANY = "company";
    
    /**
     * These preference keys are read and written by ZenrivexApplication. PUSHSERVICE_ENABLE is set to
     * true on the first launch.
     */
    public static final String PUSHSERVICE_ENABLE = "pushservice_enable";
    /**
     * ZenrivexApplication applies these defaults when reading: true for the three first-launch
     * keys, and false for NOLONGER_NOTIFY_PUSH, IS_EMAIL_VERIFIED and PUSHSERVICE_ENABLE.
     */
    public static final String FIRST_LAUNCH_APP = "first_launch_app";
    public static final String FIRST_LAUNCH_HOME = "first_launch_home";
    public static final String FIRST_LAUNCH_SUB = "first_launch_sub";
    public static final String NOLONGER_NOTIFY_PUSH = "nolonger_notify_push";
    public static final String IS_EMAIL_VERIFIED = "email_verified";
    
    public static final String ISLOADMORE = "isloadmore";
    public static final String ISLOADDONE = "isloaddone";
    public static final String ISINITDATA = "isinitdata";
    /**
     * These key strings, time and last_time, match the names of the time and last_time parameters
     * of the job search methods in ZenrivexHttpApi.
     */
    public static final String LASTITEMTIME = "time";
    public static final String LASTUPDATETIME = "last_time";
    
    public static final int MAX_PAGE = 100;
    public static final int SINA_VERIFIED_CELEBRITY = 0;
    public static final int SINA_VERIFIED_NORMAL = -1;
    public static final int SINA_VERIFIED_ENTERPRISE = 2;
    public static final int COUNT_QUERY = 10;
    
    public static final String OFFICAL_ACCOUNT_ID = "50331115cea1756b5b000072";
    
    // value of umeng event 
    public static final String UMENG_SINA_LOGINCLICK = "sinaloginclick";
    public static final String UMENG_SINA_REGCLICK = "sinaregclick";
    public static final String UMENG_APP_LAUNCH = "applaunch";
    public static final String UMENG_EMAIL_SUCCESS = "emailsuccess";
    public static final String UMENG_EMAIL_VERIFICATION = "emailverification";
    public static final String UMENG_APPHOME = "apphome";
    
}
