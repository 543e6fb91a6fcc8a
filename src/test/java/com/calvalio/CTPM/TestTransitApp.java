package com.calvalio.CTPM;

import android.os.HandlerThread;

import com.amplitude.api.AmplitudeClient;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application of every Robolectric test (Robolectric takes "Test" + the manifest's application
 * class when there is one). Amplitude's client is static and its two worker threads live as long as
 * the JVM, so work the app queued on them at a test's end (the activity's stop flushes the stats)
 * would run after Robolectric has torn that test down, die there, and fail the next test's start.
 * After each test that work finishes while the test's environment still exists, and the next test
 * gets a new client, as a new process would.
 */
public class TestTransitApp extends TransitApp implements TestLifecycleApplication {
    /**
     * Nothing is needed before a test; only the end of one leaves work behind.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // quitSafely lets the messages already due run before the thread ends, so the stats
            // flush queued by the activity's stop completes inside this test.
            for (String name : new String[] {"logThread", "httpThread"}) {
                HandlerThread thread = (HandlerThread) field(AmplitudeClient.class, name).get(AmplitudeClient.getInstance());
                thread.quitSafely();
                // Bounded wait of ten seconds, so a stuck worker cannot hang the suite.
                thread.join(10_000);
            }
            // The next test's getInstance gets a client with new threads of its own.
            field(AmplitudeClient.class, "instance").set(null, new AmplitudeClient());
            // Cleared so the new client opens its database in the next test's environment.
            field(Class.forName("com.amplitude.api.DatabaseHelper"), "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed library field fails the test loudly instead of leaving the threads
            // running.
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            // An interrupt ends the cleanup early and keeps the flag set for the runner.
            Thread.currentThread().interrupt();
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
