package com.belnotix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Places a RecyclerView 1600 pixels wide with a span-3 ColumnGridLayoutManager and lays it out. */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-large-mdpi")
    public void largeScreenSpanFollowsTheViewWidth() {
        assertEquals(4, layOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(3, layOut().getSpanCount());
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceManager preferenceManager = new PreferenceManager(activity);
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download new episodes automatically over any network, mobile data included");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PreferenceViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);

        // The row's layout makes the title single-line; bound, it may take as many lines as it needs.
        assertEquals(Integer.MAX_VALUE, ((TextView) row.findViewById(android.R.id.title)).getMaxLines());
    }
}
