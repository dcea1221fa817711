package com.belnotix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-large-mdpi")
    public void largeScreenSpanFollowsTheViewWidth() {
        assertEquals(4, Host.placeGrid(1600).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(3, Host.placeGrid(1600).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-large-mdpi")
    public void spanCountFallsBackBeforeTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        assertEquals(5, manager.computeSpanCount(5));
        manager.mRecyclerView = new WeakReference<>(new RecyclerView(activity));
        assertEquals(5, manager.computeSpanCount(5));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The row's layout makes the title single-line; bound, it may take as many lines as it needs.
        assertEquals(Integer.MAX_VALUE, Host.bindPreferenceRow().getMaxLines());
    }
}
