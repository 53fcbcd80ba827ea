package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network status sent to bound clients comes out of its Parcel with the cell it went in with. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    @Test
    public void cellIdAndAreaCodeSurviveTheParcel() {
        NetworkStatus status = new NetworkStatus();
        status.setValues(-95, -11, -97, 6300, "LTE", "Operator", "244", "91", 1715004, 4321, false);
        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        NetworkStatus read = NetworkStatus.CREATOR.createFromParcel(parcel);

        assertEquals(1715004, read.getCellId());
        assertEquals(4321, read.getLocationAreaCode());
    }
}
