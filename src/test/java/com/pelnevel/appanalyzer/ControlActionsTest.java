/*
 * Each test makes one or more SDK action calls and delivers each queued service start with
 * handle(). It then checks the static InternalSettings or preference state the calls leave, or the
 * broadcast the service answers with. Within a test the calls are handled in order, so later
 * assertions depend on what earlier calls stored, such as addresses and ports that a call with
 * empty or zero values leaves unchanged.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's action calls handled by a service that is not monitoring. */
@RunWith(RobolectricTestRunner.class)
public class ControlActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the intent the SDK sent to the service, as the system does. */
    private PelnevelService handle() {
        // Takes the service start the SDK queued and runs it through a controller; the returned
        // service exposes its settings helper for assertions.
        return SdkHost.startService(SdkHost.awaitStartedService(app)).get();
    }

    private Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the answer to the query just handled; earlier
        // broadcasts are ignored.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void licenceKeyIsStoredWithoutEmptyAddressesOrPortsBelowOne() {
        PelnevelSDK.setLicenceKey(app, "key-1", "api.example", "probe.example", 4600);
        handle();
        assertEquals("key-1", InternalSettings.getLicenseKey());
        // no logic exists yet: device, host application and SIM card are reported when they do
        assertTrue(InternalSettings.shouldReportDevice());
        assertTrue(InternalSettings.shouldReportHostApplication());
        assertTrue(InternalSettings.shouldReportSimCard());

        PelnevelSDK.setLicenceKey(app, "key-2", "", "probe2.example", 4700);
        handle();
        assertEquals("key-2", InternalSettings.getLicenseKey());
        assertEquals("https://api.example", InternalSettings.getApiURLStatic());
        // An empty probe address and port 0 leave probe.example and 4600 from the first call in
        // place, while the non-empty API address replaces the old one.
        PelnevelSDK.setLicenceKey(app, "key-3", "api3.example", "", 0);
        PelnevelService service = handle();
        assertEquals("https://api3.example", InternalSettings.getApiURLStatic());
        assertEquals("probe.example", service.serviceHelper.internalSettings.getProbeURL());
        assertEquals(4600, InternalSettings.getProbePort());
    }

    @Test
    public void optionalValueReachesTheSettingSessionsCopy() {
        // Slot 2 is accepted. Slot 4 is refused with false and queues no service start, as the
        // null below shows.
        assertTrue(PelnevelSDK.setOptional(app, "group-a", 2));
        handle();
        assertEquals("group-a", InternalSettings.optional2);
        assertFalse(PelnevelSDK.setOptional(app, "x", 4));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dataExpiryAndSizeAreStoredAndSentWithTheirMinimums() {
        // 3 days is below the 7-day minimum, so 7 is stored; the age limit is days times
        // 86,400,000 ms, here 604,800,000.
        PelnevelSDK.setDataExpiration(app, 3);
        handle();
        assertEquals(7, PelnevelSDK.getDataExpiration(app));
        assertEquals(7 * 86400000, InternalSettings.getDatabaseAgeLimit());
        PelnevelSDK.setDataExpiration(app, 10);
        handle();
        assertEquals(10, PelnevelSDK.getDataExpiration(app));
        assertEquals(10 * 86400000, InternalSettings.getDatabaseAgeLimit());

        // 5 is raised to the minimum of 10; the size limit is that number times 1,000,000, so
        // 10,000,000.
        PelnevelSDK.setMaximumDatabaseSize(app, 5);
        handle();
        assertEquals(10, PelnevelSDK.getMaximumDatabaseSize(app));
        assertEquals(10000000, InternalSettings.getDatabaseSizeLimit());
        PelnevelSDK.setMaximumDatabaseSize(app, 20);
        handle();
        assertEquals(20, PelnevelSDK.getMaximumDatabaseSize(app));
        assertEquals(20000000, InternalSettings.getDatabaseSizeLimit());
    }

    @Test
    public void locationUpdateIntervalReachesTheLocationLogicsSetting() {
        // setLocationUpdateInterval and setLocationFrequency both write the same setting, and the
        // later call wins.
        PelnevelSDK.setLocationUpdateInterval(app, 30000);
        handle();
        assertEquals(30000, InternalSettings.locationUpdateFrequency);
        PelnevelSDK.setLocationFrequency(app, 10000);
        handle();
        assertEquals(10000, InternalSettings.locationUpdateFrequency);
    }

    @Test
    public void dbVersionQueryIsAnsweredWithABroadcastToTheCaller() {
        // as the data DB's creation leaves it
        Util.getSharedpreferences(app).edit().putInt("dbVersion", 1).commit();
        PelnevelSDK.queryDBVersion(app);
        handle();
        Intent answer = lastBroadcast();
        assertEquals("actionDbVersionQuery", answer.getAction());
        assertEquals(app.getPackageName(), answer.getPackage());
        assertEquals(1, answer.getIntExtra("dbVersion", -1));
    }

    @Test
    public void timeQueryIsAnsweredWithTheLastSendingTimes() {
        // as the reports sender leaves them
        Util.getSharedpreferences(app).edit().putLong("resultsSendingTime", 1000L)
                .putLong("resultsSendingFailedTime", 2000L).commit();
        // Built by hand rather than through an SDK call: the "actions" flag marks the intent as an
        // action request, and the extra carries the package to answer.
        Intent query = PelnevelSDK.getServiceIntent(app);
        query.putExtra("actions", true);
        query.putExtra("actionSendTimeQuery", app.getPackageName());
        app.startService(query);
        handle();
        Intent answer = lastBroadcast();
        assertEquals("actionSendTimeQuery", answer.getAction());
        // The answer carries the two stored preference times unchanged.
        assertEquals(1000L, answer.getLongExtra("successTime", -1));
        assertEquals(2000L, answer.getLongExtra("failTime", -1));
    }
}
