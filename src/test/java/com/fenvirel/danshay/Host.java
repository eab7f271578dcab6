/*
 * Plays the Android system's role in Robolectric for the service tests. The constructor clears
 * static singletons, registers one receiver for every AudioCache broadcast, then starts
 * AudioCacheService. Starts of other services queued by send() or by direct service calls are
 * pulled one by one by run(), which idles the main looper between them so local broadcasts reach
 * the receiver. Tests then inspect the results through last() and startedCount().
 */
package com.fenvirel.danshay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in the tests: starts AudioCacheService as Android does, runs each service
 * that it starts in the class that the intent names, and records the AudioCache broadcasts.
 */
final class Host {

    /**
     * Prefixes that send() and last() put before the short action, broadcast and extra names the
     * tests use.
     */
    static final String ACTION = "com.fenvirel.danshay.AudioCache.action.";
    static final String BROADCAST = "com.fenvirel.danshay.AudioCache.broadcast.";
    static final String EXTRA = "com.fenvirel.danshay.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in delivery order; last() searches it from the end.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every start intent that run() has executed, in order; startedCount() counts over it.
     */
    final List<Intent> started = new ArrayList<>();
    final AudioCacheService service;

    Host() {
        // Each test is a new process to Android: static state from earlier tests goes.
        try {
            // Clearing the broadcast manager's static instance makes getInstance build a fresh
            // one, so receivers registered by an earlier test's Host no longer collect this test's
            // broadcasts.
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException ex) {
            // A renamed or missing field fails the test at once instead of leaving stale state
            // behind.
            throw new AssertionError(ex);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Android only matches an intent whose categories all appear in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = start();
    }

    /** A new instance of the service, started with START. */
    AudioCacheService start() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"));
        // Flags 0 and start id 1, as Android would pass for a first start.
        return controller.create().startCommand(0, 1).get();
    }

    /** Sends the service a start intent with that action and extras, and runs what follows. */
    void send(AudioCacheService to, String action, Object... extras) {
        Intent intent = new Intent(ACTION + action);
        // Extras come as name/value pairs, e.g. ("FROM_URI", url, "OVERWRITE", true) yields two
        // extras; an odd count throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            String name = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra(name, (Boolean) value);
            } else if (value instanceof String) {
                intent.putExtra(name, (String) value);
            } else {
                // Anything neither Boolean nor String must be Parcelable, such as a PendingIntent;
                // other types throw ClassCastException here.
                intent.putExtra(name, (android.os.Parcelable) value);
            }
        }
        // Called on the existing instance rather than a new controller, so the command sees that
        // service's current state.
        to.onStartCommand(intent, 0, 1);
        run();
    }

    /** Runs every recorded start of a service until none is left, delivering the broadcasts between. */
    void run() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Delivers work already posted to the main looper before any queued start is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // After each start, idling the main looper delivers its broadcasts and lets the service
        // queue further starts, which this loop then picks up until none remain.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(intent);
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service instance = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                // The service's own worker looper is idled so its queued intent is handled here,
                // synchronously, before the next start.
                shadowOf((Looper) looper.get(instance)).idle();
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Runs the main looper and the started services until condition holds, for five seconds at most. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, running services each time, until the condition holds or five seconds
        // pass.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            run();
        }
        // Fails the test if the deadline passed with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    /** The last AudioCache broadcast of that name, or null. */
    Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** How many services of that class were started. */
    int startedCount(Class<?> type) {
        int count = 0;
        for (Intent intent : started) {
            // Matches on the class name in the intent's component, which run() also relies on.
            count += type.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }
}
