/*
 * Every slide screen has a SlideMenuListFragment in R.id.menu_frame. The tests tap its list by
 * position, idle the main looper, and read the next started activity from the shadow application.
 * ITEMS maps list positions to the screens they should open. The menu counts as open when the menu
 * frame is shown. Each test resets the server and signs in as u1 first.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivex.android.ui.AboutActivity;
import com.zenrivex.android.ui.BaseSlideFragmentActivity;
import com.zenrivex.android.ui.FavouriteJobsActivity;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.MessageActivity;
import com.zenrivex.android.ui.PreferenceActivity;
import com.zenrivex.android.ui.ProfileActivity;
import com.zenrivex.android.ui.SlideMenuListFragment;
import com.zenrivex.android.ui.SubscriptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Slide menu: on each slide screen it shows the signed-in user (tap: own profile) and the
 * seven items; an item opens its screen, or only toggles the menu on the screen it names; Up
 * toggles it where the screen calls toggle().
 */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

    /** The screen each item opens, by list position (0 is the user's row); null: none. */
    private static final Class<?>[] ITEMS = { ProfileActivity.class, HomeActivity.class,
            FavouriteJobsActivity.class, SubscriptionsActivity.class, MessageActivity.class,
            PreferenceActivity.class, null, AboutActivity.class };

    /**
     * The shadow of the application that signIn returns; it records started activities.
     */
    private ShadowApplication mApp;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        mApp = shadowOf(TestSupport.signIn("u1"));
    }

    @Test
    public void menuShowsTheUserAndOpensEachItemsScreen() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = menuList(about);
        View user = list.getAdapter().getView(0, null, list);
        assertEquals("林晓", ((TextView) user.findViewById(R.id.menu_username)).getText().toString());
        ImageView avatar = (ImageView) user.findViewById(R.id.menu_avatar);
        // Waits until the avatar holds a drawable that did not come from the conn_no_photo
        // placeholder.
        TestSupport.waitFor(() -> {
            Drawable face = avatar.getDrawable();
            return face != null && shadowOf(face).getCreatedFromResId() != R.drawable.conn_no_photo;
        });
        // Clears anything queued during setup, so each later read is the start caused by the tap
        // before it.
        mApp.clearNextStartedActivities();

        user.performClick();
        Intent profile = mApp.getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The user row opens the profile marked as the user's own.
        assertTrue(profile.getBooleanExtra("isself", false));
        // Positions 1 to 6 are tapped; position 7 is the About screen the test is already on.
        for (int i = 1; i < 7; i++) {
            int toasts = ShadowToast.shownToastCount();
            tap(list, i);
            Intent next = mApp.getNextStartedActivity();
            // Position 6 starts no activity and shows one toast instead.
            if (ITEMS[i] == null) { // feedback: the Umeng feedback stand-in answers
                assertNull(next);
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
            } else {
                assertEquals(ITEMS[i].getName(), next.getComponent().getClassName());
            }
        }
        // After all the taps the menu is still closed.
        assertFalse(menuShown(about));
    }

    @Test
    public void ownItemAndUpOnlyToggleTheMenu() {
        // Each screen the menu can open is built in turn and its own item is tapped.
        for (int i : new int[] { 1, 2, 3, 4, 7 }) {
            BaseSlideFragmentActivity screen = Robolectric
                    .buildActivity(ITEMS[i].asSubclass(BaseSlideFragmentActivity.class)).setup().get();
            ListView list = menuList(screen);
            // Eight rows: the user row plus seven items.
            assertEquals(8, list.getAdapter().getCount());
            mApp.clearNextStartedActivities();
            assertFalse(menuShown(screen));
            // Tapping the screen's own item opens the menu and a second tap closes it, with no
            // activity started.
            tap(list, i);
            assertTrue(menuShown(screen));
            tap(list, i);
            assertFalse(menuShown(screen));
            assertNull(mApp.getNextStartedActivity());
            // On these screens Up opens the menu again.
            if (i == 2 || i == 3 || i == 7) { // the screens whose Up calls toggle()
                TestSupport.pressUp(screen);
                assertTrue(menuShown(screen));
            }
        }
    }

    @Test
    public void withNoUserRowTheItemsStillOpenTheirScreens() {
        ((ZenrivexApplication) RuntimeEnvironment.getApplication()).setCurrentUser(null);
        ListView list = menuList(Robolectric.buildActivity(AboutActivity.class).setup().get());
        // Only the seven items remain.
        assertEquals(7, list.getAdapter().getCount());
        mApp.clearNextStartedActivities();
        // Positions shift down by one, so position 1 now opens the favourites screen.
        tap(list, 1);
        assertEquals(FavouriteJobsActivity.class.getName(), mApp.getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView menuList(BaseSlideFragmentActivity screen) {
        return ((SlideMenuListFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.menu_frame)).getListView();
    }

    private static boolean menuShown(BaseSlideFragmentActivity screen) {
        // isShown is true only while the frame and every ancestor are visible and attached.
        return screen.findViewById(R.id.menu_frame).isShown();
    }

    private static void tap(ListView list, int position) {
        // The tap uses the adapter's item id and no row view.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
