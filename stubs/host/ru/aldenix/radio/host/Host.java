/*
 * The host: plays the device's part for the app under Robolectric (no device or emulator here).
 * It keeps the main looper and the clock moving and hands each service intent that the app
 * starts on to PlayService, as Android would, and ends that service with the app.
 */
package ru.aldenix.radio.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import ru.aldenix.radio.service.PlayService;

public class Host {
    /** The running PlayService, or null. */
    public static ServiceController<PlayService> service;
    private static int startId;

    /** Moves the main looper and the clock on for the given time, in steps of 50 ms at about real pace. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            handOnServiceIntents();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        handOnServiceIntents();
    }

    /** Destroys PlayService once it is stopped, and hands it each intent started on it. */
    public static void handOnServiceIntents() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (service != null && (app.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
            destroyService();
        }
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys PlayService, if there is one. */
    public static void destroyService() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Robolectric ends the app after each test; as on Android, its running service ends with it. */
    @Implements(Application.class)
    public static class EndingApplication extends ShadowApplication {
        /**
         * On a device onTerminate is never called; the process is killed, with no onDestroy for
         * the service.
         */
        @Implementation
        protected void onTerminate() {
            destroyService();
        }
    }
}
