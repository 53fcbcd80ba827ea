package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.ApiServerStub;

/** A batch the API server does not take is kept, counted as failed and sent later; old ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class SendRefusedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void batchIsKeptWhileTheServerIsDownAndRetriedUntilItIsTaken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // a batch left unsent for eight days
        File batches = new File(app.getFilesDir(), "pelnevel_qoe_monitor/batches");
        batches.mkdirs();
        Files.write(new File(batches, "99_" + (System.currentTimeMillis() - 8 * 86_400_000L) + ".zip").toPath(), new byte[1]);
        SdkHost.licensedStart(app, "KEY", "localhost:" + port, 0);
        assertTrue(SdkHost.runUntil(300_000, () -> Util.getResultsSendingFailedTime() > 0));
        // the new batch is kept, the old one dropped
        File[] kept = SdkHost.files(batches);
        assertEquals(1, kept.length);
        assertFalse(kept[0].getName().startsWith("99_"));
        assertEquals(0, Util.getResultsSendingTime());

        ApiServerStub stub = ApiServerStub.start(port, tmp.getRoot());
        try {
            // the next round, after the back-off, sends the kept batch under its own id
            assertTrue(SdkHost.runUntil(600_000, () -> Util.getResultsSendingTime() > 0));
            String id = kept[0].getName().split("_")[0];
            assertTrue(new File(tmp.getRoot(), "KEY/7/batches/" + id + ".zip").isFile());
            assertFalse(kept[0].exists());
        } finally {
            stub.stop();
        }
    }
}
