/*
 * Checks how ColumnGridLayoutManager picks its span count: on a large screen from the laid-out
 * view's width, on a normal screen keeping the requested count, and before any layout falling back
 * to the count it is given. Also checks that a bound CustomCheckboxPreference row lets its title
 * wrap. Host.placeGrid lays out a 1600-pixel-wide grid requesting three spans under each test's
 * screen qualifiers.
 */
package com.belnotix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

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
        // On a large mdpi screen, 1600 pixels of width turn the requested 3 spans into 4.
        ColumnGridLayoutManager manager = Host.placeGrid(1600);
        assertEquals(4, manager.getSpanCount());

        // Attached again, it computes from the requested count, not from the last result.
        RecyclerView view = manager.mRecyclerView.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        // Same width and request as the large case, but a normal screen keeps 3.
        assertEquals(3, Host.placeGrid(1600).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-large-mdpi")
    public void spanCountFallsBackBeforeTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // With no view attached, the count passed in comes straight back.
        assertEquals(5, manager.computeSpanCount(5));
        manager.mRecyclerView = new WeakReference<>(new RecyclerView(activity));
        // A view that has never been laid out has no width yet, so the count passed in is still
        // returned.
        assertEquals(5, manager.computeSpanCount(5));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The row's layout makes the title single-line; bound, it may take as many lines as it needs.
        assertEquals(Integer.MAX_VALUE, Host.bindPreferenceRow().getMaxLines());
    }
}
