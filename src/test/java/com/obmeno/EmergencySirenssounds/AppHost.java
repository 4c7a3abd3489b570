/*
 * Runs the app under Robolectric as Android would: launch makes the shadow player report 3000 ms
 * media, creates AudioService and answers binds to it with its binder, then starts the activity
 * the manifest's launcher intent names. Robolectric only queues the services the app starts;
 * runStartedServices drains that queue and reuses one instance per service class. Service state
 * therefore carries across intents until launch, or a new application, clears the registry.
 */
package com.obmeno.EmergencySirenssounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as Android would: the launcher intent
 * from the manifest, the AudioService binding, media for the player, and running the services
 * the app starts.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application servicesApp;

    private AppHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Audio305386> launch() throws Exception {
        services.clear();
        servicesApp = app();
        // The 0 is the preparation delay, so a source is ready at once and a test can play a track
        // to its end by advancing the clock 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Audio305386> screen =
                (Class<? extends Audio305386>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<Audio305386> controller =
                (ActivityController<Audio305386>) (ActivityController<?>) Robolectric.buildActivity(screen, launcher).setup();
        idle();
        return controller;
    }

    static AudioService audioService() {
        return (AudioService) services.get(AudioService.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each intent started so far through its service, one instance per service class. */
    static void runStartedServices() throws Exception {
        // Robolectric gives each test a fresh application, so a different one means the registered
        // instances were made for an earlier test and must not be reused.
        if (servicesApp != app()) {
            services.clear();
            servicesApp = app();
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            // An IntentService normally handles work on its own worker thread; calling the
            // protected onHandleIntent by reflection runs it synchronously on the test thread
            // instead.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent delivers the broadcasts and posts that intent caused before
            // the next one is handled; a receiver may start further services, which the loop then
            // picks up.
            idle();
        }
    }
}
