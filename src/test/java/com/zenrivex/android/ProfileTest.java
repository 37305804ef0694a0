/*
 * Drives FriendsListActivity and ProfileActivity under Robolectric with u1 signed in. The friends
 * test gathers the insiders of the companies that getCompaninsByFriends returns and adds a bare
 * user. It passes them as JSON and checks each row's name and subtitle, and that a tap starts
 * ProfileActivity with that user. The profile tests open the own profile from the slide menu,
 * another user's profile from JSON, and the own profile with nobody signed in. The open, settings
 * and assertRow helpers build the screen, probe its options menu and check detail rows.
 */
package com.zenrivex.android;

import static com.zenrivex.android.JobDetailTest.list;
import static com.zenrivex.android.JobDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.User;
import com.zenrivex.android.ui.FriendsListActivity;
import com.zenrivex.android.ui.PreferenceActivity;
import com.zenrivex.android.ui.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Profile and friends list: one's own profile (slide menu, settings) or another
 * user's; the friends list of users passed as JSON, whose rows open their profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A current career entry shows the present year as its end, so the expected text is built from
     * the clock, for example " - " followed by this year.
     */
    private static final String YEAR = " - " + Calendar.getInstance().get(Calendar.YEAR);
    private final Gson mGson = new Gson();

    @Test
    public void friendsListShowsTheUsersAndOpensTheTappedOnesProfile() throws Exception {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        ArrayList<User> users = new ArrayList<User>();
        // Insiders are added in the order the API returns the companies, which fixes the row order
        // the subtitles below follow.
        for (Company c : app.getHttpApi().getCompaninsByFriends()) {
            users.addAll(c.getInsiders());
        }
        // A user with only a nickname and an empty career matches no subtitle rule, which gives
        // the empty last subtitle.
        users.add(mGson.fromJson("{\"nickname\":\"x\",\"career\":[]}", User.class));
        Bundle value = new Bundle();
        value.putString("users", mGson.toJson(users));
        FriendsListActivity a = Robolectric.buildActivity(FriendsListActivity.class,
                new Intent(app, FriendsListActivity.class).putExtra("value", value)).setup().get();
        ListFragment f = list(a);

        // u4, u5: verified Sina reason; u6: Tencent isent; u7: Tencent isvip; u8, u9: first career;
        // a user matching none shows none, also in a recycled row
        String[] subtitles = { "蓝汀科技 HR 经理", "蓝汀科技官方微博", "蓝汀科技企业认证", "北海游戏制作人",
                "北海游戏 运营部", "启明银行 风控部", "" };
        assertEquals(7, f.getListAdapter().getCount());
        // The previous row view is passed back in on each call, so the adapter's recycling is
        // exercised. The empty subtitle of row 6 shows that a recycled row's earlier title is
        // cleared.
        View row = null;
        for (int i = 0; i < 7; i++) {
            row = f.getListAdapter().getView(i, row, null);
            assertEquals(users.get(i).getNickname(), text(row, R.id.friend_txt_name));
            assertEquals(subtitles[i], text(row, R.id.friend_txt_title));
        }
        row = f.getListAdapter().getView(2, null, null);
        // The avatar is filled asynchronously, so the test waits on the image view rather than
        // reading it at once.
        ImageView face = (ImageView) row.findViewById(R.id.friend_avatar);
        // the stub's 16 px picture
        TestSupport.waitFor(() -> face.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 16);
        f.getListView().performItemClick(row, 2, 2);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile gets the tapped user as JSON under "user" in the value bundle, and row 2 is
        // u6.
        assertEquals("u6", mGson.fromJson(profile.getBundleExtra("value").getString("user"), User.class).getId());
    }

    @Test
    public void ownProfileFromTheSlideMenuShowsInfoEducationCareerAndSettings() {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        FriendsListActivity host = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        ListFragment menu = (ListFragment) host.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Item 0 of the slide menu opens the own profile, and the intent it starts is used to
        // build the screen.
        menu.getListView().getAdapter().getView(0, null, null).performClick();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        ListAdapter rows = list(p).getListAdapter();
        assertEquals(6, rows.getCount());
        View basic = rows.getView(0, null, null);
        assertEquals("林晓", text(basic, R.id.profiledetail_txt_name));
        assertEquals("西域旅行 移动开发部", text(basic, R.id.profiledetail_company));
        assertEquals("北京", text(basic, R.id.profiledetail_position));
        // The verification badge is hidden for this user but shown for the other user in the next
        // test.
        assertEquals(View.GONE, basic.findViewById(R.id.profiledetail_sinav).getVisibility());
        assertRow(rows.getView(2, null, null), "北京理工大学", "2008", "计算机系");
        assertRow(rows.getView(4, null, null), "西域旅行", "2011" + YEAR, "移动开发部");
        // A finished career entry shows its start and end years.
        assertRow(rows.getView(5, null, null), "启明银行", "2008 - 2011", "信息部");

        TestSupport.clickMenuItem(p, p.getString(R.string.setting));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passedUserIsShownAndCountsAsSelfWithTheSignedInId() throws Exception {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        // The author of job j2 is passed as JSON, so this profile belongs to someone other than
        // u1.
        ProfileActivity other = open(mGson.toJson(app.getHttpApi().getJobById("j2").getUser()));
        ListAdapter rows = list(other).getListAdapter();
        // Another user's profile has four rows, against six for u1's own.
        assertEquals(4, rows.getCount());
        View basic = rows.getView(0, null, null);
        assertEquals("陈静", text(basic, R.id.profiledetail_txt_name));
        assertEquals("蓝汀科技 HR 经理", text(basic, R.id.profiledetail_company));
        assertEquals(View.VISIBLE, basic.findViewById(R.id.profiledetail_sinav).getVisibility());
        // Another user's options menu has no settings item.
        assertNull(settings(other));

        // JSON carrying u1's id but another nickname still shows the signed-in user's own data, so
        // the id alone decides that the profile is one's own.
        ProfileActivity self = open("{\"id\":\"u1\",\"nickname\":\"copy\"}");
        assertEquals("林晓", text(list(self).getListAdapter().getView(0, null, null), R.id.profiledetail_txt_name));
        assertNotNull(settings(self));
    }

    @Test
    public void ownProfileWithNoSignedInUserCloses() {
        // Asking for the own profile with no user signed in makes the screen finish at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("isself", true);
        assertTrue(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get().isFinishing());
    }

    private static ProfileActivity open(String userJson) {
        Bundle value = new Bundle();
        value.putString("user", userJson);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("value", value);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static Object settings(ProfileActivity p) {
        // Builds the options menu into a RoboMenu and returns the settings item, which is null
        // when the menu has none.
        RoboMenu menu = new RoboMenu(p);
        p.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findMenuItem(p.getString(R.string.setting));
    }

    private static void assertRow(View row, String content, String duration, String title) {
        assertEquals(content, text(row, R.id.profiledetail_item_content));
        assertEquals(duration, text(row, R.id.profiledetail_item_duration));
        assertEquals(title, text(row, R.id.profiledetail_item_title));
    }
}
