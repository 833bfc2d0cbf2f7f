package com.example.phonesensor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper one task at a time while the app's background work finishes, so a chain of
 * captures that never lets the queue empty still stops when the condition holds.
 */
final class Await {
    private Await() {
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, as a user would, until the screen has had nothing to do for a second. */
    static void settled() {
        long[] quietSince = {System.currentTimeMillis()};
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        until(() -> {
            if (!looper.isIdle()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 1000;
        });
    }
}
