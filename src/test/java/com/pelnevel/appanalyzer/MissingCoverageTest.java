/*
 * Builds a licensed start on a device with telephony, an operator code and fine location, gives it
 * a network fix, then takes away service, data and every visible cell. It expects a
 * missing_coverage CSV row that carries the fix's coordinates and both loss flags. The order
 * matters: the location logic must hold the fix before coverage is lost, because the row is
 * expected to report exactly those coordinates.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MissingCoverageTest {

    @Test
    public void noServiceAndNoDataAtAKnownPlaceGiveMissingCoverageRow() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the start so that the location logic can take the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The operator and SIM codes are both set to the same value, so the radio logic sees a SIM
        // on its home network.
        telephony.setNetworkOperator("24491");
        telephony.setSimOperator("24491");

        SdkHost.licensedStart(app, "licence-1");
        SdkHost.run(500); // the location logic starts on the main looper

        SdkHost.networkFix(app, 60.1699, 24.9384);
        SdkHost.run(100); // the fix reaches the location logic on the main looper

        ServiceState outOfService = new ServiceState();
        outOfService.setStateOutOfService();
        // Service goes out of service first. Then the last telephony callback the SDK registered
        // is cast to a data-connection listener and told that data is disconnected, with an
        // unknown network type.
        telephony.setServiceState(outOfService);
        ((TelephonyCallback.DataConnectionStateListener) telephony.getLastTelephonyCallback())
                .onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        // An empty cell list is what the next cell-info request will return, so no cell is visible
        // at all.
        telephony.setCallbackCellInfos(Collections.<CellInfo>emptyList());
        telephony.setSignalStrength(new SignalStrength()); // asks for fresh cell info

        // runUntil checks in 100 ms steps of device time, so 3000 ms allows up to 30 checks before
        // it gives up.
        assertTrue(SdkHost.runUntil(3000, () -> SdkHost.reportFiles(app, "missing_coverage").length > 0));
        String[] row = SdkHost.reportRows(app, "missing_coverage").get(0);
        // The first field is 7, the installation number that licensedStart stores.
        assertEquals("7", row[0]);
        // The coordinates are compared as text, so the fix's values must come through unchanged.
        assertEquals("60.1699", row[16]);
        assertEquals("24.9384", row[17]);
        assertEquals("NEW", row[24]);
        assertEquals("false", row[25]); // data available
        assertEquals("true", row[26]);  // out of service
    }
}
