package com.elroza.djremixfullbass2021;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the part of Android for services under Robolectric: hands intents to a service through
 * onStartCommand, lets an IntentService's worker handle them, and delivers the local broadcasts.
 */
final class ServiceRunner {
    private static int startId;

    private ServiceRunner() {
    }

    static <T extends Service> T create(Class<T> serviceClass) {
        return Robolectric.buildService(serviceClass).create().get();
    }

    /** Hands the intent to the service and waits until it has been handled */
    static void start(Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        idle(service);
    }

    /**
     * Runs what the app has started with startService or startForegroundService, and whatever those
     * services start in turn, until nothing is left. Intents started together reach one instance
     * of their service before its worker runs, as queued intents do on a device.
     */
    @SuppressWarnings("unchecked")
    static void runStarted() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Map<String, Service> running = new LinkedHashMap<>();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            do {
                final Intent started = intent;
                Service service = running.computeIfAbsent(started.getComponent().getClassName(),
                        name -> {
                            try {
                                return pauseWorker(Robolectric.buildService(
                                        (Class<Service>) Class.forName(name), started).create().get());
                            } catch (ClassNotFoundException e) {
                                throw new IllegalStateException(e);
                            }
                        });
                service.onStartCommand(started, 0, ++startId);
            } while ((intent = app.getNextStartedService()) != null);
            for (Service service : running.values()) {
                idle(service);
            }
        }
    }

    /** Holds back an IntentService's worker until it is idled, so queued intents wait as on a device */
    private static Service pauseWorker(Service service) {
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
        }
        return service;
    }

    private static void idle(Service service) {
        if (service instanceof IntentService) {
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
