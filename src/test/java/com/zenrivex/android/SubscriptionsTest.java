/*
 * Drives SubscriptionsActivity under Robolectric against the stub server, which setUp resets and
 * signs user u1 into before each test. Each test builds the activity and waits with
 * TestSupport.waitFor until the list fragment's adapter holds the loaded keywords. It then acts
 * through the UI and checks both the screen and the server's stored follows, read back with
 * follows(). Actions that post work to the main thread are followed by an idle of the main looper,
 * as in clickYes. Toasts are awaited with waitForToast, which must be called before the awaited
 * toast appears, since it first clears old ones.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrivex.android.ui.SearchAllJobsResultActivity;
import com.zenrivex.android.ui.SubscriptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Subscriptions: the followed keywords, the walkthrough, the "add" dialog, a row's follow
 * checkbox and opening the search results of a keyword.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Before
    public void setUp() {
        TestSupport.resetServer();
        TestSupport.signIn("u1"); // follows "android" and "产品经理"
    }

    @Test
    public void followedKeywordsAddUnfollowRefollowAndSearch() {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        View walkthrough = activity.findViewById(R.id.sub_walkthrough);
        assertEquals(View.VISIBLE, walkthrough.getVisibility());
        walkthrough.performClick();
        assertEquals(View.GONE, walkthrough.getVisibility());
        // A second instance built after the click still hides the walkthrough, so the dismissal
        // outlives the activity that received it.
        SubscriptionsActivity again = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.sub_walkthrough).getVisibility());

        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.list);
        // The adapter is null until the first load comes back from a background thread; the count
        // of 2 matches the two keywords u1 is seeded with, in the order the server returns them.
        TestSupport.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);
        assertEquals("android", fragment.getListAdapter().getItem(0));
        assertEquals("产品经理", fragment.getListAdapter().getItem(1));

        // An empty keyword: the input-error toast instead of a request.
        TestSupport.clickMenuItem(activity, activity.getString(R.string.subscription_add));
        clickYes();
        assertEquals(activity.getString(R.string.error_input), ShadowToast.getTextOfLatestToast());

        TestSupport.clickMenuItem(activity, activity.getString(R.string.subscription_add));
        // Kept in a local so that its dismissal can be checked after the yes button has been
        // pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.adddialog_edit)).setText("kotlin");
        clickYes();
        // The new keyword lands last, at index 2, once the add request has returned.
        TestSupport.waitFor(() -> fragment.getListAdapter().getCount() == 3);
        assertEquals("kotlin", fragment.getListAdapter().getItem(2));
        assertFalse(dialog.isShowing());
        assertTrue(follows().contains("\"kotlin\""));

        ListView list = fragment.getListView();
        // Row 0 holds "android"; clicking its checkbox sends the unfollow request.
        View checkbox = list.getChildAt(0).findViewById(R.id.subscription_cb_followed);
        checkbox.performClick();
        waitForToast(activity, R.string.subscription_unfollowed);
        assertFalse(follows().contains("\"android\""));
        View fresh = fragment.getListAdapter().getView(0, null, list); // a row bound anew is unchecked
        assertFalse(((CheckBox) fresh.findViewById(R.id.subscription_cb_followed)).isChecked());
        // Clicking the same box again, now unchecked, follows the keyword again.
        checkbox.performClick();
        waitForToast(activity, R.string.subscription_followed);
        assertTrue(follows().contains("\"android\""));

        // Position 1 is "产品经理", which becomes the search query of the started intent.
        shadowOf(list).performItemClick(1);
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchAllJobsResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("产品经理", search.getStringExtra(SearchManager.QUERY));
        // The results screen is built from the captured intent, and Up must finish it.
        SearchAllJobsResultActivity results = Robolectric.buildActivity(SearchAllJobsResultActivity.class, search)
                .setup().get();
        TestSupport.pressUp(results);
        assertTrue(results.isFinishing());
    }

    /** A failed unfollow checks the clicked row's box again, whichever row was bound last. */
    @Test
    public void aFailedUnfollowChecksTheClickedRowAgain() {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.list);
        // Waiting for two child rows, not just for the adapter, makes sure the rows are laid out
        // so that getChildAt(0) returns a view.
        TestSupport.waitFor(() -> fragment.getListAdapter() != null && fragment.getListView().getChildCount() == 2);
        CheckBox first = (CheckBox) fragment.getListView().getChildAt(0).findViewById(R.id.subscription_cb_followed);
        // The stub server answers the next request on the unfollow path with ret code 50000.
        TestSupport.control("fail", "path=/api/1/follow/delete&ret=50000");
        first.performClick();
        // The box turns unchecked at once, before the reply. After the error toast it is checked
        // again, and the server still lists "android".
        assertFalse(first.isChecked());
        waitForToast(activity, R.string.error_server);
        assertTrue(first.isChecked());
        assertTrue(follows().contains("\"android\""));
    }

    @Test
    public void theAddDialogOutlivesARotation() {
        // recreate() destroys and rebuilds the activity, as a rotation does. The dialog found
        // afterwards is the latest one shown, and its yes button must still send the keyword.
        ActivityController<SubscriptionsActivity> c = Robolectric.buildActivity(SubscriptionsActivity.class).setup();
        TestSupport.clickMenuItem(c.get(), c.get().getString(R.string.subscription_add));
        c.recreate();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.adddialog_edit)).setText("kotlin");
        clickYes();
        TestSupport.waitFor(() -> follows().contains("\"kotlin\""));
    }

    /**
     * Presses the latest dialog's positive button and runs whatever that posted to the main
     * looper.
     */
    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the follows array of u1's server state without its closing bracket, e.g.
     * "follows":["android","kotlin" for a state holding those two. Callers test for a quoted
     * keyword so that it cannot match inside another keyword or the key itself. It throws if the
     * reply has no "follows" key.
     */
    private static String follows() {
        String state = TestSupport.control("state", "user=u1");
        return state.substring(state.indexOf("\"follows\""), state.indexOf(']', state.indexOf("\"follows\"")));
    }

    /**
     * Clears recorded toasts first, so that a toast shown earlier with the same text cannot
     * satisfy the wait; the awaited toast must come from work still pending, such as a request in
     * flight.
     */
    private static void waitForToast(SubscriptionsActivity activity, int resId) {
        ShadowToast.reset();
        String text = activity.getString(resId);
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
