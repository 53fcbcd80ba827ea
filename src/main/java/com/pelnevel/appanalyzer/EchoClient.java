/*
 * Runs a UDP round-trip latency test against one probe server and reports the outcome through a
 * LatencyListener. The constructor starts a receiver thread that resolves the server, opens the
 * socket and keeps reading replies. start() then launches a sending thread that sends echo
 * requests, interval milliseconds apart, until echoCount have gone out. Both threads share
 * rttEchoes, guarded by its own monitor, where each sent echo is recorded and later matched to its
 * reply by sequence number. The run ends when echoCount replies have been counted, when replies
 * stop for latencyMax × 1000 ms after the last send, or on an error; end() then turns the matched
 * echoes into average latency, loss, deviation and jitter in a LatencyResult.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.net.TrafficStats;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class EchoClient {
    protected static final String TAG = "EchoClient";
    DatagramSocket socket;
    /**
     * Shared between the sending thread, which appends, the receiver thread, which matches
     * replies, and processEchoes, which reads it; every access synchronizes on the list itself.
     */
    ArrayList<Echo> rttEchoes; // Echo requests for RT calculation

    /**
     * Next sequence number to hand out, starting at 0 and only incremented under the rttEchoes
     * lock, so seq also serves as the index into latenciesArray.
     */
    volatile int echoSeq = 0;

    private static final int TIMEOUT_THRESHOLD = 5000;

    protected static final int IDLE = 1;
    protected static final int UPLINKPROBING = 5;

    /**
     * Either IDLE or UPLINKPROBING; the sending thread blocks while it is not UPLINKPROBING, and
     * the receiver timeout check only acts in UPLINKPROBING.
     */
    volatile int state = IDLE;

    /**
     * Static, so the value is shared by every instance and each constructor overwrites it.
     */
    static int probePort;

    /**
     * Applied as the socket receive timeout, so the receive loop wakes at least once a second to
     * re-check receiving and the overall no-reply timeout.
     */
    private static final int PROBE_TIMEOUT_MILLIS = 1000; // 1s

    // receiver
    private static final int RECV_BUFFER = 64; // receive buffer size
    /**
     * Reused by every receive; a datagram longer than 64 bytes is truncated to fit, as
     * DatagramSocket does.
     */
    byte dataIn[] = new byte[RECV_BUFFER];

    private static final int INTERVAL_BASE = 5;

    /**
     * Monotonic milliseconds of the latest send; the receiver's no-reply timeout is measured from
     * this value.
     */
    private long lastEchoSent;
    private Context context;
    private int interval;

    private int payloadSize;

    Thread receiver;
    Thread uplinkProbingThread;

    private String probeServer;
    private InetAddress hostAddress;

    private LatencyListener latencyListener;
    private List<LatencyResult.LatencySample> duplicateEchoes;
    /**
     * One slot per expected echo, indexed by seq; -1 marks a slot with no accepted reply, and
     * calculateJitter skips those slots.
     */
    private int latenciesArray[];
    InetAddress localIPAddr = null;
    /**
     * Stays null until the first datagram of any kind arrives, then becomes true.
     */
    Boolean probeConnectivity = null;
    private int lastReceivedEchoIndex = 0;
    int echoCount = 0;
    private int echosSent = 0;
    private int echosReceived = 0;
    private int latencyMax;

    /**
     * The receiver thread is created and started from inside this constructor, so it resolves the
     * server and starts listening before start() is called.
     */
    EchoClient(Context ctx, String server, int port, int interval, int count, int latencyMax, LatencyListener latencyListener, long timestamp) {
        this.timestamp = timestamp;
        this.latencyListener = latencyListener;
        this.latencyResult = new LatencyResult();
        this.latencyMax = latencyMax;
        context = ctx;
        rttEchoes = new ArrayList<>();
        duplicateEchoes = new ArrayList<>();
        probeServer = server;
        // Must be true before receiverThread() runs, because the receiver loop exits at once while
        // this is false.
        receiving = true;
        receiver = receiverThread();
        probePort = port;
        echoCount = count;
        this.interval = interval;
        payloadSize = 0;

        // Sized from echoCount, so it relies on echoCount being assigned above.
        initializeLatenciesArray();

        Log.d(TAG, "Echo client created (+" + timestamp + "): probe server: " + server + ", port: " + probePort,
                ", timestamp: " + getISOTimeStampString());
    }

    private void initializeLatenciesArray() {
        latenciesArray = new int[echoCount];
        for (int i = 0; i < echoCount; i++) {
            latenciesArray[i] = -1;
        }
    }

    /**
     * With aquireWakelock, a partial wake lock keeps the CPU running for the test, capped at 10
     * minutes by the acquire timeout; end() releases it.
     */
    public synchronized void start(boolean aquireWakelock) {
        if (aquireWakelock) {
            Log.d(TAG, "Acquiring WakeLock");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QoEMonitor::LatencyTestWakelock");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            wakeLockAquired = true;
        }
        Log.d(TAG, "Start echos");
        // Setting this here makes the receiver's no-reply timeout also cover the time before the
        // first echo goes out.
        lastEchoSent = Time.getMonotonicTimeInMillis();
        // Set before the sending thread is created, since that thread's outer loop exits
        // immediately while sending is false.
        sending = true;
        uplinkProbingThread = uplinkProbingThread();
        // The new thread may already be waiting for this state; setState notifies it, and its
        // re-check inside the monitor means the order of the two steps does not matter.
        setState(UPLINKPROBING);
    }

    public synchronized void start() {
        start(false);
    }

    private boolean shouldTerminate = false;
    private boolean receiving = false;
    private volatile boolean sending = false;
    boolean socketConnected = false;

    private boolean wakeLockAquired = false;
    private PowerManager.WakeLock wakeLock;

    /**
     * Called from the receiver thread on completion or timeout and from reportErrorResultAndStop;
     * notifying the threads' monitors only wakes a thread blocked in wait(), not one blocked in
     * socket.receive.
     */
    private synchronized void end(boolean processEchoes) {
        Log.d(TAG, "Ending");
        // try to "wake up" the receiver so we don't have to wait for
        // socket timeout
        sending = false; // in case trigger has no effect
        // The receiver loop checks this after each receive returns or times out, so it exits
        // within about one PROBE_TIMEOUT_MILLIS period.
        receiving = false;

        if (receiver != null && receiver.isAlive()) {
            try {
                synchronized (receiver) {
                    receiver.notifyAll();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        if (uplinkProbingThread != null && uplinkProbingThread.isAlive()) {
            try {
                synchronized (uplinkProbingThread) {
                    uplinkProbingThread.notifyAll();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        if (socket != null) {
            stopUplinkProbing();
        }

        // Only end(true) computes and reports results; the error path passes false because it has
        // already delivered its own result.
        if (processEchoes) {
            processEchoes();
        }

        // True only after start(true), so a run started without the wake lock skips the release.
        if (wakeLockAquired) {
            Log.d(TAG, "Releasing WakeLock");
            wakeLock.release();
        }
    }

    int skipped = 0;

    /**
     * Does nothing in this class; addEcho calls it for each new echo while holding the rttEchoes
     * lock.
     */
    void notifyEchoSent(Echo e) {}

    /**
     * Resolves probeServer, which may throw UnknownHostException as an IOException, then tells the
     * listener the literal address and records it in the IPv4 or IPv6 field before opening a new
     * socket.
     */
    void socketRefresh() throws IOException {
        Log.d(TAG, "Socket refresh, probe Server: " + probeServer);
        hostAddress = InetAddress.getByName(probeServer);
        latencyListener.onIPAddressResolved(hostAddress.getHostAddress());

        if (hostAddress instanceof Inet4Address) {
            latencyResult.serverIPv4 = hostAddress.getHostAddress();
        } else if (hostAddress instanceof Inet6Address) {
            latencyResult.serverIPv6 = hostAddress.getHostAddress();
        }

        Log.d(TAG, hostAddress.getCanonicalHostName());

        String serverName = hostAddress.getHostName();

        // The reported name is kept only when it equals the configured server string, so a
        // reverse-lookup result that differs from it is not stored.
        if (serverName != null && !serverName.isEmpty()) {
            if (serverName.equals(probeServer)) {
                latencyResult.serverName = serverName;
            }
        }
        Log.d(TAG, serverName);
        Log.d(TAG, "Host address: " + hostAddress.getHostAddress());

        socketReconstruct();
    }

    /**
     * An unconnected socket on an ephemeral local port; it receives datagrams from any sender.
     */
    void socketReconstruct() throws SocketException {
        socket = new DatagramSocket();
        socket.setSoTimeout(PROBE_TIMEOUT_MILLIS); // for receive loop

        Log.d(TAG, "Socket reconstructed");
    }

    /**
     * notifyAll has to be called while holding the thread object's monitor, otherwise Java throws
     * IllegalMonitorStateException.
     */
    void triggerReceiver() {
        synchronized (receiver) {
            receiver.notifyAll();
        }
    }

    void triggerUplinkProbe() {
        synchronized(uplinkProbingThread) {
            uplinkProbingThread.notifyAll();
        }
    }

    /**
     * Any state other than IDLE wakes the receiver, and UPLINKPROBING also wakes the sending
     * thread waiting in uplinkProbingThread.
     */
    void setState(int s) {

        state = s;
        if (state != IDLE)
            triggerReceiver();
        if (state == UPLINKPROBING)
            triggerUplinkProbe();
    }


    private Thread receiverThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setPriority(Thread.MAX_PRIORITY);
                    // Any exception here or in socketRefresh is reported as NOT_FOUND; that path
                    // calls end(false), which clears receiving, so the loop below is then skipped.
                    android.os.Process.setThreadPriority(-20);
                    socketRefresh();
                } catch (Exception e) {
                    reportErrorResultAndStop(LatencyResult.Error.NOT_FOUND, e.toString());
                }
                while (receiving) {
                    try {
                        receiveDatagram();
                    } catch (java.io.InterruptedIOException e) { // timeout
                        Log.w(TAG, e.toString());
                        // Example: with latencyMax 3 and the last echo sent at 10,000 ms, the
                        // first receive timeout after 13,000 ms ends the run.
                        if (state == UPLINKPROBING && lastEchoSent + latencyMax*1000 < Time.getMonotonicTimeInMillis()) {
                            Log.d(TAG, "TIMEOUT, echos sent: " + echosSent + "/" + echoCount + ", echos received: " + echosReceived + "/" + echoCount);
                            // Some replies end the run with results and the rest counted as loss;
                            // no replies at all produce a NOT_RESPONDING error instead.
                            if (echosReceived > 0) {
                                end(true);
                                break;
                            } else {
                                reportErrorResultAndStop(LatencyResult.Error.NOT_RESPONDING, "No response from " + probeServer + ":" + probePort);
                                break;
                            }
                        }
                    } catch (java.io.IOException e) {
                        // A null socket also ends up here, because receiveDatagram throws a plain
                        // IOException for it.
                        reportErrorResultAndStop(LatencyResult.Error.OTHER, e.toString());
                        break;
                    }
                }
                // Closed on every exit path of the loop, so the socket lives only as long as this
                // thread.
                if (socket != null) {
                    socket.close();
                }
                Log.d("receiverThread", "exited");
            }
        };
        // A per-thread handler replaces the default one, so an uncaught exception in this thread
        // is only logged and the thread ends.
        t.setUncaughtExceptionHandler(h);
        t.start();
        return t;
    }

    private Thread uplinkProbingThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                while (sending) {
                    // The wait is on this Thread object itself, the same monitor that
                    // triggerUplinkProbe and end() notify.
                    while (state != UPLINKPROBING) {
                        Log.d("uplinkProbingThread", "State not UPLINKPROBING");
                        try {
                            synchronized (this) {
                                if (state != UPLINKPROBING) this.wait();
                            }
                        } catch (Exception e) {
                            Log.w("uplinkProbingThread", e.toString());
                        }
                    }
                    // Until the receiver thread has opened the socket, this goes straight back to
                    // the top of the loop.
                    if (socket == null) {
                        Log.d("uplinkProbingThread", "Socket is null");
                        continue;
                    }
                    // payloadSize is private and only ever set to 0, so every request carries no
                    // trailing payload.
                    sendEcho(0, payloadSize);
                    lastEchoSent = Time.getMonotonicTimeInMillis();
                    echosSent++;
                    lastEchoSent = Time.getMonotonicTimeInMillis();

                    // Example: with echoCount 5 the thread stops right after the fifth send, with
                    // no sleep after the last one.
                    if (echosSent >= echoCount) {
                        sending = false;
                        break;
                    }
                    Thread.yield();
                    try {
                        // Thread.sleep takes milliseconds, so interval is the gap in milliseconds
                        // between sends.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        Log.w(TAG + timestamp, e.toString());
                    }

                }
                Log.d("uplinkProbingThread", "exited");
            }
        };
        t.setUncaughtExceptionHandler(h);
        t.start();
        return t;
    }

    /**
     * Sets the error on the shared latencyResult and delivers it before end(false) runs, so that
     * result carries no latency figures from processEchoes.
     */
    private void reportErrorResultAndStop(LatencyResult.Error error, String message) {
        latencyResult.error = error;
        latencyResult.errorMessage = message;
        latencyResult.timestamp = getISOTimeStampString();
        latencyListener.onResult(latencyResult);
        end(false);
    }

    /**
     * The echo is recorded before the request goes out, so a fast reply always finds it; a failed
     * send is only logged and its echo later counts as lost.
     */
    void sendEcho(int reqPayload, int trailPayload) {
        Echo e = addEcho();
        boolean sent = ProbeProtocolHandler.messageRequestEcho(socket, hostAddress, probePort, e.seq, reqPayload, trailPayload);
        if (!sent) {
            Log.d("sendEcho" + timestamp, "Failed");
        }
    }

    /**
     * Each echo records its seq and a snapshot of the device-wide transmit packet and byte totals
     * from TrafficStats.
     */
    private Echo addEcho() {
        Echo e;
        synchronized (rttEchoes) {
            int seq = echoSeq++;
            e = new Echo(seq, -1,
                    TrafficStats.getTotalTxPackets(),
                    TrafficStats.getTotalTxBytes());
            rttEchoes.add(e);
            notifyEchoSent(e);
        }
        return e;
    }

    private Echo receiveEcho(ProbeProtocolHandler.EchoValue ev) {
        synchronized (rttEchoes) {
            // Searching from the newest entry back finds recent echoes first; the first entry with
            // a matching seq decides the outcome.
            for (int index = rttEchoes.size() - 1; index >= 0; index--) {
                Echo e = rttEchoes.get(index);
                if (e.seq == ev.seq) {
                    // A second reply for an echo already marked successful is recorded as a
                    // duplicate and does not change the original.
                    if (e.successful()) {
                        // Duplicate
                        addDuplicate(ev, e);
                    } else {
                        // Updates e with information from the EchoValue
                        e.received(ev, TrafficStats.getTotalRxPackets(), TrafficStats.getTotalRxBytes());
                        lastReceivedEchoIndex = index;
                    }
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Values above Integer.MAX_VALUE are stored as -1 rather than cast, since a narrowing cast
     * would wrap them.
     */
    private void addDuplicate(ProbeProtocolHandler.EchoValue ev, Echo e) {
        long rtt = ev.receivedAt - e.sentAt;
        long seq = ev.seq;
        int seqInt = -1;
        int rttInt = -1;

        if (seq <= Integer.MAX_VALUE) {
            seqInt = (int) seq;
        }

        if (rtt <= Integer.MAX_VALUE) {
            rttInt = (int) rtt;
        }

        duplicateEchoes.add(new LatencyResult.LatencySample(seqInt, rttInt));
    }

    private void processGenericEcho(Echo e) {
        Log.d(TAG + timestamp, "Generic echo");
    }

    private long timestamp;

    /**
     * Only successful echoes with an rtt inside the latencyMax bound count as received; all others
     * add to loss.
     */
    private void processEchoes() {
        Log.d(TAG + timestamp, "Processing echoes");

        double rttAvg;
        double rttSum = 0.0;
        int receivedCount = 0;

        List<Integer> latencies = new ArrayList<>();
        List<LatencyResult.LatencySample> latenciesWithSeq = new ArrayList<>();

        synchronized (rttEchoes) {
            for (Echo echo : rttEchoes) {
                if (echo.successful()) {
                    int rtt = echo.rtt();
                    // Example: with latencyMax 2, an rtt above 2,000,000 is dropped from every
                    // statistic.
                    if (rtt <= latencyMax * 1000000 && echo.seq <= Integer.MAX_VALUE) {
                        int seq = (int) echo.seq;
                        // The sending loop stops after echoCount sends, so for a positive
                        // echoCount seq runs from 0 to echoCount - 1.
                        latenciesArray[seq] = rtt;
                        rttSum += rtt;
                        latencies.add(rtt);
                        latenciesWithSeq.add(new LatencyResult.LatencySample(seq, rtt));
                        receivedCount++;
                    }
                }
            }
        }

        Log.d(TAG, "echoCount: " + echoCount + ", receivedCount: " + receivedCount);


        rttAvg = rttSum / receivedCount;
        // The variance field is filled with the mean absolute deviation from the average, not the
        // squared deviation.
        double variance = calculateMeanAverageDeviation(rttAvg, latencies);
        double jitter = calculateJitter(latenciesArray);

        // Divides by 1000 and rounds to an int, e.g. an average of 23,456 gives 23.
        latencyResult.latencyRT = (int)Math.round(rttAvg / 1000.0);
        latencyResult.latencies = latenciesWithSeq;
        latencyResult.duplicateLatencies = duplicateEchoes;
        // Example: echoCount 10 with 7 accepted replies gives (10 - 7) / 10 × 100 = 30.0.
        latencyResult.loss = round((echoCount - receivedCount) / (echoCount * 1.0) * 100.0, 2);
        latencyResult.variance = round(variance / 1000.0, 1);
        // A jitter of -1, meaning no adjacent pair, becomes -0.001 and then rounds to 0.0 at one
        // place.
        latencyResult.jitter = round(jitter / 1000.0, 1);
        latencyResult.timestamp = getISOTimeStampString();

        latencyListener.onResult(latencyResult);
    }

    /**
     * BigDecimal.valueOf goes through the double's decimal string, so 2.345 rounds HALF_UP to 2.35
     * at two places.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Example: latencies 100 and 300 with average 200 give (100 + 100) / 2 = 100; an empty list
     * gives 0.
     */
    private double calculateMeanAverageDeviation(double avgLatency, List<Integer> latencies) {
        double distanceSum = 0;

        for(int i = 0; i < latencies.size(); i++) {
            distanceSum += Math.abs(latencies.get(i) - avgLatency);
        }

        return  latencies.size() > 0 ? (distanceSum / latencies.size()) : 0;
    }

    /**
     * Only adjacent slots that both hold a positive latency count; e.g. 100, -1, 300, 250 yields
     * one pair (300, 250) and a jitter of 50.
     */
    private double calculateJitter(int[] latenciesArray) {
        double jitter = -1;
        int count = 0;
        int sum = 0;

        for(int i = 1; i < latenciesArray.length; i++) {
            int previousLatency = latenciesArray[i - 1];
            int latency = latenciesArray[i];

            if(previousLatency > 0 && latency > 0) {
                int difference = Math.abs(previousLatency - latency);
                sum += difference;
                count++;
            }
        }

        if(count > 0) {
            jitter = (sum) / (count * 1.0);
        }

        return jitter;
    }

    /**
     * Gives the listener each matched reply as it arrives; e is null when no sent echo had the
     * reply's seq.
     */
    private void processUplinkProbingEcho(Echo e) {
        if (e == null) {
            Log.d(TAG + timestamp, "RTT: " + null);
            return;
        }
        latencyListener.onMeasurement(e.rtt(), (int)e.seq);
    }

    InetAddress getProbeServerAddr() {
        return hostAddress;
    }

    synchronized void stopProbing() {
        if (state == UPLINKPROBING) {
            stopUplinkProbing();
        }
    }

    public synchronized void stopUplinkProbing() {}

    // for timeout
    private void receiveDatagram() throws IOException {

        DatagramPacket packIn = new DatagramPacket(dataIn, dataIn.length);
        if (socket == null) {
            throw new java.io.IOException();
        }
        socket.receive(packIn);
        // Set by any datagram, even one that is not an echo reply.
        probeConnectivity = true;
        processDatagram(packIn);
    }

    private void processDatagram(DatagramPacket packIn) {
        Object result = ProbeProtocolHandler.processIncoming(socket, packIn);

        if (result instanceof ProbeProtocolHandler.EchoValue) {
            Echo e = receiveEcho((ProbeProtocolHandler.EchoValue) result);
            processUplinkProbingEcho(e);
            echosReceived++;

            // An echoCount of 0 turns off the count-based end; every EchoValue counts toward
            // echosReceived, including duplicates and unmatched ones.
            if (echoCount != 0) {
                if (echosReceived >= echoCount) {
                    Log.d(TAG, "Ending (process datagram)");
                    end(true);
                }
            }
        } else if (result instanceof ProbeProtocolHandler.RequestResponse) {
            Log.d(TAG, "RequestResponse");
            ProbeProtocolHandler.EchoValue ev = new ProbeProtocolHandler.EchoValue();
            ev.srvReceiveTimestamp = ((ProbeProtocolHandler.RequestResponse)result).srvSendTimestamp;
            // The local arrival time is taken here in microseconds, because this message is turned
            // into an EchoValue locally.
            ev.receivedAt = Time.getMonotonicTimeInMicros();
            // A response without a sequence number cannot be matched to a sent echo, so it is
            // dropped.
            if (((ProbeProtocolHandler.RequestResponse) result).seq == null) return;
            ev.seq = ((ProbeProtocolHandler.RequestResponse) result).seq;
            Echo e = receiveEcho(ev);
            processGenericEcho(e);
        } else if (result instanceof Integer || result instanceof Boolean) {} // Ignore message

    }

    Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.w(TAG, "Uncaught exception " + timestamp + ":\n" + ex.toString());
        }
    };

    private LatencyResult latencyResult;

    private String getISOTimeStampString() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between the threads; the output is local time with milliseconds and a
        // numeric offset such as +0100.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return df.format(new Date());
    }
}
