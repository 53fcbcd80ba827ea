/*
 * Checks that a licensed start writes one device row and one host_application row. A later start
 * with a changed model and licence key appends a second row of each, and setting a licence key on
 * the running service appends a third. Rows are read back through SdkHost.reportRows as arrays
 * indexed by column.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndHostApplicationTest {

    @Test
    public void rowsAreWrittenOnceAndAgainAfterAChange() {
        Application app = RuntimeEnvironment.getApplication();
        // The first service is destroyed at once; what matters here is the pair of rows it wrote
        // when it started.
        SdkHost.licensedStart(app, "licence-1").destroy();
        assertEquals(1, SdkHost.reportRows(app, "device").size());
        assertEquals(1, SdkHost.reportRows(app, "host_application").size());

        // the device gets a new model and the host a new licence key before the next start
        ShadowBuild.setModel("Model B");
        SdkHost.run(500);
        ServiceController<PelnevelService> service = SdkHost.licensedStart(app, "licence-2");
        assertTrue(SdkHost.runUntil(3000, () -> PelnevelService.started));

        List<String[]> devices = SdkHost.reportRows(app, "device");
        assertEquals(2, devices.size());
        // Column 1 moves from 200 to 201 for the device and from 1 to 2 for the host application,
        // so each new row carries the next number. Column 4 of a device row holds the model and
        // column 5 of a host row the licence key.
        assertEquals("200", devices.get(0)[1]);
        assertEquals("201", devices.get(1)[1]);
        assertEquals("Model B", devices.get(1)[4]);
        List<String[]> hosts = SdkHost.reportRows(app, "host_application");
        assertEquals(2, hosts.size());
        assertEquals("1", hosts.get(0)[1]);
        assertEquals("licence-1", hosts.get(0)[5]);
        assertEquals("2", hosts.get(1)[1]);
        assertEquals("licence-2", hosts.get(1)[5]);

        // setting a licence key reports both again
        PelnevelSDK.setLicenceKey(app, "licence-3");
        // Hands the start intent raised by setLicenceKey to the service already running, as start
        // id 2, rather than creating a new service.
        service.withIntent(SdkHost.awaitStartedService(app)).startCommand(0, 2);
        assertEquals(3, SdkHost.reportRows(app, "device").size());
        assertEquals(3, SdkHost.reportRows(app, "host_application").size());
    }
}
