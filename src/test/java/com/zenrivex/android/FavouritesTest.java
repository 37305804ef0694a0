/*
 * Drives FavouriteJobsActivity against a test server that is reset before each test. Each test
 * stars jobs through the app's HTTP API, opens the screen, then checks paging, the row star,
 * refresh, item clicks, the slide menu, failed loads, the empty state or recreation. mActivity and
 * mFragment must be set, by open or by the test itself, before jobs() unwraps the list adapter.
 * likes() reads a user's likes from the server's state, so star changes are checked at the source
 * rather than only in the UI.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivex.android.model.Job;
import com.zenrivex.android.ui.FavouriteJobsActivity;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.widget.AdapterWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourites: the starred jobs page by page, a row's star checkbox, refresh, opening a
 * job, the slide menu; and the page count (ceiling of total / page size) the paging rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Set by open or directly by a test; jobs() and waitForToast read them, so each test sets them
     * first.
     */
    private FavouriteJobsActivity mActivity;
    private ListFragment mFragment;

    @Before
    public void setUp() {
        // Each test starts from the seed data the counts rely on: u1 has three starred jobs and u3
        // none.
        TestSupport.resetServer();
    }

    @Test
    public void starredJobsPageUnstarRestarRefreshAndOpen() throws Exception {
        // u1 stars 3 jobs in the seed; 9 more make 12: two pages, the newest starred first.
        star("u1", "j1", "j2", "j4", "j5", "j6", "j7", "j8", "j9", "j11");
        ListView list = mFragment.getListView();
        // The first row is the job starred last, j11.
        assertEquals("j11", jobs().getItem(0).getId());

        list.setSelection(10); // the pending row asks page 2
        // Page 2 holds the remaining two jobs, so the wrapped count reaches 12; the last row is
        // j10, which is one of the seed's stars since it was not starred here.
        TestSupport.waitFor(() -> jobs().getCount() == 12);
        assertEquals("j10", jobs().getItem(11).getId());

        list.setSelection(0);
        // Idling the main looper lets the list lay out after the selection, so getChildAt(0) is
        // the first row again.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox star = (CheckBox) list.getChildAt(0).findViewById(R.id.tweetjob_cb_fav);
        assertTrue(star.isChecked());
        // Unchecking sends an unstar request, and its toast marks the end, after which u1's likes
        // no longer hold j11. Checking again puts it back.
        star.performClick();
        waitForToast(R.string.unstar_success);
        assertFalse(likes("u1").contains("\"j11\""));
        star.performClick();
        waitForToast(R.string.star_success);
        assertTrue(likes("u1").contains("\"j11\""));

        TestSupport.clickMenuItem(mActivity, mActivity.getString(R.string.refresh));
        // Refresh reloads from page 1, dropping the appended page 2, so the count falls back to
        // 10.
        TestSupport.waitFor(() -> jobs().getCount() == 10); // page 1 again

        // A click on row 0 starts JobDetailActivity with a value bundle that carries the job id
        // and from_star set to true.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle value = detail.getBundleExtra("value");
        assertEquals("j11", value.getString("id"));
        assertTrue(value.getBoolean("from_star"));

        // The menu frame starts hidden, and each press of up toggles it.
        assertFalse(mActivity.findViewById(R.id.menu_frame).isShown());
        TestSupport.pressUp(mActivity);
        assertTrue(mActivity.findViewById(R.id.menu_frame).isShown());
        TestSupport.pressUp(mActivity);
        assertFalse(mActivity.findViewById(R.id.menu_frame).isShown());

        // The second row's star tapped before the first row's request ends: each unstars its own job.
        CheckBox second = (CheckBox) list.getChildAt(1).findViewById(R.id.tweetjob_cb_fav);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.tweetjob_cb_fav)).performClick();
        // Idling between the taps runs what the first tap posted on the main thread. The wait then
        // requires both rows to be unfavourited, and the server check requires neither job id
        // among u1's likes.
        shadowOf(Looper.getMainLooper()).idle();
        second.performClick();
        TestSupport.waitFor(() -> !jobs().getItem(0).getFavorited() && !jobs().getItem(1).getFavorited());
        assertFalse(likes("u1").contains("\"j11\"") || likes("u1").contains("\"" + jobs().getItem(1).getId() + "\""));
    }

    @Test
    public void aFailedLoadIsToastedOnceAndTheScreenLoadsAgainOnReturn() {
        TestSupport.signIn("u1");
        // Forces requests on the like path to fail with that ret value, so the first page load
        // ends in the server error toast.
        TestSupport.control("fail", "path=/api/1/like/&ret=50000");
        ActivityController<FavouriteJobsActivity> controller =
                Robolectric.buildActivity(FavouriteJobsActivity.class).setup();
        mActivity = controller.get();
        mFragment = (ListFragment) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.list);
        waitForToast(R.string.error_server);
        // Clearing the toast lets the null check below show that the reload on return raised no
        // second toast.
        ShadowToast.reset();
        TestSupport.leaveAndReturn(controller);
        // After leaving and coming back, the screen loads again and the three seed jobs appear.
        TestSupport.waitFor(() -> mFragment.getListAdapter() != null && jobs().getCount() == 3);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingStarredShowsTheEmptyText() {
        TestSupport.signIn("u3");
        open();
        // With nothing starred the fragment sets no adapter, and the list's empty view shows the
        // empty-favourites text.
        TestSupport.waitFor(() -> mFragment.getListAdapter() == null);
        assertTrue(mFragment.getListView().getEmptyView().isShown());
        assertEquals(mActivity.getString(R.string.empty_favlist),
                ((TextView) mFragment.getListView().getEmptyView()).getText().toString());
    }

    @Test
    public void rotationBeforeTheFirstPageOrARefreshEndsKeepsItsResult() throws Exception {
        ZenrivexApplication app = TestSupport.signIn("u1");
        ActivityController<FavouriteJobsActivity> c = Robolectric.buildActivity(FavouriteJobsActivity.class);
        // The first page request and the recreate both run inside holdingServer. The fragment
        // looked up afterwards must still end with the three seed jobs.
        TestSupport.holdingServer(() -> c.setup().recreate());
        mFragment = (ListFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.list);
        TestSupport.waitFor(() -> mFragment.getListAdapter() != null && jobs().getCount() == 3);
        // One more like makes four. So the refresh, again followed by a recreate inside
        // holdingServer, must deliver 4 rows to the new fragment.
        assertTrue(app.getHttpApi().addLike("j1"));
        TestSupport.holdingServer(() -> {
            TestSupport.clickMenuItem(c.get(), c.get().getString(R.string.refresh));
            c.recreate();
        });
        mFragment = (ListFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.list);
        TestSupport.waitFor(() -> mFragment.getListAdapter() != null && jobs().getCount() == 4);
    }

    /**
     * The page count is the ceiling of total / page size: 12 starred give 2 pages, 10 give 1, and
     * the end of the list asks no page past it (a one-off forced server error would show).
     */
    @Test
    public void pageCountIsTheCeilingOfTotalOverPageSize() throws Exception {
        // Seven more plus the three seed stars make 10, exactly one page, since the ceiling of 10
        // / 10 is 1.
        star("u1", "j1", "j2", "j4", "j5", "j6", "j7", "j8");
        ListView list = mFragment.getListView();
        assertEquals(11, mFragment.getListAdapter().getCount()); // 10 jobs and the pending row
        // Forces a failure on the like path, so if the end of the list asked for page 2, the
        // server error toast would show.
        TestSupport.control("fail", "path=/api/1/like/&ret=50000");
        list.setSelection(10);
        // No running loader and a count back to 10 show the pending row was dropped without a
        // request; the null toast confirms nothing failed.
        TestSupport.waitFor(() -> !mFragment.getLoaderManager().hasRunningLoaders()
                && mFragment.getListAdapter().getCount() == 10);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Signs in, stars these jobs through the app's API and opens the favourites on page 1. */
    private void star(String user, String... ids) throws Exception {
        ZenrivexApplication app = TestSupport.signIn(user);
        for (String id : ids) {
            assertTrue(app.getHttpApi().addLike(id));
        }
        open();
        // Every caller stars enough jobs to fill page 1 (12 or 10 in all), so the wait is for 10
        // wrapped rows.
        TestSupport.waitFor(() -> mFragment.getListAdapter() != null && jobs().getCount() == 10);
    }

    private void open() {
        mActivity = Robolectric.buildActivity(FavouriteJobsActivity.class).setup().get();
        mFragment = (ListFragment) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.list);
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<Job> jobs() {
        // The list adapter is an AdapterWrapper around the job ArrayAdapter, so unwrapping gives
        // counts and items without the pending row.
        return (ArrayAdapter<Job>) ((AdapterWrapper) mFragment.getListAdapter()).getWrappedAdapter();
    }

    private String likes(String user) {
        String state = TestSupport.control("state", "user=" + user);
        // Returns the server state's text from the "likes" key up to the next ']', so callers look
        // for a quoted job id as a substring. If the key is absent, indexOf gives -1 and substring
        // throws.
        return state.substring(state.indexOf("\"likes\""), state.indexOf(']', state.indexOf("\"likes\"")));
    }

    private void waitForToast(int resId) {
        // The text is resolved once, and the wait ends when the latest toast shows exactly it.
        String text = mActivity.getString(resId);
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
