/*
 * Checks Util's counters kept in shared preferences, its UTC timestamp formatting under concurrent
 * use, IP obscuring for IPv4 and IPv6, and the bits-per-second rate.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules of Util that reports and ids rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void hostActivitySessionAndBatchNumbersIncreaseAndLiveInThePreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // Binds Util to the app's preferences, where the counters below are read and written.
        Util.getSharedpreferences(app);
        int first = Util.getHostActivityId();
        assertEquals(first + 1, Util.getHostActivityId());
        int session = Util.getSessionNumber();
        int batch = Util.getBatchNumber();

        // A restarted service reads the same preferences: the numbers go on, each its own counter.
        Util.getSharedpreferences(app);
        assertEquals(session + 1, Util.getSessionNumber());
        assertEquals(batch + 1, Util.getBatchNumber());
        // They are kept in the preferences, not in memory: cleared app data starts them over.
        Util.getSharedpreferences(app).edit().clear().commit();
        assertEquals(0, Util.getSessionNumber());
    }

    @Test
    public void timestampsAreUtcOnEveryThreadAndAcceptZeroAndMinusOne() throws Exception {
        TimeZone defaultZone = TimeZone.getDefault();
        // A half-hour offset would show in anything formatted in local time; the old default is
        // restored in finally because the default zone is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> runs = new ArrayList<>();
            // Four threads of 500 rounds each, so formatter state shared between threads would
            // turn up as wrong strings.
            for (int t = 0; t < 4; t++) {
                runs.add(pool.submit(() -> {
                    for (int i = 0; i < 500; i++) {
                        assertEquals("1970-01-01T00:00:00.000+0000", Util.getUTCTimestampStringFromMillis(0));
                        assertEquals("1969-12-31T23:59:59.999+0000", Util.getUTCTimestampStringFromMillis(-1));
                        assertEquals("2023-11-14T22:13:20.123+0000", Util.getUTCTimestampStringFromMicros(1_700_000_000_123_456L));
                        // -1 µs maps to the epoch itself, as integer division by 1000 truncating
                        // toward zero would give, while -1 ms gives the millisecond before it.
                        assertEquals("1970-01-01T00:00:00.000+0000", Util.getUTCTimestampStringFromMicros(-1));
                    }
                }));
            }
            for (Future<?> run : runs) {
                // get rethrows a worker's failed assertion wrapped in an ExecutionException, and
                // times out rather than hanging.
                run.get(30, TimeUnit.SECONDS);
            }
        } finally {
            pool.shutdownNow();
            TimeZone.setDefault(defaultZone);
        }
    }

    @Test
    public void obscureIpKeepsTheNetworkPartOnly() {
        assertEquals("192.168.1.0", Util.obscureIP("192.168.1.23"));
        assertEquals("2001:db8:1:2::", Util.obscureIP("2001:db8:1:2:3:4:5:6"));
        // The :: run is expanded first, so the four kept groups can include zeros.
        assertEquals("2001:db8:0:0::", Util.obscureIP("2001:db8::7"));
        // The zone id after % is dropped along with the host part.
        assertEquals("fe80:0:0:0::", Util.obscureIP("fe80::1%wlan0"));
        // An IPv4-mapped address gets the IPv4 rule: only its last octet is zeroed.
        assertEquals("::ffff:10.0.0.0", Util.obscureIP("::ffff:10.0.0.5"));
        assertNull(Util.obscureIP(null));
    }

    @Test
    public void bpsIsBitsPerSecondWithoutOverflowOrDivisionByZero() {
        assertEquals(4_000_000.0, Util.getBPS(50_000, 100_000), 0.001);
        // The figures fit bytes over microseconds: 50,000 × 8 bits in 0.1 s gives 4,000,000; here
        // 300,000,000 × 8 = 2.4e9 is beyond int range, so the result must not be computed in int.
        assertEquals(2_400_000_000.0, Util.getBPS(300_000_000, 1_000_000), 0.001);
        // A zero duration yields 0 instead of a division by zero.
        assertEquals(0.0, Util.getBPS(1000, 0), 0.0);
    }
}
