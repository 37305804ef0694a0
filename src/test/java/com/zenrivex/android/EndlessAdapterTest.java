/*
 * Checks two paging rules under Robolectric. First, an EndlessAdapter wrapped around an
 * ArrayAdapter adds one pending row after the wrapped rows. Second, TweetJobListAdapter reports
 * the time of the last job it holds as the next page's cursor. The first test takes the pending
 * row through a full cycle: trigger, page arrival, removal, then a refused trigger. The second
 * feeds JSON-built jobs through setData and appendData and reads the cursor after each call.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.ui.widget.EndlessAdapter;
import com.zenrivex.android.ui.widget.TweetJobListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the endless job lists rest on: EndlessAdapter's pending row and the time cursor of
 * the paging.
 */
@RunWith(RobolectricTestRunner.class)
public class EndlessAdapterTest {

    @Test
    public void pendingRowIsCountedTypedAndTriggersOnceUntilRemoved() {
        final Context context = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> wrapped = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("a", "b", "c")));
        // These are single-element arrays so the anonymous adapter and observer can change values
        // that captured locals could not. more decides what startTrigger answers, and triggers
        // counts its calls.
        final boolean[] more = {true};
        final int[] triggers = {0};
        // The subclass supplies only the two hooks the adapter calls: a fresh TextView as the
        // pending row, and a trigger that counts itself and reports whether more pages remain.
        EndlessAdapter endless = new EndlessAdapter(wrapped) {
            @Override
            protected View getPendingView(ViewGroup parent) {
                return new TextView(context);
            }

            @Override
            protected boolean startTrigger() {
                triggers[0]++;
                return more[0];
            }
        };
        // Counts onChanged calls, to prove that both the wrapped adapter's change and the pending
        // row's removal reach observers of the endless adapter.
        final int[] changes = {0};
        endless.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // With three wrapped rows the count is 4. The pending row sits at position 3, has the
        // ignored view type (two types in all) and has no item.
        assertEquals(4, endless.getCount());
        assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, endless.getItemViewType(3));
        assertEquals(2, endless.getViewTypeCount());
        assertNull(endless.getItem(3));

        ViewGroup parent = new FrameLayout(context);
        // Showing the pending row calls startTrigger once. Asking for the same position again
        // returns the same view without a second trigger, so triggers stays at 1.
        View pending = endless.getView(3, null, parent);
        assertSame(pending, endless.getView(3, null, parent));
        assertEquals(1, triggers[0]);

        // A page arrives: the wrapped change reaches the list, the pending row moves down and,
        // once removed, asks again when shown; a trigger answering false drops the row.
        wrapped.add("d");
        // Two onChanged calls follow, one from the wrapped add and one from removePendingView. The
        // count becomes 4 wrapped rows plus the pending row, which is 5.
        endless.removePendingView();
        assertEquals(2, changes[0]);
        assertEquals(5, endless.getCount());
        // Position 3 is now the wrapped "d" row, so the pending row has moved to position 4.
        assertEquals("d", ((TextView) endless.getView(3, null, parent)).getText().toString());
        // With more set to false, showing position 4 triggers a second time and gets a new view,
        // since the old one was removed. The false answer drops the row, leaving a count of 4.
        more[0] = false;
        assertNotSame(pending, endless.getView(4, null, parent));
        assertEquals(2, triggers[0]);
        assertEquals(4, endless.getCount());
        // resetAppendingState brings the pending row back, so the count returns to 5.
        endless.resetAppendingState();
        assertEquals(5, endless.getCount());
    }

    @Test
    public void timeCursorIsTheLastShownJobsTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TweetJobListAdapter adapter = new TweetJobListAdapter(activity, null, false);
        // setData replaces the list, and the cursor is the last job's time, 1370000200, not the
        // larger first one.
        adapter.setData(jobs("1370000300", "1370000200"));
        assertEquals(1370000200L, cursor(adapter));
        // Appending moves the cursor to the appended last job; cursor() cuts its fractional time
        // 1370000100.9 to 1370000100.
        adapter.appendData(jobs("1370000100.9"));
        assertEquals(1370000100L, cursor(adapter));
        // An empty page changes no last job, so the cursor stays 1370000100.
        adapter.appendData(new ArrayList<Job>());
        assertEquals(1370000100L, cursor(adapter));
        // setData after appends starts over, so the cursor comes from the new list alone:
        // 1370000500.
        adapter.setData(jobs("1370000500"));
        assertEquals(1370000500L, cursor(adapter));
    }

    /** The next page's time, as the fragments take it from the last job shown. */
    private static long cursor(TweetJobListAdapter adapter) {
        // getLastItemTime returns text, which is parsed as a double; longValue truncates toward
        // zero, dropping a fractional second.
        return Double.valueOf(adapter.getLastItemTime()).longValue();
    }

    private static List<Job> jobs(String... times) {
        List<Job> jobs = new ArrayList<Job>();
        for (String time : times) {
            // Each job is deserialized from minimal JSON holding only an id (the time prefixed
            // with j) and the time string, so distinct times give distinct ids.
            jobs.add(new Gson().fromJson("{\"id\":\"j" + time + "\",\"time\":\"" + time + "\"}", Job.class));
        }
        return jobs;
    }
}
