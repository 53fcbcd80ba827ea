/*
 * Checks that once a server time is set, Time reports a wall clock that advances with SystemClock
 * and agrees between its millisecond and microsecond forms.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    @Test
    public void serverTimeIsKeptAsAnOffsetThatFollowsTheMonotonicClock() {
        assertFalse(Time.isServerTimeSet());
        Time.setServerTime(1_000_000_000L);
        assertTrue(Time.isServerTimeSet());
        long before = Time.getWallClockTimeInMillis();
        // Robolectric's SystemClock.sleep advances the simulated clock without waiting, so the
        // 5,000 ms step is exact.
        SystemClock.sleep(5_000);
        assertEquals(before + 5_000, Time.getWallClockTimeInMillis());
        assertEquals(Time.getWallClockTimeInMillis(), Time.getWallClockTimeInMicros() / 1000);
    }
}
