package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.TicketServerStub;

/**
 * PelnevelSDK.sendTicket → PelnevelService → TicketLogic against the ticket stand-in, which
 * listens on 127.0.0.1:443: TicketLogic's fixed host names reach it through the hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTicketIsSentAndStoredWithTheServersIdOrStoredUnsentAndSentOnRetry() throws Exception {
        // behind registration: the installation number as a successful registration leaves it
        Util.getSharedpreferences(app).edit().putInt("installationNumber", 7).commit();
        PelnevelSDK.setLicenceKey(app, "test-licence");
        ServiceController<PelnevelService> service = SdkHost.startService(SdkHost.awaitStartedService(app));

        // the stand-in is down: stored unsent
        PelnevelSDK.sendTicket(app, new Ticket(1_000_000_000L));
        service.withIntent(SdkHost.awaitStartedService(app)).startCommand(0, 2);
        Intent unsent = awaitReturnIntent(1);
        assertFalse(unsent.getBooleanExtra("sent", true));
        assertTrue(unsent.getBooleanExtra("saved", false));
        assertEquals(1_000_000_000L, unsent.getLongExtra("time", 0));

        TicketServerStub stub = TicketServerStub.start(443, tmp.getRoot());
        try {
            PelnevelSDK.sendTicket(app, new Ticket(2_000_000_000L));
            service.withIntent(SdkHost.awaitStartedService(app)).startCommand(0, 3);
            Intent sent = awaitReturnIntent(2);
            assertTrue(sent.getBooleanExtra("sent", false));
            assertTrue(sent.getBooleanExtra("saved", false));
            assertEquals("1", sent.getStringExtra("ticketId"));
            assertEquals(List.of("1:1:7", "0:null:7"), rows());

            // the retry round (every minute) sends the unsent ticket
            assertTrue(SdkHost.runUntil(70_000, () -> rows().get(1).startsWith("1:")));

            // once started, the location logic is there but has no fix yet: sent without a location
            PelnevelSDK.start(app, "test-licence", "127.0.0.1:9", "", -1, true);
            SdkHost.deliver(app, service);
            PelnevelSDK.sendTicket(app, new Ticket(3_000_000_000L));
            SdkHost.deliver(app, service);
            assertTrue(awaitReturnIntent(3).getBooleanExtra("sent", false));
        } finally {
            stub.stop();
        }
        assertEquals(List.of("1:3:7", "1:1:7", "1:2:7"), rows());
    }

    /** Waits for the n-th return intent of actionSendTicket. */
    private Intent awaitReturnIntent(int n) {
        List<Intent> found = new ArrayList<>();
        SdkHost.runUntil(10_000, () -> {
            found.clear();
            for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) { // the sender thread adds to the list
                if ("actionSendTicket".equals(i.getAction())) found.add(i);
            }
            return found.size() >= n;
        });
        assertEquals(n, found.size());
        assertEquals(app.getPackageName(), found.get(n - 1).getPackage());
        return found.get(n - 1);
    }

    /** The ticket rows, newest first, as "sent:ticket_id:installation_id". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelperAppDB.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT sent, json FROM ticket ORDER BY timestamp DESC", null)) {
            while (c.moveToNext()) {
                JSONObject json = new JSONObject(c.getString(1));
                rows.add(c.getInt(0) + ":" + json.optString("ticket_id", "null") + ":" + json.getString("installation_id"));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return rows;
    }
}
