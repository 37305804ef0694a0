/*
 * Each test builds its input directly and compares the result with literal text or string
 * resources. The inputs are a User that Gson parses from a JSON fragment, a string holding anchor
 * tags, timestamps offset from the current clock, and a MergeAdapter made of two views and an
 * ArrayAdapter. Robolectric supplies the application Context, which resolves resources and creates
 * the views.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.zenrivex.android.model.User;
import com.zenrivex.android.ui.widget.MergeAdapter;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Rules the job detail, profile and friends list rest on: who counts as verified, job text
 * without link tags, relative times, and MergeAdapter's position mapping used by the row taps.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Time units in milliseconds: S is 1000, M is 60000, H is 3600000 and D is 86400000.
     */
    private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The fragment is wrapped in braces, so "sinainfo:{verified:true}" becomes a JSON object; Gson
     * reads the unquoted names leniently. An empty fragment gives "{}", which is a User with no
     * info blocks.
     */
    private static boolean verified(String infos) {
        return Tools.isUserVerified(new Gson().fromJson("{" + infos + "}", User.class));
    }

    @Test
    public void sinaDecidesWhenPresentElseTencentEnterpriseOrVip() {
        assertTrue(verified("sinainfo:{verified:true}"));
        // A present Sina block decides on its own, so its false outweighs a Tencent enterprise
        // flag.
        assertFalse(verified("sinainfo:{verified:false},tencentweiboinfo:{isent:1}"));
        assertTrue(verified("tencentweiboinfo:{isent:1}"));
        assertTrue(verified("tencentweiboinfo:{isvip:1}"));
        // A real-name flag alone does not count; on Tencent only isent or isvip does.
        assertFalse(verified("tencentweiboinfo:{isrealname:1}"));
        assertFalse(verified(""));
    }

    @Test
    public void linkTagsGiveWayToTheirText() {
        // Tags in either case, with double or single quoted attributes, are dropped and their
        // inner text is kept in place.
        assertEquals("详情 j16 与 投递。", Tools.getStringWithoutHtmlATag("详情 <a href=\"http://x\">j16</a> 与 <A HREF='y'>投递</A>。"));
    }

    @Test
    public void agesReadAsRightNowSecondsMinutesHoursDaysOrTheDate() {
        assertEquals(s(R.string.rightnow), ago(3 * S));
        // A negative age is a time one hour in the future, which still reads as right now.
        assertEquals(s(R.string.rightnow), ago(-H));
        // With 30.5 s the half second is dropped, so the count is truncated and not rounded.
        assertEquals("30" + s(R.string.second_before), ago(30 * S + 500));
        assertEquals("5" + s(R.string.minute_before), ago(5 * M + 10 * S));
        assertEquals("3" + s(R.string.hour_before), ago(3 * H + 5 * M));
        // At 30 hours back the text is the yesterday word and not an hour count.
        assertEquals(s(R.string.day_yestoday), ago(30 * H));
        assertEquals(s(R.string.day_thedaybeforeyestoday), ago(50 * H));
        assertEquals("5" + s(R.string.day_before), ago(5 * D + 3 * H));
        Calendar old = Calendar.getInstance();
        old.set(2013, Calendar.MARCH, 5, 14, 7);
        // A time from an earlier year falls outside every relative range and is printed as month,
        // day and time.
        assertEquals("03月05日 14:07", TimeUtil.getTimeStr(mContext, old.getTimeInMillis()));
        // A null Context gives the same text, so this date branch needs no resources.
        assertEquals("03月05日 14:07", TimeUtil.getTimeStr(null, old.getTimeInMillis()));
    }

    private String s(int id) {
        return mContext.getString(id);
    }

    /**
     * The age is subtracted from now, so a positive age lies in the past and a negative one in the
     * future.
     */
    private String ago(long age) {
        return TimeUtil.getTimeStr(mContext, System.currentTimeMillis() - age);
    }

    @Test
    public void mergedPositionsMapToThePieceThatHoldsThem() {
        MergeAdapter merge = new MergeAdapter();
        View header = new View(mContext);
        merge.addView(header);
        merge.addView(new View(mContext));
        ArrayAdapter<String> comments = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
        // The adapter is added while it is still empty. The two items added afterwards are still
        // counted, so the merged count is read live from the pieces.
        merge.addAdapter(comments);
        comments.add("a");
        comments.add("b");

        // Two views plus two adapter items gives 4.
        assertEquals(4, merge.getCount());
        assertSame(header, merge.getView(0, null, null));
        // Position 1 is the second plain view: it is not the comments adapter and it is not
        // enabled.
        assertFalse(merge.getAdapter(1) == comments || merge.isEnabled(1));
        assertSame(comments, merge.getAdapter(2));
        assertTrue(merge.getAdapter(3) == comments && merge.isEnabled(3));
        // Merged position 3 is index 1 inside the comments adapter, which holds "b".
        assertEquals("b", merge.getItem(3));
        // Position 4 is past the end, so no piece claims it and null comes back.
        assertNull(merge.getAdapter(4));
    }
}
