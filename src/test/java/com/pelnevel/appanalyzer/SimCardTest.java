/*
 * Sets up a SIM through Robolectric's telephony shadows, starts the licensed SDK and checks the
 * sim_card row it writes, then makes a second SIM the data subscription and checks that a second
 * row follows for it.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimCardTest {

    @Test
    public void simSeenAtStartAndSwappedSimGiveSimCardRows() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares telephony support on the simulated device before the SDK is started.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperator("24491");
        telephony.setSimOperatorName("Telia FI");

        SdkHost.licensedStart(app, "licence-1");

        assertTrue(SdkHost.runUntil(3000, () -> SdkHost.reportFiles(app, "sim_card").length > 0));
        String[] row = SdkHost.reportRows(app, "sim_card").get(0);
        // The first five columns: 7, the number the SIM is reported under, the operator name, and
        // the operator code split after its third digit, so 24491 gives 244 and 91.
        assertArrayEquals(new String[] {"7", "1", "Telia FI", "244", "91"}, Arrays.copyOf(row, 5));

        // another SIM becomes the data subscription: the next service state moves the listeners
        // to it and reports it as the second SIM
        telephony.setSimOperator("24405");
        telephony.setSimOperatorName("Elisa");
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        // Operator and data subscription are changed first, so the service state pushed here finds
        // the second SIM, which the row then reports under 2.
        telephony.setServiceState(new ServiceState());
        assertTrue(SdkHost.runUntil(3000, () -> SdkHost.reportRows(app, "sim_card").size() > 1));
        assertArrayEquals(new String[] {"7", "2", "Elisa", "244", "05"},
                Arrays.copyOf(SdkHost.reportRows(app, "sim_card").get(1), 5));
    }
}
