package com.beltanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper, with its clock, until a condition holds (at most 10 s).
 */
public class Waits {

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            // The deadline is real time, 10000 ms from the start.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Lets the main looper run for this long, in its clock and in real time. */
    public static void idle(long millis) {
        // Steps of at most 10 ms, and a longer time rounds up to whole steps: idle(25) runs three
        // steps, 30 ms.
        for (long step = Math.min(millis, 10); millis > 0; millis -= step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
