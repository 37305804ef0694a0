/*
 * Drives the home screen's first tab, CircleCompaniesFragment, against the stub server, signed in
 * as u1. The first test forces one failed load and checks its toast, then returns to the screen
 * and checks the three rows. It then adds jobs, refreshes, and taps a row to check the started
 * CircleJobsActivity and its company extra. The second test recreates the activity while a first
 * load, and later a refresh, run inside holdingServer, and expects the recreated fragment to show
 * their results.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivex.android.model.Company;
import com.zenrivex.android.ui.CircleCompaniesFragment;
import com.zenrivex.android.ui.CircleJobsActivity;
import com.zenrivex.android.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Circle companies (home tab 0): the companies where the user's friends work, with their
 * job count and insiders; refresh reloads; a tap opens that company's circle jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleCompaniesTest {

    @Test
    public void listsFriendsCompaniesRefreshesAndOpensCircleJobs() {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        TestSupport.control("fail", "path=/api/1/user/friends/companies&ret=50000");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        CircleCompaniesFragment f = (CircleCompaniesFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // a failed load is toasted; back on the screen the list loads again, with no second toast
        TestSupport.waitFor(() -> home.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts here lets the assertNull below prove that the reload after returning
        // shows no second toast.
        ShadowToast.reset();
        TestSupport.leaveAndReturn(controller);
        TestSupport.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 3);
        assertNull(ShadowToast.getTextOfLatestToast());

        ListView list = f.getListView();
        // Each row is checked for its name, job count, jobs text, insider count, and how many of
        // the three avatar slots are visible.
        assertRow(list, 0, "蓝汀科技", "14", home.getString(R.string.job_end2), "3", 3);
        assertRow(list, 1, "北海游戏", "5", home.getString(R.string.job_end2), "2", 2);
        // jobs is null, so assertRow skips the number, which is hidden for this company; the row
        // shows the empty-list text instead.
        View none = assertRow(list, 2, "启明银行", null, home.getString(R.string.empty_listitem_joblist), "1", 1);
        assertEquals(View.GONE, none.findViewById(R.id.circlecompany_txt_jobs_num).getVisibility());

        // 95 new jobs take 北海游戏 to 100: refresh shows the new count, capped at 99.
        for (int i = 0; i < 95; i++) {
            TestSupport.control("tweet", "user=u7&company=%E5%8C%97%E6%B5%B7%E6%B8%B8%E6%88%8F&content=job" + i);
        }
        TestSupport.clickMenuItem(home, home.getString(R.string.refresh));
        // Waits on the raw count, 5 plus 95 = 100, before checking that the row text caps it at
        // 99.
        TestSupport.waitFor(() -> ((Company) f.getListAdapter().getItem(1)).getCount() == 100);
        assertRow(list, 1, "北海游戏", "99", home.getString(R.string.job_end2), "2", 2);

        // Position 0 is the first company, whose id and three insiders are then checked from the
        // extra.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CircleJobsActivity.class.getName(), next.getComponent().getClassName());
        // The company travels as Gson JSON under "company" inside the "value" bundle.
        Company opened = new com.google.gson.Gson().fromJson(
                next.getBundleExtra("value").getString("company"), Company.class);
        assertEquals("c1", opened.getId());
        assertEquals(3, opened.getInsiders().size());
    }

    @Test
    public void rotationBeforeTheFirstLoadOrARefreshEndsKeepsTheirResult() {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class);
        TestSupport.holdingServer(() -> c.setup().recreate());
        TestSupport.waitFor(() -> tab0(c).getListAdapter() != null && tab0(c).getListAdapter().getCount() == 3);
        // One more job moves the second company from 5 to 6, the count the final wait checks after
        // the refresh.
        TestSupport.control("tweet", "user=u7&company=%E5%8C%97%E6%B5%B7%E6%B8%B8%E6%88%8F&content=job");
        TestSupport.holdingServer(() -> {
            TestSupport.clickMenuItem(c.get(), c.get().getString(R.string.refresh));
            c.recreate();
        });
        TestSupport.waitFor(() -> tab0(c).getListAdapter() != null && tab0(c).getListAdapter().getCount() == 3
                && ((Company) tab0(c).getListAdapter().getItem(1)).getCount() == 6);
    }

    private static CircleCompaniesFragment tab0(ActivityController<HomeActivity> c) {
        // FragmentPagerAdapter tags each page's fragment android:switcher:<pager id>:<position>,
        // so this finds tab 0 in whichever activity instance the controller holds now.
        return (CircleCompaniesFragment) c.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private static View assertRow(ListView list, int position, String name, String jobs, String jobsText,
            String insiders, int avatars) {
        // A null convertView makes the adapter build a fresh row for each check.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, text(row, R.id.circlecompany_txt_title));
        if (jobs != null) {
            assertEquals(jobs, text(row, R.id.circlecompany_txt_jobs_num));
        }
        assertEquals(jobsText, text(row, R.id.circlecompany_txt_jobs));
        assertEquals(insiders, text(row, R.id.circlecompany_insider_number));
        int[] ids = {R.id.circlecompany_insider_avatar1, R.id.circlecompany_insider_avatar2,
                R.id.circlecompany_insider_avatar3};
        // The first avatars slots must be VISIBLE and the rest GONE. For avatars 2, slots 0 and 1
        // show and slot 2 is gone.
        for (int i = 0; i < 3; i++) {
            assertEquals(i < avatars ? View.VISIBLE : View.GONE, row.findViewById(ids[i]).getVisibility());
        }
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
