package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ApiServerStub;

/** An uncaught exception on a service thread is saved as an error report and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uncaughtExceptionBecomesAnErrorReportThatReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServerStub stub = ApiServerStub.start(0, tmp.getRoot());
        // the host's default handler, which on a device ends the process
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            ServiceController<PelnevelService> service =
                    SdkHost.licensedStart(app, "KEY", "localhost:" + stub.port(), System.currentTimeMillis());
            // a job on the radio logic's report thread fails
            HandlerThread thread = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("PeriodicalReportThread")).findFirst().get();
            new Handler(thread.getLooper()).post(() -> {
                throw new IllegalStateException("failure on a service thread");
            });
            File saved = new File(app.getFilesDir(), "pelnevel_qoe_monitor/error_reports");
            // the handler creates the file, then writes it: an empty one would be kept unsent this round
            assertTrue(SdkHost.runUntil(30_000, () -> SdkHost.files(saved).length == 1 && SdkHost.files(saved)[0].length() > 0));
            assertTrue(SdkHost.files(saved)[0].getName().matches("error_\\d+\\.json"));
            // and the exception is passed on to it once
            assertTrue(SdkHost.runUntil(1000, () -> passedOn.stream()
                    .filter(e -> "failure on a service thread".equals(e.getMessage())).count() == 1));

            PelnevelSDK.send(app);
            SdkHost.deliver(app, service);
            File received = new File(tmp.getRoot(), "KEY/7/exceptions");
            // sent, then deleted
            assertTrue(SdkHost.runUntil(100_000, () -> SdkHost.files(saved).length == 0));
            assertEquals(1, SdkHost.files(received).length);
            JSONObject report = new JSONObject(Files.readString(SdkHost.files(received)[0].toPath()));
            assertTrue(report.getString("error").startsWith(
                    "java.lang.IllegalStateException: failure on a service thread"));
        } finally {
            stub.stop();
        }
    }
}
