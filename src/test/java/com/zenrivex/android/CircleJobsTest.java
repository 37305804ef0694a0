/*
 * Opens CircleJobsActivity for companies fetched from the stub server as u1. It checks the header,
 * the EndlessAdapter paging, the intents that taps start, the empty state, row reuse, and a failed
 * load that is toasted once. Jobs are checked through the adapter: the wrapped adapter holds the
 * loaded jobs, while the EndlessAdapter adds one pending row for as long as more pages may come.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.ui.CircleJobsActivity;
import com.zenrivex.android.ui.CircleJobsFragment;
import com.zenrivex.android.ui.FriendsListActivity;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.widget.EndlessAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Circle jobs: a company's name, job count and insiders, and its jobs newest first, a page
 * at a time by the last job's time until a page comes back empty; a tap opens the job, the
 * insiders open the friends list.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {

    private final Gson mGson = new Gson();

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheCompanyAndPagesItsJobsNewestFirst() throws Exception {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        // The company objects come from the API itself, so the intent carries what the app's own
        // calls return.
        List<Company> companies = app.getHttpApi().getCompaninsByFriends();

        CircleJobsActivity activity = open(companies.get(0));
        assertEquals("蓝汀科技", activity.getSupportActionBar().getTitle());
        View jobnum = activity.getSupportActionBar().getCustomView();
        assertEquals("14", text(jobnum, R.id.actionbar_jobnumber));
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.circlejob_activity_friendnum));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circlejob_activity_insider_avatar3).getVisibility());

        CircleJobsFragment f = (CircleJobsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        EndlessAdapter endless = (EndlessAdapter) f.getListAdapter();
        TestSupport.waitFor(() -> endless.getWrappedAdapter().getCount() == 10);
        // Ten jobs plus the pending row at the end.
        assertEquals(11, endless.getCount());
        View row = endless.getView(0, null, f.getListView());
        assertEquals("陈静", text(row, R.id.circlejob_txt_name));
        assertEquals("3", text(row, R.id.circlejob_insider_number));
        // The end of the list asks for the page after the last job's time, then for one more,
        // which comes back empty and ends the paging.
        ListView list = f.getListView();
        // Binding the pending row at position 10 starts the load of the next page.
        endless.getView(10, null, list);
        TestSupport.waitFor(() -> endless.getWrappedAdapter().getCount() == 14);
        // The pending row at 14 is kept so the wait can see it replaced once the empty page ends
        // the paging.
        View pending = endless.getView(14, null, list);
        TestSupport.waitFor(() -> endless.getView(14, null, list) != pending);
        // No pending row remains, so 14 jobs give 14 rows.
        assertEquals(14, endless.getCount());
        // Each job's time must be strictly below the one before, starting from Long.MAX_VALUE.
        // This proves newest-first order with no repeats across the page boundary.
        long time = Long.MAX_VALUE;
        for (int i = 0; i < 14; i++) {
            assertTrue(Long.parseLong(((Job) endless.getItem(i)).getTime()) < time);
            time = Long.parseLong(((Job) endless.getItem(i)).getTime());
        }
        assertEquals("j14", ((Job) endless.getItem(13)).getId());

        // Position 1 is the second newest job, j25, opened as a circle job with the company list
        // in the extra.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle value = detail.getBundleExtra("value");
        assertTrue(value.getBoolean("iscirclejob"));
        assertEquals("j25", value.getString("id"));
        // companies is JSON text, so a substring check finds company c1's id.
        assertTrue(value.getString("companies").contains("\"id\":\"c1\""));

        activity.findViewById(R.id.circlejob_activity_insiders).performClick();
        Intent friends = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FriendsListActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(mGson.toJson(companies.get(0).getInsiders()),
                friends.getBundleExtra("value").getString("users"));

        // A company without jobs shows the empty text.
        CircleJobsActivity empty = open(companies.get(2));
        CircleJobsFragment ef = (CircleJobsFragment) empty.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        // For this company the fragment ends with no adapter and shows the list's empty view.
        TestSupport.waitFor(() -> ef.getListAdapter() == null);
        TextView emptyView = (TextView) ef.getListView().getEmptyView();
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(empty.getString(R.string.empty_joblist), emptyView.getText().toString());

        // A verified user's recycled row, bound to an unverified user without a face, loses the badge.
        assertEquals(View.VISIBLE, row.findViewById(R.id.circlejob_ic_verified).getVisibility());
        ((ArrayAdapter<Job>) endless.getWrappedAdapter()).add(mGson.fromJson(
                "{\"id\":\"x\",\"content\":\"x\",\"time\":\"1\",\"source\":\"sina\",\"user\":{\"nickname\":\"x\"}}", Job.class));
        // row is passed as convertView, so the adapter rebinds that same view.
        endless.getView(14, row, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.circlejob_ic_verified).getVisibility());

        // a failed load is toasted; back on the screen the jobs load again, with no second toast
        TestSupport.control("fail", "path=/api/1/tweet/search&ret=50000");
        ActivityController<CircleJobsActivity> again = Robolectric.buildActivity(CircleJobsActivity.class,
                activity.getIntent()).setup();
        TestSupport.waitFor(() -> activity.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        TestSupport.leaveAndReturn(again);
        ListFragment af = (ListFragment) again.get().getSupportFragmentManager().findFragmentById(android.R.id.list);
        // Eleven rows again: the first page of ten plus the pending row.
        TestSupport.waitFor(() -> af.getListAdapter() != null && af.getListAdapter().getCount() == 11);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private CircleJobsActivity open(Company company) {
        Bundle bundle = new Bundle();
        // Gson JSON of the company under "company" in the "value" bundle, the same shape
        // CircleCompaniesTest finds in the intent the companies list starts.
        bundle.putString("company", mGson.toJson(company));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleJobsActivity.class)
                .putExtra("value", bundle);
        return Robolectric.buildActivity(CircleJobsActivity.class, intent).setup().get();
    }
}
