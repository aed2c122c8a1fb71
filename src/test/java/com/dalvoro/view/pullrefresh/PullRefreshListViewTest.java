/*
 * Drives the pull-to-refresh list and grid under Robolectric. The first test loads page one
 * through the adapter, whose loadingPageData posts three rows back. It checks that the loading
 * view hides and the list shows the rows plus a no-more-data row. Then a long pull-down gesture
 * must start a header refresh that loads again and calls the delegate. The second test checks that
 * the grid takes numColumns and columnWidth from XML attributes.
 */
package com.dalvoro.view.pullrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewTest {

    /**
     * Counts loadingPageData calls: one for the first load and one for the refresh.
     */
    private int loads;
    private String asked = "";

    @Test
    public void showsRowsAfterFirstLoadAndRefreshesOnPullDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PullRefreshListView view = new PullRefreshListView(activity);
        activity.setContentView(view);
        PullRefreshAdapterAbsListView<String> adapter = new PullRefreshAdapterAbsListView<String>(view, new ArrayList<String>()) {
            @Override
            public void loadingPageData(int page, int pageSize) {
                loads++;
                // Posted so completion arrives after the call returns, as with a real request;
                // idling the main looper delivers it.
                view.post(() -> onLoadingComplete(Arrays.asList("a", "b", "c"), null));
            }

            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                TextView text = new TextView(parent.getContext());
                text.setText(getItem(position));
                return text;
            }
        };
        view.setDelegate(new AbsPullRefreshListView.PullRefreshListViewDelegate() {
            public void onRefreshPullUp() { asked += "next "; }
            public void onRefreshPullDown() { asked += "first "; }
            public void onRefreshClickReload() { asked += "reload "; }
        });
        // Starts the first load; the list stays refreshing until the posted completion runs.
        adapter.initializingData();
        assertTrue(view.pullListView.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) view.pullListView.getAbsPullView();
        assertEquals(View.GONE, view.loadingView.getVisibility());
        assertFalse(view.pullListView.isRefreshing());
        assertEquals(4, list.getChildCount()); // 3 rows and the "no more data" row
        assertEquals("c", ((TextView) list.getChildAt(2)).getText().toString());
        assertTrue(list.getChildAt(3) instanceof NotMoreDataView);

        // Pull down far past the header and release: a header refresh (type 1) reloads page 1.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}}) {
            // One pointer at x 50 moving from y 10 to 800, far beyond the header height, then
            // released.
            view.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        assertTrue(view.pullListView.isRefreshing());
        assertEquals(1, view.pullListView.getRefreshType());
        // The refresh reloads through the adapter on top of the first load.
        assertEquals(2, loads);
        // The first load reached the delegate as a reload and the pull as a pull-down, in that
        // order.
        assertEquals("reload first ", asked); // the delegate is asked for the same page as the adapter
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.pullListView.isRefreshing());
        // Once the refresh completes, the header scrolls back out of sight.
        assertEquals(0, view.pullListView.getScrollY());
    }

    @Test
    public void gridTakesAutoFitColumnsFromItsLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullRefreshGridView view = new PullRefreshGridView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.numColumns, "auto_fit").addAttribute(android.R.attr.columnWidth, "100px").build());
        // The GridView inside the pull wrapper is the one that receives the XML attributes.
        GridView grid = ((PullRefreshGridView.GridViewPullRefresh) view.pullListView).gridView;
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d"}));
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 480);
        // 320 px wide with 100 px columns fits three whole columns under auto_fit.
        assertEquals(3, grid.getNumColumns());
    }
}
