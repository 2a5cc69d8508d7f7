/*
 * Test harness that drives services and loopers by hand. service creates each service type once
 * and keeps its controller. settle repeatedly feeds recorded start intents into onStartCommand,
 * idles background loopers and then the main one, and destroys services that stopped themselves.
 * It ends only when a pass does no work and the caller's condition holds. bindable wires a
 * service's onBind result into the shadow application, so bindService connects to that same
 * instance.
 */
package com.zenraria.sholawatnabi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: the storage is mounted, each service the app starts is
 * created once and handed its start commands, a service that stopped itself is destroyed, and
 * the loopers run until all is quiet.
 */
final class AndroidSystem {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service fetched through service() and one reached through a start
     * intent's component are the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One counter for all services, so each onStartCommand gets a new start id beginning at 1.
     */
    private int startId;

    AndroidSystem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService(new Intent(context, type), ...) reach the running service through onBind. */
    <T extends Service> T bindable(Class<T> type) {
        final T service = service(type);
        final Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    void stop(Class<? extends Service> type) {
        // The type must be running: remove returns null otherwise, and destroy then throws.
        running.remove(type.getName()).destroy();
    }

    void settle() {
        settle(() -> true);
    }

    /** Runs started services and loopers until nothing is left to do and done holds. */
    void settle(BooleanSupplier done) {
        // A ten-second cap makes a condition that never holds fail the test instead of hanging it.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            boolean worked = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                worked = true;
                // bindService records its plain intent among the started ones: it is no start.
                if (intent.getAction() == null && intent.getExtras() == null)
                    continue;
                try {
                    // Resolves the target from the intent's component and creates the service on
                    // its first start.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Works on a copy of the looper list, so loopers added while idling don't disturb the
            // loop. Dead threads are skipped, and the main looper is idled last.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers()))
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            // Checked before idling, so pending main-thread work counts as work and forces at
            // least one more pass.
            worked |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Runs after the loopers so that a stopSelf done there is seen in the same pass.
            // Iterating over a copy of the keys lets entries be removed inside the loop.
            for (String name : new ArrayList<>(running.keySet()))
                if (shadowOf(running.get(name).get()).isStoppedBySelf())
                    running.remove(name).destroy();
            // Also requires that no start intent is queued, since a message handled above may have
            // started a service.
            if (!worked && shadowOf(app).peekNextStartedService() == null && done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("the app did not settle");
            try {
                // The short pause gives background threads time to post results before the next
                // pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The broadcasts the app has sent with this action, oldest first. */
    List<Intent> sent(String action) {
        final List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                intents.add(intent);
        return intents;
    }
}
