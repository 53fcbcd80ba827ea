package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimCardTest {

    @Test
    public void simSeenAtStartGivesSimCardRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperator("24491");
        telephony.setSimOperatorName("Telia FI");

        SdkHost.licensedStart(app, "licence-1");

        assertTrue(SdkHost.runUntil(3000, () -> SdkHost.reportFiles(app, "sim_card").length > 0));
        String[] row = SdkHost.csvRows(app, "sim_card").get(0);
        assertArrayEquals(new String[] {"7", "1", "Telia FI", "244", "91"}, Arrays.copyOf(row, 5));
    }
}
