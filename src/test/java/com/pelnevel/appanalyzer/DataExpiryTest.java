/*
 * Writes rows aged 20 and 40 days straight into the data database, sets a 30-day expiry, runs one
 * download session and checks that only the older rows were removed. All times are in
 * microseconds, the unit of the started_wallclock and timestamp columns used here.
 */
package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The running service applies the data expiry set by PelnevelSDK.setDataExpiration to
 * pelnevel_data.db whenever it writes a session there: older session and radio rows go, newer
 * ones stay.
 */
@RunWith(RobolectricTestRunner.class)
public class DataExpiryTest {

    /**
     * One day in microseconds: 86,400 s times 1,000,000.
     */
    private static final long DAY_MICROS = 86_400_000_000L;

    @Test
    public void rowsPastThirtyDaysAreTrimmedAndNewerKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PelnevelService> controller = SdkHost.localStart(app, "127.0.0.1", probeServer(app, false));
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(app).getWritableDatabase();
        long now = Time.getWallClockTimeInMicros();
        // Adds one session row and one radio_lte row for each age. The 40-day pair lies past the
        // 30-day limit, and the 20-day pair lies inside it.
        for (int days : new int[]{20, 40}) {
            ContentValues session = new ContentValues();
            session.put("session_number", days);
            session.put("started_wallclock", now - days * DAY_MICROS);
            session.put("duration", 1_000_000);
            db.insert("session", null, session);
            ContentValues radio = new ContentValues();
            radio.put("timestamp", now - days * DAY_MICROS);
            db.insert("radio_lte", null, radio);
        }

        PelnevelSDK.setDataExpiration(app, 30);
        SdkHost.deliver(app, controller);
        assertEquals(30, PelnevelSDK.getDataExpiration(app));
        download(app, controller.get());

        // The cutoff is 30 days before the insertion time; only the 40-day rows fall below it.
        String older = String.valueOf(now - 30 * DAY_MICROS);
        // Polled until the 40-day session is gone, because the removal follows the session write
        // rather than the setting call.
        assertTrue(SdkHost.runUntil(3000, () -> DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM session WHERE started_wallclock < ?", new String[]{older}) == 0));
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM radio_lte WHERE timestamp < ?", new String[]{older}));
        // the 20-day-old rows and the new session stay
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM session", null));
        // Of the radio rows dated before the insertion time, only the 20-day one may remain.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM radio_lte WHERE timestamp < ?",
                new String[]{String.valueOf(now)}));
    }
}
