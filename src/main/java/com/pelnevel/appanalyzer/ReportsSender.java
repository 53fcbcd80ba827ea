/*
 * Uploads stored measurement reports, error reports and status records over HTTPS from a dedicated
 * background handler thread. Each cycle, once enough time has passed since the last successful
 * upload, it posts error report files, packs every per-type report file into a numbered zip batch
 * and deletes the originals, then posts the batches in batch-number order, deleting those that
 * were sent, have expired or are blocked. Static fields carry the shared state (sending and stop
 * flags, failure counters, the blacklist flag, last-sent time) between the self-rescheduling
 * runnable, sendReportsNow and sendStatus, all of which run on the same handler. The constructor
 * creates that handler, so it has to run before start, sendReportsNow or sendStatus; in local mode
 * it sets nothing up.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReportsSender {
    private static final String TAG = "ReportsSender";
    /**
     * One scheduling cycle: it reposts itself after every run, so the loop continues until stopped
     * is set, after which the next run returns without reposting and start is needed to resume.
     */
    private Runnable sendReports = new Runnable() {
        @Override
        public void run() {
            if (stopped)
                return;
            // The sending flag is shared with sendReportsNow's runnable. Error reports go first,
            // and batch creation comes before sending so files gathered in this cycle go out in
            // the same cycle.
            if(shouldSend() && !sending) {
                sending = true;
                sendErrorReports();
                createBatch();
                sendBatches();
                sending = false;
            }
            // back off after failed attempts, at most 30 minutes
            long interval = Math.min(checkingInterval * (failedSendAttempts + 1), 1800000L);
            Log.d(TAG, "Next send attempt after " + interval + "ms");
            // Example: with checkingInterval 60000 ms and 2 failed attempts the delay is 180000
            // ms; from 29 failures on, the 1800000 ms cap applies.
            sendHandler.postDelayed(sendReports, interval);
        }
    };
    /**
     * Overwritten by the constructor with either the rapid-sending interval or the default.
     */
    private static int checkingInterval = StaticSettings.ResultsSender.CHECKING_INTERVAL;
    private static Handler sendHandler;
    private static boolean sending = false;
    private TicketLogic ticketLogic;


    /**
     * When true, batches and error reports are deleted without being posted; it is read from
     * settings and also set by either send method when a response body contains "blacklisted".
     */
    static boolean blacklisted = false;
    private static String apiKey = "";
    /**
     * Built here as API URL + "/" + version + "/", but both send methods read the URL and key from
     * InternalSettings again instead of using these fields.
     */
    private static String endpoint;
    /**
     * Root of the batches, reports and error_reports directories; it stays unset in local mode.
     */
    private static String filesDir;
    private static long lastResultSendingTime;
    /**
     * Wall-clock time of the last successful batch upload, compared against the sending
     * frequencies in shouldSend.
     */
    private static long reportsLastSent;
    /**
     * Number of consecutive sendBatches runs without any successful batch; it scales the retry
     * delay and resets to 0 on success.
     */
    private static long failedSendAttempts;
    private static boolean stopped = false;

    /**
     * Consecutive failed batch posts within one sendBatches run; it is reset at the start of each
     * run and after each successful post.
     */
    private static int batchSendingFailures = 0;

    private static final int MAX_CONSEQUENT_BATCH_SENDING_FAILURES =5;


    /**
     * In local mode this returns before the handler exists, so sendReportsNow only logs and
     * returns.
     */
    ReportsSender(Context context, InternalSettings settings, Thread.UncaughtExceptionHandler handler) {
        if (InternalSettings.localMode) {
            Log.d(TAG, "Not using API, will not send reports");
            return;
        }
        filesDir = context.getFilesDir().toString();
        endpoint = settings.getApiURL() + "/" + StaticSettings.VERSION + "/";
        blacklisted = InternalSettings.isBlacklisted();
        apiKey = InternalSettings.getApiKey();

        lastResultSendingTime = Util.getResultsSendingTime();
        reportsLastSent = Util.getResultsSendingTime();
        failedSendAttempts = 0;

        ticketLogic = TicketLogic.getInstance(context, null);

        HandlerThread thread = new HandlerThread("SenderHandlerThread");
        // Exceptions that escape a send task on the sender thread reach the handler passed in.
        thread.setUncaughtExceptionHandler(handler);
        thread.start();
        sendHandler = new Handler(thread.getLooper());

        if(settings.isRapidSendingEnabled()) {
            checkingInterval = settings.getRapidSendingInterval();
        } else {
            checkingInterval = StaticSettings.ResultsSender.CHECKING_INTERVAL;
        }

        Log.d(TAG, "Created. Sending frequency cell: " + InternalSettings.reportSendingFrequencyCell + ", wifi: " + InternalSettings.reportSendingFrequencyWifi);
    }

    /**
     * On WiFi the smaller of the two frequencies decides, because the cell test also applies
     * there. Example: WiFi 1 h, cell 6 h, last sent 2 h ago gives true on WiFi and false on cell.
     */
    private boolean shouldSend() {
        long timeNow = Time.getWallClockTimeInMillis();
        Log.d(TAG, "Should send - Reports last sent " + (timeNow - reportsLastSent) +
                "ms ago - WiFi sending frequency " + InternalSettings.reportSendingFrequencyWifi +" - cell sending frequncy "+ InternalSettings.reportSendingFrequencyCell);
        return (InterfaceStats.mode == InterfaceStats.Mode.WIFI && timeNow - reportsLastSent > InternalSettings.reportSendingFrequencyWifi)
                || timeNow - reportsLastSent > InternalSettings.reportSendingFrequencyCell;
    }

    /**
     * Clears stopped so a stopped sender can restart, and posts the first cycle with no delay.
     */
    void start() {
        if (InternalSettings.localMode)
            return;
        stopped = false;
        sendHandler.postDelayed(sendReports, 0);
    }

    /**
     * Runs one cycle at once on the handler thread, without the shouldSend check and without
     * rescheduling; it does nothing if a cycle is already marked as sending.
     */
    static void sendReportsNow() {
        if (InternalSettings.localMode)
            return;

        Log.d(TAG, "Sending now");
        if (sendHandler == null) {
            Log.w(TAG, "Could not send results, sender not initialized");
            return;
        }
        Runnable sendNow = new Runnable() {
            @Override
            public void run() {
                if (!sending) {
                    sending = true;
                    sendErrorReports();
                    createBatch();
                    sendBatches();
                    sending = false;
                }
            }
        };
        sendHandler.post(sendNow);
    }

    /**
     * Batch files are named "<batchNumber>_<time>.zip"; sendBatches sorts on the number and
     * readSendAndDeleteBatchFile parses both parts back out.
     */
    private static void createBatch() {
        if (stopped)
            return;
        Log.d(TAG, "Starting a batch creation");
        try {

            long timeNow = Time.getWallClockTimeInMillis();
            int batchNumber = Util.getBatchNumber();
            String fileName = filesDir + "/pelnevel_qoe_monitor/batches/" + batchNumber + "_" + timeNow + ".zip";
            File file = new File(fileName);
            // createNewFile returns false if the name already exists, which skips batch creation
            // for this cycle.
            if (!file.createNewFile()) {
                Log.w(TAG, "Failed to create batch file: " + fileName);
                return;
            }
            Log.d(TAG, "Creating a new batch: " + fileName);

            FileOutputStream dest = new FileOutputStream(fileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            int filesAddedToBatch = 0;

            for (String report : IReportManager.reports) {
                Log.d(TAG, "Reports " + report);
                WriteLock lock = ReportManagerCSV.getLock(report);
                // Report types whose directory is missing or that have no lock are skipped.
                File[] listOfFiles = new File(filesDir + "/pelnevel_qoe_monitor/reports/" + report + "/").listFiles();
                if (listOfFiles == null || lock == null)
                    continue;
                for (File f : listOfFiles) {
                    // The type's write lock is held while each file is copied and deleted, and the
                    // finally block releases it even when copying fails.
                    lock.lockWrite();
                    BufferedInputStream origin = null;
                    try {
                        int BUFFER = 1024;
                        byte data[] = new byte[BUFFER];

                        Log.d(TAG, "Adding: " + f.getCanonicalPath());
                        FileInputStream fi = new FileInputStream(f);
                        origin = new BufferedInputStream(fi, BUFFER);

                        // Everything from the first dot is dropped, e.g. "net_2.csv" becomes
                        // "net_2"; ZipOutputStream rejects a duplicate entry name, and the caught
                        // exception leaves that file in place for a later batch.
                        ZipEntry entry = new ZipEntry(f.getName().split("\\.")[0]); //entry name without extension
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                        // A file is deleted only after it has been fully copied; on any exception
                        // it stays and is picked up by the next batch.
                        boolean deleted = f.delete();
                        filesAddedToBatch++;
                        Log.d(TAG, "Deleted: " + f.getCanonicalPath() + " " + deleted);
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    } finally {
                        if (origin != null) {
                            try {
                                origin.close();
                            } catch (IOException ignore) {
                            }
                        }
                        lock.unlockWrite();
                    }
                }
            }
            out.close();
            dest.close();

            Log.d(TAG, "Finished batch " + fileName + "creation, files added to batch: " + filesAddedToBatch);
            // A closed zip with no entries still has a non-zero size, so emptiness is judged by
            // the count rather than by file length.
            if (filesAddedToBatch == 0) {
                boolean success = file.delete();
                Log.d(TAG, "No files added to batch file, deleting " + fileName + " (" + success + ")");
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * With saveExceptions set, each file is posted as an "error" report whose version is the name
     * part before the first '-'; otherwise it is deleted unsent.
     */
    private static void sendErrorReports() {
        if (stopped)
            return;
        Log.d(TAG, "Sending error reports");
        File[] listOfFiles = new File(filesDir + "/pelnevel_qoe_monitor/error_reports/").listFiles();
        if (listOfFiles == null)
            return;
        for (File f : listOfFiles) {
            if (f.getName().endsWith(".txt"))
                f.delete();
            try {
                if (InternalSettings.saveExceptions)
                    readSendAndDeleteTextFile(f, "error");
                else
                    f.delete();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }

        }
    }

    private static void sendBatches() {

        if (stopped)
            return;
        // The consecutive-failure limit applies per run, so each cycle starts counting from zero.
        batchSendingFailures = 0;
        boolean resultsSent = false;
        File[] listOfFiles = new File(filesDir + "/pelnevel_qoe_monitor/batches/").listFiles();
        if (listOfFiles == null)
            return;

        // sort by the batch number at the start of the file name; unparsable names go last
        Arrays.sort(listOfFiles, (f1, f2) -> {
            int file1BatchNumber;
            int file2BatchNumber;

            try {
                Log.d(TAG, f1.getName());
                String[] file1NameParts = f1.getName().split("_");
                // Example: "12_5000.zip" yields 12; a name like "abc.zip" fails to parse and sorts
                // after every numbered batch.
                file1BatchNumber = Integer.parseInt(file1NameParts[0]);
            } catch (Exception ignore) {
                file1BatchNumber = Integer.MAX_VALUE;
            }

            try {
                Log.d(TAG, f2.getName());
                String[] file2NameParts = f2.getName().split("_");
                file2BatchNumber = Integer.parseInt(file2NameParts[0]);
            } catch (Exception ignore) {
                file2BatchNumber = Integer.MAX_VALUE;
            }

            // Integer.compare is used because subtracting with Integer.MAX_VALUE could overflow.
            return Integer.compare(file1BatchNumber, file2BatchNumber);
        });

        int batchCount = 0;

        boolean allSuccess = true;
        // Stays -1 only when no batch succeeded, and in that case resultsSent is false, so -1 is
        // never stored.
        long resultsSendingTime = -1;
        long resultsSendingFailedTime = Time.getWallClockTimeInMillis();

        for (File f : listOfFiles) {
            // The loop stops after MAX_BATCHES_TO_SEND files, empty ones included since the count
            // rises first, or as soon as MAX_CONSEQUENT_BATCH_SENDING_FAILURES posts have failed
            // in a row.
            if (++batchCount > StaticSettings.ResultsSender.MAX_BATCHES_TO_SEND || batchSendingFailures >= MAX_CONSEQUENT_BATCH_SENDING_FAILURES) {
                break;
            }
            Log.d(TAG, f.getName());

            try {

                // Zero-length files are deleted without being posted, and continue also skips the
                // 5 s pause.
                if(f.length() == 0) {
                    Log.w(TAG, "Batch file " + f.getName() + " is empty, deleting.");
                    f.delete();
                    continue;
                }


                boolean success = readSendAndDeleteBatchFile(f);

                long timeNow = Time.getWallClockTimeInMillis();
                if (success) {
                    resultsSendingTime = timeNow;
                } else {
                    allSuccess = false;
                    resultsSendingFailedTime = timeNow;
                }
                // True if any batch in this run succeeded.
                resultsSent = success || resultsSent;
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            try {
                // This pauses the handler thread, so other tasks posted there, such as sendStatus
                // or sendReportsNow, wait behind it.
                Thread.sleep(5000L);
            } catch (InterruptedException ignore) {

            }
        }
        // A directory with no batch files also leaves resultsSent false and lengthens the next
        // retry delay.
        if (resultsSent) {
            Util.setResultsSendingTime(resultsSendingTime);
            reportsLastSent = resultsSendingTime;
            failedSendAttempts = 0;
        } else {
            failedSendAttempts++;
        }

        // The time stored is that of the last failure in the run; the initial value is stored only
        // if no attempt set a later one.
        if (!allSuccess) {
            Util.setResultsSendingFailedTime(resultsSendingFailedTime);
        }
    }



    /**
     * Only sets the flag; a step already running completes, and each later step and cycle returns
     * at its stopped check.
     */
    void stop() {
        stopped = true;

    }

    /**
     * Returns true only for a non-empty file that was posted with success, or skipped because of
     * the blacklist, and then deleted; empty or unreadable files return false and are kept.
     */
    private static boolean readSendAndDeleteTextFile(File f, String type) {
        String report = null;

        try {
            report = readFileToString(f);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read " + f.getPath());
            return false;
        }

        if (report.length() > 0) {
            try {
                // Example: a file named "v2-abc" is sent with version "v2".
                String version = f.getName().split("-")[0];
                boolean success;

                if (!blacklisted) {
                    success = send(report, type, version);
                    if (!success)
                        return false;
                }
                if (!f.delete()) {
                    Log.w(TAG, "Failed to delete sent file: " + f.getName());
                }
                return true;
            } catch (IOException e) {
                Log.w(TAG, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true only when the post succeeded. Invalidly named, expired and blacklisted batches
     * are deleted but still return false, which sendBatches counts as a failure.
     */
    private static boolean readSendAndDeleteBatchFile(File f) {
        byte[] report;
        try {
            report = readFileToByteArray(f);

        } catch(Exception e) {
            Log.w(TAG, "failed to read batch file "+ f.getName() + " to byte array:\n" + e.toString());
            return false;
        }

        if (report.length > 0) {
            String batchID = "";
            String createdTimeStr = null;
            long createdTime = 0;
            boolean batchIdValid = false;

            try {
                // Example: "12_5000.zip" gives batchID "12" and createdTime 5000; a name lacking
                // either part leaves batchIdValid false, and the file is deleted below without
                // being posted.
                String fileNameNoExt = f.getName().split("\\.")[0];
                String[] fileNameParts = fileNameNoExt.split("_");
                batchID = fileNameParts[0];
                createdTimeStr = fileNameParts[1];
                createdTime = Long.parseLong(createdTimeStr);
                batchIdValid = true;
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }

            try {
                Log.d(TAG, "Trying to send BatchID: " + batchID + ", creation time: " + createdTime);

                // Batch age is measured from the time in the file name, not from the file's own
                // timestamp.
                boolean dataOverAWeekOld = (Time.getWallClockTimeInMillis() - createdTime) > StaticSettings.ResultsSender.BATCH_EXPIRY_TIME;
                boolean success = false;
                // check that batch filename is valid before sending

                if(batchIdValid && !blacklisted) {
                    try {
                        success = send(report, batchID);
                    } catch (Exception e){
                        Log.w(TAG, "Failed to send batch:\n" + e.toString());
                    }
                    // This counter spans the files of one run and is read by sendBatches to stop
                    // early.
                    if(!success)
                        batchSendingFailures++;
                    else
                        batchSendingFailures = 0;
                }
                // keep a validly named batch unless it was sent, is over a week old or the device is blacklisted
                if(batchIdValid && !(success || dataOverAWeekOld || blacklisted)) {
                    return false;
                }

                Log.d(TAG, "Deleting batch " + batchID + ": valid name:" + batchIdValid + ", sent:" + success + ", expired:" + dataOverAWeekOld);

                if (!f.delete()) {
                    Log.w(TAG, "Failed to delete batch: " + f.getName());
                }

                return success;
            } catch (Exception e) {
                Log.w(TAG, "Failed to send file " + f.getName() + ":\n" + e.toString());
            }
        }
        return false;
    }

    private static String readFileToString(File file) throws IOException {
        // The whole file is loaded into memory and decoded as UTF-8.
        return new String(readFileToByteArray(file), "UTF-8");
    }

    private static byte[] readFileToByteArray(File file) throws IOException{

        InputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while ((c = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, c);
            }
            byte[] data = baos.toByteArray();
            baos.close();
            return data;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Posts the status CSV as type "status", version "v1", on the sender thread; the result is
     * only logged when an IOException occurs.
     */
    static void sendStatus(Status status) {

        Runnable sendStatus = new Runnable() {
            @Override
            public void run() {
                try {
                    String statusCsv = status.toCsv();
                    Log.d(TAG, "Sending status: [" + statusCsv + "]");
                    send(statusCsv, "status", "v1");
                } catch (IOException e) {
                    Log.w(TAG, e.toString());
                }
            }
        };
        sendHandler.post(sendStatus);
    }

    // Sends a text report gzip-compressed.
    private static boolean send(String report, String reportType, String reportVersion) throws IOException {
        // Error reports go to ".../<apiKey>/<installation>/exception.json" as JSON; every other
        // type goes to ".../<type>/<version>/measurement.csv" as CSV. The body is gzip-compressed
        // UTF-8.
        Log.d(TAG, "Sending " + reportType + " " + reportVersion + " report");

        String contentType = "";
        String apiKey = InternalSettings.getApiKey();
        String endpoint = InternalSettings.getApiURLStatic();
        URL url;
        if (reportType.equals("error")) {
            url = new URL(endpoint + "/" + apiKey+ "/" + Util.getInstallationNumber() + "/" + "exception.json");
            contentType = "application/json";
        } else {
            url = new URL(endpoint + "/" + apiKey+ "/" + Util.getInstallationNumber() + "/" + reportType + "/" + reportVersion + "/measurement.csv");
            contentType = "text/csv";
        }
        Log.w(TAG, "sending batch to: "+endpoint);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.connect();
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(gzip(report));
        output.flush();
        output.close();
        int responseCode;
        String responseString;
        try {
            responseCode = conn.getResponseCode();
            // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so those
            // responses end as a rethrown IOException rather than a false result.
            responseString = readResponse(conn.getInputStream());
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }

        // Once this is stored, every later send returns true, so files are deleted instead of
        // being retried.
        if(responseString.contains("blacklisted")) {
            InternalSettings.setBlacklisted(true);
            blacklisted = true;
        }
        conn.disconnect();

        // Accept SC CREATED or if a blacklisted response has been detected, accept the situation as success.
        // This is for getting out of infinite report sending loop should the device become blacklisted.
        return (responseCode == HttpsURLConnection.HTTP_CREATED || blacklisted);
    }


    /**
     * Posts the zip bytes without further compression to
     * ".../<apiKey>/<installation>/<batchID>/batch". Each failing step disconnects and throws a
     * new exception without the original message, which is only printed.
     */
    private static boolean send(byte[] data, String batchID) throws IOException, MalformedURLException {
        String contentType = "application/zip";
        String responseString = "";


        int installationNumber = Util.getInstallationNumber();
        String apiKey = InternalSettings.getApiKey();
        String endpoint = InternalSettings.getApiURLStatic();

        URL url = null;
        try {
            url = new URL(endpoint + "/" + apiKey+ "/" + installationNumber + "/" + batchID + "/batch");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }

        Log.d(TAG, "Sending to url: "+endpoint + ", batch " + batchID);
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException();
        }

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        try {
            conn.setRequestMethod("POST"); }
        catch (ProtocolException e) {
            e.printStackTrace();
            throw new IOException();
        }
        conn.setRequestProperty("Content-Type", contentType);
        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            throw new IOException();
        }
        int responseCode = 0;
        DataOutputStream output =null;
        try {
            output = new DataOutputStream(conn.getOutputStream());
            output.write(data);
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            throw new IOException();
        }

        try {
            responseCode = conn.getResponseCode();
            // The body is read only below 400, so error statuses return false instead of throwing.
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST)
                responseString = readResponse(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            throw new IOException();
        }

        if(responseString.contains("blacklisted")) {
            InternalSettings.setBlacklisted(true);
            blacklisted = true;
        }

        conn.disconnect();

        // Accept SC CREATED or if a blacklisted response has been detected, accept the situation as success.
        // This is for getting out of infinite report sending loop should the device become blacklisted.
        return (responseCode == HttpsURLConnection.HTTP_CREATED || blacklisted);
    }


    /**
     * Lines are joined without separators and decoded with the platform default charset; any read
     * failure returns "".
     */
    private static String readResponse(InputStream input) {
        String response = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder builder = new StringBuilder();
            String output;
            while ((output = reader.readLine()) != null) {
                builder.append(output);
            }
            input.close();
            response = builder.toString();

        } catch (Exception e) {
            Log.w(TAG, "Failed to read response: " + e.toString());
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        return response;
    }

    private static byte[] gzip(byte data[]) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(bos);
            // Closing the stream writes the gzip trailer, so the bytes are taken only after the
            // finally block.
            gos.write(data);
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bos.toByteArray();
    }

    /**
     * The UTF-8 bytes are compressed; the buffer starts at the string's length, and close runs
     * before toByteArray so the trailer is included.
     */
    static byte[] gzip(String instr) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(instr.length());
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(instr.getBytes("UTF-8"));
        gzip.close();
        byte[] compressed = bos.toByteArray();
        bos.close();
        return compressed;
    }
}
