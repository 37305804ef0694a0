/*
 * Opens JobDetailActivity with different value bundles and checks its rows, menu star, comment box
 * and the activities its taps start. The bundles are a job passed as JSON, an id from favourites,
 * and a pushed message. ZenrivexWebViewActivity and ImageViewerActivity are also covered. Each
 * test resets the server and signs in u1. Tests that need a fixed order route AsyncTasks through
 * mTasks and drain it with runTasks, and the After method restores the default executor. Helpers
 * open screens, find the list fragment, read row text and pop the next started activity.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.model.User;
import com.zenrivex.android.ui.FriendsListActivity;
import com.zenrivex.android.ui.ImageViewerActivity;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.ProfileActivity;
import com.zenrivex.android.ui.ZenrivexWebViewActivity;
import com.zenrivex.android.ui.widget.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job detail: the job, its circle companies and comments, opened from a list, from
 * favourites or from a pushed message; star, comment and the screens its taps open, among them
 * the web view and the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class JobDetailTest {

    /**
     * Serializes jobs, companies and users in the JSON form the bundles carry.
     */
    private final Gson mGson = new Gson();
    /**
     * Holds the AsyncTasks queued once a test calls overrideExecutor, until runTasks runs them.
     */
    private final PausedExecutorService mTasks = new PausedExecutorService();
    private ZenrivexApplication mApp;

    @Before
    public void signIn() {
        TestSupport.resetServer();
        mApp = TestSupport.signIn("u1");
    }

    @After
    public void useRealTaskThreads() {
        // Undoes overrideExecutor so later tests run tasks on their own threads again.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void circleJobFromAListShowsItselfAndItsTapsStarAndCommentWork() throws Exception {
        Bundle value = new Bundle();
        value.putBoolean("iscirclejob", true);
        value.putString("id", "j16");
        // The bundle marks a circle job and carries it as JSON. Alongside it goes a one-element
        // company array holding the second of the companies returned by getCompaninsByFriends.
        value.putString("job", mGson.toJson(mApp.getHttpApi().getJobById("j16")));
        Company beihai = mApp.getHttpApi().getCompaninsByFriends().get(1);
        value.putString("companies", mGson.toJson(new Company[] { beihai }));
        JobDetailActivity a = open(value);
        ListFragment f = list(a);

        // Row 0 is the job itself. For this circle job the sinav view is gone, and the time reads
        // 2 followed by the app's hours-before string.
        View job = f.getListAdapter().getView(0, null, null);
        assertEquals("郑浩", text(job, R.id.jobdetail_txt_name));
        assertEquals("北海游戏 运营部", text(job, R.id.jobdetail_company));
        assertEquals(View.GONE, job.findViewById(R.id.jobdetail_sinav).getVisibility());
        assertEquals("北海游戏招聘策划，详情 http://www.jobsite.example/t/j16", text(job, R.id.jobdetail_content));
        assertEquals(a.getString(R.string.job_source_tencent), text(job, R.id.jobdetail_source));
        assertEquals("2" + a.getString(R.string.hour_before), text(job, R.id.jobdetail_time));
        // Both the avatar and the source open the job's original page in ZenrivexWebViewActivity.
        // opened() pops one start per call, so the loop checks each tap in turn.
        for (int tapped : new int[] { R.id.jobdetail_avatar, R.id.jobdetail_source }) {
            job.findViewById(tapped).performClick();
            assertEquals("http://www.jobsite.example/job/j16/orig", opened(ZenrivexWebViewActivity.class).getDataString());
        }
        // Row 1 is the company: its name, its insider count of 2, and a tap that starts
        // FriendsListActivity with the insiders as JSON under users.
        View company = f.getListAdapter().getView(1, null, null);
        assertEquals("北海游戏", text(company, R.id.jobdetail_insider_companyname));
        assertEquals("2", text(company, R.id.jobdetail_insider_number));
        company.findViewById(R.id.jobdetail_insider).performClick();
        assertEquals(mGson.toJson(beihai.getInsiders()),
                opened(FriendsListActivity.class).getBundleExtra("value").getString("users"));

        // The options menu is built into a RoboMenu so its star item can be clicked directly. Each
        // click flips the server's favourite flag, the toast and the icon resource.
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        RoboMenuItem star = menu.findMenuItem(a.getString(R.string.star));
        star.click();
        waitForToast(a.getString(R.string.star_success));
        assertEquals(R.drawable.ic_star_s, shadowOf(star.getIcon()).getCreatedFromResId());
        assertTrue(mApp.getHttpApi().getJobById("j16").getFavorited());
        star.click();
        waitForToast(a.getString(R.string.unstar_success));
        assertEquals(R.drawable.ic_star_n, shadowOf(star.getIcon()).getCreatedFromResId());
        assertFalse(mApp.getHttpApi().getJobById("j16").getFavorited());

        EditText edit = (EditText) a.findViewById(R.id.comment_edit);
        // Whitespace-only input is refused with the empty-input toast. Text with spaces around it
        // is sent trimmed, the box clears, and a comment row arrives as row 2.
        edit.setText("  ");
        a.findViewById(R.id.comment_send).performClick();
        waitForToast(a.getString(R.string.error_input_empty));
        edit.setText(" 作品集已发 ");
        a.findViewById(R.id.comment_send).performClick();
        waitForToast(a.getString(R.string.comment_job_success));
        assertEquals("", edit.getText().toString());
        TestSupport.waitFor(() -> f.getListAdapter().getCount() == 3);
        View comment = f.getListAdapter().getView(2, null, null);
        assertEquals("作品集已发", text(comment, R.id.listitem_comments_content));
        // Clicking the comment row starts ProfileActivity with the commenter, u1, as JSON.
        f.getListView().performItemClick(comment, 2, 2);
        assertEquals("u1", mGson.fromJson(opened(ProfileActivity.class)
                .getBundleExtra("value").getString("user"), User.class).getId());
    }

    /** The companies of these jobs may come after the comments: the comments must stay. */
    @Test
    public void jobsWhoseCompaniesAreFetchedKeepTheirComments() throws Exception {
        // Tasks now wait on mTasks, so the loads finish only when runTasks drains them, in the
        // order they started.
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        Bundle fromStar = new Bundle();
        fromStar.putString("id", "j2");
        fromStar.putBoolean("from_star", true);
        // From favourites only the id is given, so the job's data arrives through the queued
        // tasks. Afterwards the rows are three: job, company, comment.
        JobDetailActivity a = open(fromStar);
        runTasks();
        ListAdapter rows = list(a).getListAdapter();
        assertEquals(3, rows.getCount());
        View job = rows.getView(0, null, null);
        assertEquals("蓝汀科技 HR 经理", text(job, R.id.jobdetail_company));
        // For this job the sinav view is visible, unlike for the circle job above.
        assertEquals(View.VISIBLE, job.findViewById(R.id.jobdetail_sinav).getVisibility());
        assertEquals("感兴趣，已投简历", text(rows.getView(2, null, null), R.id.listitem_comments_content));
        // Tapping the picture starts ImageViewerActivity with the large image's URL as its data.
        job.findViewById(R.id.jobdetail_image).performClick();
        assertEquals("http://www.zenrivex.com/img/j2-large.png", opened(ImageViewerActivity.class).getDataString());

        // From a search the job comes as JSON. Its company still loads and the comment row is
        // kept, giving three rows again.
        Bundle fromSearch = new Bundle();
        fromSearch.putString("id", "j2");
        fromSearch.putString("job", mGson.toJson(mApp.getHttpApi().getJobById("j2")));
        a = open(fromSearch);
        runTasks();
        assertEquals(3, list(a).getListAdapter().getCount());
        assertEquals("蓝汀科技", text(list(a).getListAdapter().getView(1, null, null), R.id.jobdetail_insider_companyname));
    }

    /** Leaving the screen while its companies and comments load, then coming back: both arrive. */
    @Test
    public void loadsRunOnWhenTheScreenIsLeftAndComesBack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        Bundle value = new Bundle();
        value.putString("id", "j2");
        value.putString("job", mGson.toJson(mApp.getHttpApi().getJobById("j2")));
        ActivityController<JobDetailActivity> c = Robolectric.buildActivity(JobDetailActivity.class,
                new Intent(mApp, JobDetailActivity.class).putExtra("value", value)).setup();
        // The activity is paused, stopped and restarted while its tasks wait in the queue. Once
        // those tasks run, the rows still come to three.
        c.pause().stop().restart().start().resume();
        runTasks();
        assertEquals(3, list(c.get()).getListAdapter().getCount());
    }

    @Test
    public void pushedMessageOpensItsJobAndIsMarkedRead() throws Exception {
        // The control call posts a new circle tweet by u4 for a URL-encoded company name. Its
        // response carries the new job id under val.
        String job = TestSupport.control("tweet", "user=u4&content=QA&company=" + URLEncoder.encode("蓝汀科技", "UTF-8"));
        // Finds, in u1's server state, the message id quoted just before the circle_tweet_new
        // type.
        Matcher m = Pattern.compile("\"(m\\d+)\",\"type\":\"circle_tweet_new\"")
                .matcher(TestSupport.control("state", "user=u1"));
        assertTrue(m.find());
        // The message is stored through PushMessage.create with state new, so the wait below can
        // see it turn read.
        PushMessage.create(new PushMessage(m.group(1), "new", "{}", 0, "circle_tweet_new"), mApp);
        Bundle value = new Bundle();
        value.putString("msgtype", "circle_tweet_new");
        value.putString("msgid", m.group(1));
        // Keeps only the val value of the control response, which is the tweeted job's id.
        value.putString("jobid", job.replaceAll(".*\"val\":\"(\\w+)\".*", "$1"));
        ListFragment f = list(open(value));

        // Waits for two rows and for exactly one read message of this type. The server's state
        // must then show the message read as well.
        TestSupport.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 2
                && PushMessage.getMessageByType("circle_tweet_new", "read", mApp).size() == 1);
        assertEquals("QA", text(f.getListAdapter().getView(0, null, null), R.id.jobdetail_content));
        assertTrue(TestSupport.control("state", "user=u1").contains(m.group(1) + "\",\"type\":\"circle_tweet_new\",\"state\":\"read\""));
    }

    @Test
    public void webViewLoadsTheUriOpensItInTheBrowserAndUpCloses() {
        Uri post = Uri.parse("http://www.jobsite.example/job/j7/orig");
        ZenrivexWebViewActivity a = Robolectric.buildActivity(ZenrivexWebViewActivity.class,
                new Intent(mApp, ZenrivexWebViewActivity.class).setData(post)).setup().get();
        // The first child of the content view is the WebView, which has loaded the data URI.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(post.toString(), shadowOf(web).getLastLoadedUrl());

        TestSupport.clickMenuItem(a, a.getString(R.string.open_in_brower));
        // The open-in-browser item starts an ACTION_VIEW intent for the same URI. Pressing up then
        // finishes the activity.
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(post, browser.getData());
        TestSupport.pressUp(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void imageViewerShowsThePlaceholderThenThePictureAndZoomsAtMostFourTimes() throws Exception {
        // The image load waits in the queue, so the placeholder can be checked before the picture
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class, new Intent(mApp,
                ImageViewerActivity.class).setData(Uri.parse("/http://www.zenrivex.com/img/j2-large.png"))).setup().get();
        // the fetcher tags the view with the URL it loads
        TouchImageView image = (TouchImageView) a.getWindow().getDecorView()
                .findViewWithTag("http://www.zenrivex.com/img/j2-large.png");
        assertEquals(R.drawable.loading_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
        runTasks();
        // the stub's 16 px picture
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The view has been laid out, so the scale read from its matrix is the fitted one.
        assertTrue(image.getWidth() > 0);
        float fitted = scale(image);
        // mScaleDetector is private, so reflection fetches it. Its shadow then feeds a factor of
        // 10 into the view's own listener.
        Field field = TouchImageView.class.getDeclaredField("mScaleDetector");
        field.setAccessible(true);
        ScaleGestureDetector detector = (ScaleGestureDetector) field.get(image);
        ShadowScaleGestureDetector pinch = Shadow.extract(detector);
        pinch.setScaleFactor(10f);
        pinch.getListener().onScale(detector);
        // The tenfold pinch is capped: the scale ends at four times the fitted scale.
        assertEquals(4 * fitted, scale(image), 0.001f);
    }

    private JobDetailActivity open(Bundle value) {
        Intent intent = new Intent(mApp, JobDetailActivity.class).putExtra("value", value);
        // setup runs the activity through create, start and resume, so the returned activity is
        // already shown.
        return Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
    }

    /** Runs the queued tasks in the order they were started, and what they post, until none is left. */
    private void runTasks() {
        // A finished task may post main-thread work that starts more tasks, so both are drained
        // until nothing stays queued.
        do {
            mTasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (mTasks.hasQueuedTasks());
    }

    static ListFragment list(FragmentActivity a) {
        return (ListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.list);
    }

    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale entry of the 3×3 matrix.
        return values[Matrix.MSCALE_X];
    }

    private Intent opened(Class<?> screen) {
        // Each call consumes one started activity, so callers check the starts in the order they
        // happened.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
