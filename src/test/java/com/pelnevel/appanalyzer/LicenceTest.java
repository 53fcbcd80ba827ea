/*
 * Checks how the service handles licence actions and the blacklist check. The first test sends an
 * empty key, then a key with API and probe addresses, then a key alone, and reads the stored
 * values after each delivery. The second test leaves a blacklisted flag in the shared preferences
 * and points the API address at a loopback socket that accepts one connection and closes it. It
 * expects the service to contact that socket, stay blacklisted and stop itself.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/** Issues 3 and 4: the licence key and the blacklist check, as the service handles them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void licenceKeyActionsSetKeyAndHttpsAddressAndIgnoreAMissingKey() {
        Application app = RuntimeEnvironment.getApplication();
        PelnevelSDK.setLicenceKey(app, "", "api.example");
        ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));
        // Keeps the service helper's InternalSettings instance so its instance getters can be read
        // after each later delivery.
        InternalSettings settings = controller.get().serviceHelper.internalSettings;
        // No default key, and a key-less address is refused.
        assertEquals("", Util.getLicenseKey());
        assertEquals("", settings.getApiURL());

        PelnevelSDK.setLicenceKey(app, "K1", "api.example", "probe.example", 4502);
        SdkHost.deliver(app, controller);
        assertEquals("K1", Util.getLicenseKey());
        assertEquals("K1", InternalSettings.getApiKey());
        assertEquals("https://api.example", settings.getApiURL());
        assertEquals("probe.example", settings.getProbeURL());
        assertEquals(4502, InternalSettings.getProbePort());

        // A key alone keeps the address.
        PelnevelSDK.setLicenceKey(app, "K2");
        SdkHost.deliver(app, controller);
        assertEquals("K2", Util.getLicenseKey());
        assertEquals("https://api.example", settings.getApiURL());
    }

    @Test
    public void blacklistedStartAsksTheLicenceServerAndStaysStoppedWhenRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stand-in for the licence server: counts the connection, then refuses the TLS handshake.
        AtomicBoolean asked = new AtomicBoolean();
        // Binds to a free loopback port with a backlog of 1, as one connection is expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread refuser = new Thread(() -> {
                // Accepting and closing the socket at once lets the connection be counted while
                // the client's TLS handshake fails.
                try (Socket s = server.accept()) {
                    asked.set(true);
                } catch (Exception ignored) {
                }
            });
            refuser.start();
            // A stored installation number together with the blacklisted flag sends the start
            // through the blacklist check.
            Util.getSharedpreferences(app).edit().putInt("installationNumber", 7).putBoolean("blacklisted", true).commit();
            PelnevelSDK.setLicenceKey(app, "KEY", "127.0.0.1:" + server.getLocalPort());
            ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));
            PelnevelSDK.start(app, "KEY", "127.0.0.1:" + server.getLocalPort(), "127.0.0.1");
            SdkHost.deliver(app, controller);

            // Waits up to 60 s for the failed check to end with the service stopping itself.
            assertTrue(SdkHost.runUntil(60_000, () -> shadowOf(controller.get()).isStoppedBySelf()));
            assertTrue(asked.get());
            assertTrue(InternalSettings.isBlacklisted());
            assertFalse(PelnevelService.started);
            assertFalse(PelnevelServiceHelper.serviceRunning);
            // The server is asked at most once a day.
            assertFalse(Util.shouldCheckBlacklistStatus());
        }
    }
}
