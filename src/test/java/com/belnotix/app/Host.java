/*
 * Stands in for the Android system so services and broadcasts run in the test thread: start builds
 * a ServiceController for a class name the first time it sees it, and later hands the same
 * controller each new intent with a rising start id. await alternates between running the main
 * looper, where LocalBroadcastManager delivers to onReceive, and starting whatever services the
 * shadow application has queued, until a condition holds. A Host must be built before the services
 * run so its receiver is registered in time, and close undoes both the registration and the
 * running services.
 */
package com.belnotix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part in the tests: starts services by intent, keeping one instance of
 * each running, runs every service they start in turn, and collects the local broadcasts asked for;
 * and places the two controls as the app's screens do.
 */
class Host extends BroadcastReceiver {
    /**
     * The one Robolectric application every service and broadcast in a test shares.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests clear it between steps because get() returns the first
     * match.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name, so a second intent for a class reaches the instance already running.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts up from 1 across all services, giving each startCommand a new id.
     */
    private int startId;

    Host(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches either way; adding CATEGORY_DEFAULT lets the filter
        // also accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names)
            filter.addAction(prefix + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                // The first intent for a class builds the service with that intent and runs
                // onCreate once.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            } else {
                // Later intents replace the intent the next startCommand delivers, on the same
                // instance.
                controller.withIntent(intent);
            }
        } catch (ClassNotFoundException e) {
            // A class name that doesn't load fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        // onStartCommand runs here on the test thread with flags 0, and the running service is
        // returned.
        return (T) controller.startCommand(0, ++startId).get();
    }

    void stop(Class<? extends Service> service) {
        // Destroys the service and forgets it, so a later intent for that class builds a fresh
        // instance.
        running.remove(service.getName()).destroy();
    }

    /** Runs the main looper and every started service until done holds; fails after ten seconds. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            // Idling first delivers posted work, such as pending local broadcasts, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Services started by code under test are only queued by the shadow application; each
            // is run here in turn.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                start(intent);
            // 1,000 rounds of at least 10 ms each give the limit of about ten seconds.
            assertTrue("timed out", tries < 1000);
            Thread.sleep(10);
        }
    }

    void awaitBroadcast(String action) throws InterruptedException {
        await(() -> get(action) != null);
    }

    Intent get(String action) {
        for (Intent intent : received)
            if (intent.getAction().endsWith("." + action))
                return intent;
        return null;
    }

    /** Places a RecyclerView this many pixels wide with a span-3 ColumnGridLayoutManager, as a screen does, and lays it out. */
    static ColumnGridLayoutManager placeGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // Fixed width in pixels with a height of 400; the idle that follows runs the layout pass
        // the span count depends on.
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** Binds a CustomCheckboxPreference with a long title to a row, as a preference list does; returns the title view. */
    static TextView bindPreferenceRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preference theme overlay supplies the attributes the row layout needs when it is
        // inflated.
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download new episodes automatically over any network, mobile data included");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Item 0 is the only preference on the screen, so its view type selects the checkbox row.
        PreferenceViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        return (TextView) row.findViewById(android.R.id.title);
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Emptied so a closed Host holds no destroyed controllers.
        running.clear();
    }
}
