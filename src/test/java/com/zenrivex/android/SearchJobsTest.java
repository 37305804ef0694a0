/*
 * The tests drive HomeActivity and SearchAllJobsResultActivity under Robolectric against the
 * server that TestSupport controls, and each one resets that server and signs in as u1 first. A
 * shadow SearchManager keeps the component passed to startSearch, so the search action can be
 * checked without any system UI. Job lists are read through the EndlessAdapter's wrapped adapter.
 * A further page is requested by asking for the view at the wrapped count, which is the pending
 * row. Loader activity is read from the loader's dump text, and server-side state is read through
 * TestSupport.control.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivex.android.model.Job;
import com.zenrivex.android.provider.AllJobsRecentSearchProvider;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.SearchAllJobsFragment;
import com.zenrivex.android.ui.SearchAllJobsResultActivity;
import com.zenrivex.android.ui.widget.EndlessAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * All jobs and search: home tab 1 pages all jobs newest first and its search action starts
 * the system search; the search results screen shows the query, its matching jobs, keeps the query
 * in the recent searches and follows / unfollows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobsTest.RecordingSearchManager.class)
public class SearchJobsTest {

    /** Records the search the system would start (Robolectric's search manager has no dialog). */
    @Implements(SearchManager.class)
    public static class RecordingSearchManager extends ShadowSearchManager {
        /**
         * Static, so the value outlives the shadow instance and the test can read it after the
         * menu tap.
         */
        static ComponentName started;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery,
                ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
            // Only the launch activity is kept; the query and the other arguments are ignored.
            started = launchActivity;
        }
    }

    @Test
    public void allJobsTabPagesNewestFirstAndStartsTheSearch() throws Exception {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        // setup() runs the activity through its start-up lifecycle, so the pager and its fragments
        // exist afterwards.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
        // finds the page-1 fragment.
        SearchAllJobsFragment f = (SearchAllJobsFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        EndlessAdapter endless = (EndlessAdapter) f.getListAdapter();
        // The first page holds 10 jobs.
        TestSupport.waitFor(() -> endless.getWrappedAdapter().getCount() == 10);
        ListView list = f.getListView();
        // n takes the values 20 and 25. Each pass asks for the pending row at the current wrapped
        // count, which loads the next page: 10 becomes 20, then 20 becomes 25.
        for (int n = 20; n <= 25; n += 5) {
            final int count = n;
            endless.getView(endless.getWrappedAdapter().getCount(), null, list);
            TestSupport.waitFor(() -> endless.getWrappedAdapter().getCount() == count);
        }
        View pending = endless.getView(25, null, list);
        // The pending row at position 25 is requested again until a different view comes back.
        // That only happens once that load has ended.
        TestSupport.waitFor(() -> endless.getView(25, null, list) != pending);
        // A count of 25 means no pending row is left after the last page.
        assertEquals(25, endless.getCount());
        assertEquals("j1", ((Job) endless.getItem(0)).getId());
        View row = endless.getView(0, null, list);
        assertEquals("林晓", ((TextView) row.findViewById(R.id.tweetjob_txt_name)).getText().toString());
        for (int i = 1; i < 25; i++) {
            // Strictly decreasing times: newest first, with no two jobs sharing a time.
            assertTrue(time(endless, i) < time(endless, i - 1));
        }
        // back on the screen, the loaded result is kept: no search again (a forced error would show)
        TestSupport.waitFor(() -> !f.getLoaderManager().hasRunningLoaders());
        // From here any new request to the search path is answered with ret 50000, which would
        // show an error toast.
        TestSupport.control("fail", "path=/api/1/tweet/search&ret=50000");
        TestSupport.leaveAndReturn(controller);
        // Loader 0 must be idle before the toast and row checks mean anything.
        TestSupport.waitFor(() -> !loading(f.getLoaderManager().getLoader(0)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(25, endless.getWrappedAdapter().getCount());

        TestSupport.clickMenuItem(home, home.getString(R.string.search));
        // The search menu item starts the system search with the home screen itself as the launch
        // activity.
        assertEquals(home.getComponentName(), RecordingSearchManager.started);
        PackageManager pm = home.getPackageManager();
        // The manifest meta-data names the results activity relative to the package.
        assertEquals(".ui.SearchAllJobsResultActivity", pm.getActivityInfo(home.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
        // Restricting the search intent to the app's package makes it resolve to the results
        // activity alone.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName());
        assertEquals(SearchAllJobsResultActivity.class.getName(),
                pm.resolveActivity(search, 0).activityInfo.name);
    }

    @Test
    public void searchShowsMatchingJobsKeepsTheQueryAndFollowsIt() {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        SearchAllJobsResultActivity activity = search("Java");
        // The action bar title is the raw query.
        assertEquals("Java", activity.getSupportActionBar().getTitle());
        SearchAllJobsFragment f = (SearchAllJobsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        EndlessAdapter endless = (EndlessAdapter) f.getListAdapter();
        TestSupport.waitFor(() -> endless.getWrappedAdapter().getCount() > 0);
        // Four jobs on the server match "Java".
        assertEquals(4, endless.getWrappedAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // The match is case-insensitive on the job content.
            assertTrue(((Job) endless.getItem(i)).getContent().toLowerCase().contains("java"));
        }
        // This is the suggestions path of the recent-search provider, whose rows carry a "query"
        // column.
        Uri recent = Uri.parse("content://" + AllJobsRecentSearchProvider.AUTHORITY + "/suggestions");
        TestSupport.waitFor(() -> {
            // try-with-resources closes the cursor on every poll; a null cursor or an empty one
            // keeps the wait going.
            try (Cursor c = activity.getContentResolver().query(recent, null, null, null, null)) {
                return c != null && c.moveToFirst()
                        && "Java".equals(c.getString(c.getColumnIndex("query")));
            }
        });

        // The follow item subscribes to the query on the server, then offers to unsubscribe.
        RoboMenu menu = new RoboMenu(activity);
        // Robolectric shows no real options panel, so the menu is built by hand into a RoboMenu.
        // The same object is then read after each tap.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.findMenuItem(activity.getString(R.string.subscription_add)).click();
        TestSupport.waitFor(() -> activity.getString(R.string.subscription_followed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The server state for u1 lists the quoted query while it is followed.
        assertTrue(TestSupport.control("state", "user=u1").contains("\"Java\""));
        // After the follow, the same menu holds a delete item in place of the add item.
        menu.findMenuItem(activity.getString(R.string.subscription_delete)).click();
        TestSupport.waitFor(() -> activity.getString(R.string.subscription_unfollowed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.control("state", "user=u1").contains("\"Java\""));
        // Unfollowing brings the add item back.
        assertNotNull(menu.findMenuItem(activity.getString(R.string.subscription_add)));

        SearchAllJobsResultActivity none = search("COBOL");
        SearchAllJobsFragment nf = (SearchAllJobsFragment) none.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        // A query with no matches leaves the fragment without a list adapter.
        TestSupport.waitFor(() -> nf.getListAdapter() == null);
        TextView empty = (TextView) nf.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view becomes visible with the empty job list text.
        assertEquals(none.getString(R.string.empty_joblist), empty.getText().toString());
    }

    /** Whether the loader has a load pending or running, as its dump tells ("mTask="). */
    private static boolean loading(Loader<?> loader) {
        // The dump goes to a StringWriter with an empty prefix and null descriptor and arguments,
        // so only its text is inspected.
        StringWriter out = new StringWriter();
        loader.dump("", null, new PrintWriter(out), null);
        return out.toString().contains("mTask=");
    }

    @Test
    public void rotationBeforeTheFirstSearchOrARefreshEndsKeepsItsJobs() throws Exception {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        // The intent is built by hand so the same controller can be set up and recreated.
        Intent intent = new Intent(app, SearchAllJobsResultActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Java");
        ActivityController<SearchAllJobsResultActivity> c = Robolectric.buildActivity(SearchAllJobsResultActivity.class, intent);
        // Setup and recreate both happen inside holdingServer, so the recreate stands in for a
        // rotation before the first search is answered.
        TestSupport.holdingServer(() -> c.setup().recreate());
        // The recreated activity still ends up with all four matches.
        TestSupport.waitFor(() -> jobs(c).getCount() == 4);
        // Liking the first job directly through the HTTP API changes server data only. The list
        // can show it as favorited only after a completed refresh.
        assertTrue(app.getHttpApi().addLike(((Job) jobs(c).getItem(0)).getId()));
        TestSupport.holdingServer(() -> {
            // Refresh is tapped and the activity recreated within the same hold, so the recreate
            // comes before the refresh answer.
            TestSupport.clickMenuItem(c.get(), c.get().getString(R.string.refresh));
            c.recreate();
        });
        // The refreshed data, first job favorited, must reach the new activity.
        TestSupport.waitFor(() -> jobs(c).getCount() == 4 && ((Job) jobs(c).getItem(0)).getFavorited());
    }

    private static android.widget.ListAdapter jobs(ActivityController<SearchAllJobsResultActivity> c) {
        // Returns the wrapped adapter, so counts and items exclude the EndlessAdapter's pending
        // row.
        return ((EndlessAdapter) ((SearchAllJobsFragment) c.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.list)).getListAdapter()).getWrappedAdapter();
    }

    private static long time(EndlessAdapter adapter, int position) {
        // The job time is a decimal string; Long.parseLong throws on anything else.
        return Long.parseLong(((Job) adapter.getItem(position)).getTime());
    }

    private static SearchAllJobsResultActivity search(String query) {
        // This is the intent a system search would deliver: ACTION_SEARCH with the query in
        // SearchManager.QUERY.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAllJobsResultActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchAllJobsResultActivity.class, intent).setup().get();
    }
}
