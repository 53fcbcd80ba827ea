/*
 * Runs a UDP measurement client that asks a server for trains of downlink probes and sends its own
 * echo requests, both to time round trips and to probe the uplink. A receiver thread blocks on the
 * socket and passes each datagram to ProbeProtocolHandler. It routes the parsed result to probe or
 * echo handling, which measures one-way delays relative to a session minimum, estimates bandwidth
 * and notifies the registered ProbeListeners. A second thread sends batches of echoes while the
 * state is UPLINKPROBING. Both threads are steered by the volatile state field: setState wakes
 * them, receive timeouts resend requests or fall back to IDLE, and close ends both by setting the
 * closed flag.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Both worker threads are started by the constructor, so an instance starts receiving as soon as
 * it exists and must be ended with close.
 */
class ProbeClient {

    protected static final String TAG = "ProbeClient";
    /**
     * Client states: IDLE sleeps, PROBEREQUESTED has sent a probe request and awaits probes,
     * DOWNLINKPROBING is receiving probes, SINGLES awaits the reply to a single echo, and
     * UPLINKPROBING lets the uplink thread send echo batches.
     */
    protected static final int IDLE = 1;
    protected static final int PROBEREQUESTED = 2;
    protected static final int DOWNLINKPROBING = 3;
    protected static final int SINGLES = 4;
    protected static final int UPLINKPROBING = 5;
    /**
     * Read timeout of the socket; each expiry runs the receiver loop's timeout branch for the
     * current state.
     */
    private static final int PROBE_TIMEOUT_MILLIS = 5000;
    private static final int PAYLOAD_MAXIMUM = 400;
    /**
     * Size of the shared receive buffer; DatagramSocket.receive drops any bytes of a longer
     * datagram past this length.
     */
    private static final int RECV_BUFFER = 64;

    /**
     * Serves as the step in getAdjustedDownInterval, as the starting interval after clear, and as
     * the minimum receive separation in the downlink cross-traffic check.
     */
    private static final int INTERVAL_BASE = 5;
    /**
     * Wall-clock milliseconds after the last probe request at which keepAlive sends the request
     * again; REQUEST_TIMEOUT is the shorter limit that applies while still in PROBEREQUESTED.
     */
    private static final int KEEP_ALIVE = 3000;
    private static final int REQUEST_TIMEOUT = 2000;
    static final int PROBE_PORT = 4500;
    static final int DELAYMARGIN = 0;

    /**
     * Total bytes that forceRRCTransition sends, split into echo requests of at most
     * PAYLOAD_MAXIMUM bytes each.
     */
    private static final int forceTransitionPayload = 1024;
    /**
     * processDatagram multiplies this by 1000 and compares it with monotonic microseconds, so the
     * threshold is 1,000,000 µs.
     */
    private static final long STOPRETRYTHRESHOLD = 1000;                        // milliseconds
    private static final int MAX_SEQUENCE_START = 2147483647;
    /**
     * Static, and assigned from InternalSettings each time an instance is constructed; connect
     * uses it.
     */
    static int probePort;
    /**
     * During uplink probing, socket timeouts that go on this long after the last sent batch put
     * the client back in IDLE.
     */
    private static final int RTT_FAILURE_TIMEOUT = 10 * 1000;

    /**
     * Sent echoes in send order, guarded by locking the list itself; each reply is matched to its
     * entry by seq.
     */
    ArrayList<Echo> rttEchoes;
    /**
     * Received downlink probes in arrival order, guarded by locking the list itself.
     */
    ArrayList<Probe> series;
    volatile long echoSeq = 0;

    DatagramSocket socket;
    volatile int state = IDLE;

    /**
     * One buffer reused for every receive; only the receiver thread reads into it.
     */
    byte[] dataIn = new byte[RECV_BUFFER];

    final Thread receiver;
    final Thread uplinkProbingThread;
    InetAddress localIPAddr = null;
    /**
     * Session baselines: the relative offsets come from the first echo or probe of a session, and
     * the minimums start at 0 and drop as lower relative delays arrive; clear sets all of them
     * back to null.
     */
    private Long lastMonotonicTimeOffset = null;
    private Long lastSessionDownlinkRelativeOffset = null;
    private Long lastSessionDownlinkMinimumRelativeOWD = null;
    private Long lastSessionUplinkRelativeOffset = null;
    private Long lastSessionUplinkMinimumRelativeOWD = null;

    /**
     * Latest delay above the session minimum, which the /1000 conversions elsewhere treat as
     * microseconds; it drives the choice of probing interval.
     */
    private volatile int currentDelay = 0;
    private volatile int currentInterval = INTERVAL_BASE;
    private int currentBatchCount = 1;
    private int currentPayload = 0;
    private Probe lastProbe = null;
    private ArrayDeque<Echo> requestEchoes = new ArrayDeque<>();
    /**
     * Wall-clock milliseconds of the last probe request, read by keepAlive.
     */
    private long lastRequestStart = 0;
    /**
     * Monotonic microseconds at which the last session stopped, read in processDatagram.
     */
    private long lastSessionStop;
    private InetAddress hostAddress;
    private Context context;
    private ArrayList<ProbeListener> probeListeners = new ArrayList<>();
    private volatile int currentUplinkProbingInterval;
    private int currentUplinkProbingBatchCount = 1;
    private int currentUplinkProbingPayloadSize;
    private volatile double topDownlinkSpeed;
    private volatile double topUplinkSpeed;

    private String probeServer;
    private long lastRttTimeoutStart;

    /**
     * Null means unknown; it becomes true when any datagram arrives and false after a timeout
     * while still unknown, and connect sets it back to null if the local address has changed.
     */
    Boolean probeConnectivity = null;

    /**
     * Wi-Fi always gets 15 ms; otherwise the last mobile network type looks up a floor in the
     * table, and types not listed get 50 ms. Both interval helpers use this value as their lower
     * bound.
     */
    private static int getMinimalInterval() {
        if (NetInfo.wifiConnected) {
            return  15;  // wifi 15ms ~ 67 req/s
        }
        // minimal probing interval in ms per network type
        switch (NetInfo.getLastNetworkType()) {
            case 1:
                return 250;
            case 2:
                return 160;
            case 3:
                return 120;
            case 4:
                return 250;
            case 5:
                return 80;
            case 6:
                return 80;
            case 7:
                return 250;
            case 8:
                return 50;
            case 9:
                return 40;
            case 10:
                return 40;
            case 11:
                return 250;
            case 12:
                return 80;
            case 13:
                return 15;
            case 14:
                return 80;
            case 15:
                return 30;
            case 20:
                return 15;
        }
        return 50;
    }

    /**
     * The threads start before probePort is read; the receiver's first step only resolves the host
     * and builds the socket, and the socket is connected to probePort later, in connect.
     */
    ProbeClient(Context context, String host) {
        Log.d(TAG,host);

        this.context = context;
        series = new ArrayList<Probe>();
        rttEchoes = new ArrayList<Echo>();
        probeServer = host;
        receiver = this.receiver();
        uplinkProbingThread = this.uplinkProbing();
        probePort = InternalSettings.getProbePort();
        Log.d(TAG,"probe server: " + host + ", port: " + probePort);
    }

    /**
     * Adding a listener that is already registered does nothing, so each listener is called once
     * per event.
     */
    void addListener(ProbeListener p) {
        synchronized (probeListeners) {
            if (!probeListeners.contains(p)) {
                probeListeners.add(p);
            }
        }
    }

    void removeListener(ProbeListener p) {
        synchronized (probeListeners) {
            probeListeners.remove(p);
        }
    }

    void removeListeners() {
        synchronized (probeListeners) {
            probeListeners.clear();
        }
    }

    /**
     * Reports only when the echo exists and succeeded, an address is present and the server UTC
     * time is nonzero. Half of rtt() is taken off the server time, so 1,000,000 with an rtt() of
     * 40 becomes 999,980.
     */
    void notifyInfo(Echo e, String ipaddr, long srvUtcTimestamp) {
        if(srvUtcTimestamp != 0 && e != null && e.successful() && ipaddr != null) {
            srvUtcTimestamp -= e.rtt() / 2;
            synchronized (probeListeners) {
                for(ProbeListener pl : probeListeners) {
                    pl.onInfoUpdate(ipaddr, hostAddress.getHostAddress(), srvUtcTimestamp);
                }
            }
        }
    }

    void notifyProbeRequestDenied() {
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                pl.onProbeRequestDenied();
            }
        }
    }

    /**
     * Pairs this echo with the latest one sent before it and, if both succeeded, updates
     * currentDelay from the uplink delay above the minimum. An estimate is reported only when this
     * delay is larger than the send gap, the earlier echo was also delayed and both share a
     * network type. Example: 6000 bytes and 5 packets sent between them gives 4 packets after
     * subtracting the echo itself, 1500 bytes per packet, above 500, so the server receive gap
     * becomes the duration.
     */
    void notifyEchoReceived(Echo e) {
        Echo ep = e.getPreviousEcho();
        if(e.successful() && ep != null && ep.successful()) {
            long probeRcvSeparation = (e.evalue.srvReceiveTimestamp - ep.evalue.srvReceiveTimestamp);
            long probeSntSeparation = e.sentAt - ep.sentAt;

            currentDelay = (int)e.getRelativeToMinimumUplinkOWD();
            if (e.getRelativeToMinimumUplinkOWD() > probeSntSeparation + DELAYMARGIN && ep.getRelativeToMinimumUplinkOWD() > 0 && ep.isComparableTo(e)) {
                long bytes = e.sntByteCounter - ep.sntByteCounter;
                long pkts = (e.sntPacketCounter - ep.sntPacketCounter) - 1;
                // A pair with no bytes, no packets, a send gap of zero or less, or at most 500
                // bytes per packet gives no estimate.
                if (bytes <= 0 || pkts <= 0 || probeSntSeparation <= 0 || bytes / pkts <= 500) {
                } else {
                    notifyUplinkBWEstimateCalculated(bytes, probeRcvSeparation, e.getNetworkType());
                }
            }
        }
        // Listeners get every echo, whether or not an estimate was produced.
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                    pl.onEchoReceived(e);
            }
        }
    }

    /**
     * How many earlier probes to skip when choosing the one to compare with; it grows each time a
     * pair is rejected, and drops back to 0 after an estimate or after a pair that was not
     * delayed.
     */
    int skipped = 0;

    /**
     * Compares the probe with an earlier one chosen through skipped, updates currentDelay and may
     * report a downlink estimate. The byte and packet counters were read just before the datagram
     * was parsed.
     */
    void notifyProbeReceived(Probe p) {
        Probe pr = p.getPreviousProbe(skipped);
        if(pr != null) {
            long probeRcvSeparation = (p.pvalue.receivedAt - pr.pvalue.receivedAt);
            long probeSntSeparation = (p.pvalue.srvSendTimestamp - pr.pvalue.srvSendTimestamp);

            currentDelay = (int) p.getRelativeToMinimumOWD();

            // Example: with an interval of 50 ms and a delay of 200,000 µs, 200 > 150, so a new
            // probe request is forced at once.
            if (currentInterval >= 20 && currentDelay / 1000 > currentInterval * 3) {
                // RRC state demotion prevention
                keepAlive(true);
            }

            // An estimate needs this probe's delay above the minimum to exceed the receive gap,
            // the earlier probe to also be delayed, and both to share a network type.
            if (p.getRelativeToMinimumOWD() > probeRcvSeparation + DELAYMARGIN && pr.getRelativeToMinimumOWD() > 0 && pr.isComparableTo(p)) {
                long bytes = p.byteCounter - pr.byteCounter;
                // Probes passed over by skipping are taken off the packet count so that they do
                // not lower the bytes-per-packet figure.
                long pkts = (p.packetCounter - pr.packetCounter) - skipped;
                // Example: 1000 bytes over 4 packets is 250 per packet, so the pair is rejected
                // and the next probe reaches one further back; 3000 over 4 is 750, so an estimate
                // is reported.
                if (bytes <= 0 || pkts <= 0 || probeRcvSeparation <= 0 || bytes / pkts <= 500) {
                    skipped++;
                } else {
                    skipped = 0;
                    notifyDownlinkBWEstimateCalculated(bytes, probeRcvSeparation, p.getNetworkType());
                }
            } else {
                skipped = 0;
            }
        }
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                pl.onProbeReceived(p,state);
            }
        }
    }

    void notifyEchoSent(Echo e) {
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                pl.onEchoSent(e);
            }
        }
    }

    void notifyDownlinkBWEstimateCalculated(long bytes, long duration, int nettype) {
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                pl.onDownlinkBandwidthEstimateCalculated(bytes, duration,nettype);
            }
        }
    }

    void notifyUplinkBWEstimateCalculated(long bytes, long duration, int nettype) {
        synchronized (probeListeners) {
            for(ProbeListener pl : probeListeners) {
                pl.onUplinkBandwidthEstimateCalculated(bytes, duration,nettype);
            }
        }
    }

    /**
     * Looks the server name up again on every refresh, so a changed address is picked up when the
     * socket is rebuilt.
     */
    void socketRefresh() throws IOException {
        hostAddress = InetAddress.getByName(probeServer);
        socketReconstruct();
    }

    /**
     * Always replaces the socket with a new, unconnected one, so the next connect call connects it
     * again; a failure to close the old socket is only logged.
     */
    void socketReconstruct() throws SocketException {
        if(socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to close socket when reconstructing:\n" + e.toString());
            }
        }
        socket = new DatagramSocket();
        socket.setSoTimeout(PROBE_TIMEOUT_MILLIS);
    }

    /**
     * The closed flag is set first so that both loops exit once woken; any pending probing session
     * is stopped while the socket is still open, and closing the socket ends a blocked receive
     * with an exception.
     */
    synchronized void close() {
        closed = true;
        if(receiver != null && receiver.isAlive()) {
            try {
                triggerReceiver();
            } catch (Exception e) {
            }
            receiver.interrupt();
        }
        if(uplinkProbingThread != null && uplinkProbingThread.isAlive()) {
            try {
                triggerUplinkProbe();
            } catch (Exception e) {
            }
            uplinkProbingThread.interrupt();
        }
        // A stop request can only go out on the socket, so it is sent before the socket is closed.
        if(socket != null) {
            if (state==DOWNLINKPROBING) {
                stopDownlinkProbing();
            } else if (state==UPLINKPROBING) {
                stopUplinkProbing();
            }
            socket.close();
        }
    }

    /**
     * Searches newest first and returns the latest probe with that sequence number, or null.
     */
    private Probe getProbeWithSeq(long pvalue) {
        for(int i = series.size() -1; i>=0; i--) {
            if (series.get(i).pvalue.seq == pvalue) {
                return series.get(i);
            }
        }
        return null;
    }

    /**
     * The receiver thread waits on its own Thread object, so calling notifyAll on that object ends
     * its wait.
     */
    void triggerReceiver() {
        synchronized (receiver) {
            receiver.notifyAll();
        }
    }

    void triggerUplinkProbe() {
        synchronized (uplinkProbingThread) {
            uplinkProbingThread.notifyAll();
        }
    }

    /**
     * Any state other than IDLE wakes the receiver, and UPLINKPROBING also wakes the uplink
     * thread, which waits until it sees that state.
     */
    void setState(int s) {
        state = s;
        if (state != IDLE)
            triggerReceiver();
        if (state == UPLINKPROBING)
            triggerUplinkProbe();
    }

    public int getState() {
        return state;
    }

    /**
     * Refuses, returning false, while uplink probing; otherwise it requests probes at an interval
     * derived from the current delay.
     */
    public synchronized boolean startDownlinkProbing(int count, int payloadSize) {
        if (state == UPLINKPROBING) {
            return false;
        }
        requestProbe(getAdjustedDownInterval(currentDelay), count, payloadSize);
        return true;
    }

    /**
     * Stops downlink probing first, because only one direction runs at a time. The batch settings
     * are stored before setState wakes the uplink thread, so the thread reads the new values.
     */
    public synchronized void startUplinkProbing(int count, int payloadSize) {
        connect();
        if (state == DOWNLINKPROBING) {
            stopDownlinkProbing();
        }
        currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay);
        currentUplinkProbingBatchCount = count;
        currentUplinkProbingPayloadSize = payloadSize;
        setState(UPLINKPROBING);
    }

    private boolean closed = false;

    /**
     * Repeats the last batch count and payload, with the interval worked out again from the
     * current delay.
     */
    private synchronized void requestProbe() {
        requestProbe(getAdjustedDownInterval(currentDelay), currentBatchCount, currentPayload);
    }

    /**
     * Every request is recorded as an echo, so the server's response yields a round-trip time; the
     * requested values become the current settings that keepAlive reuses.
     */
    synchronized void requestProbe(int interval, int batchCount, int payloadSize) {
        connect();
        Echo e = addEcho();
        // The echo's seq goes with the request, and processDatagram uses it to match the
        // RequestResponse back to this echo.
        ProbeProtocolHandler.messageRequestProbe(socket, interval, batchCount, payloadSize, 9000, e.seq);
        currentInterval = interval;
        currentBatchCount = batchCount;
        currentPayload = payloadSize;
        lastRequestStart = Time.getWallClockTimeInMillis();
        if (state != DOWNLINKPROBING) {
            setState(PROBEREQUESTED);  // Set state only if not already downlink probing
        }
    }

    /**
     * Loops on receiveDatagram until interrupted or closed, handling each failure according to the
     * current state.
     */
    private Thread receiver()  {
        Thread t = new Thread() {
            public void run(){
                setName("ProbeClient:receiver");
                try {
                    setPriority(Thread.MAX_PRIORITY);
                    // Raises the thread to -20, the top of the Linux nice range that
                    // setThreadPriority uses.
                    android.os.Process.setThreadPriority(-20);
                    socketRefresh();
                } catch (Exception e) {
                    Log.w(TAG, "Socket refresh exception:\n" + e.toString());
                }
                while(!Thread.currentThread().isInterrupted() && !closed) {
                    try {
                        receiveDatagram();
                    } catch (InterruptedIOException e) {
                        // Request or downlink probing timeout
                        if (state == PROBEREQUESTED || state == SINGLES) {
                            // With no reply after a request or a single echo, the socket is
                            // rebuilt and reconnected; the probe request is sent again only in
                            // PROBEREQUESTED.
                            try {
                                socketRefresh();
                                connect();
                                if (state == PROBEREQUESTED) {
                                    requestProbe();
                                }  // do not requestProbe() at SINGLES state.
                            } catch (Exception ee) {
                                Log.w(TAG, "Socket refresh / connect / probe request exception:\n" + ee.toString());
                            }
                            if (probeConnectivity == null) {
                                probeConnectivity = false;
                            }
                        } else if (state == UPLINKPROBING) {
                            if (probeConnectivity == null) {
                                probeConnectivity = false;
                            }
                            // lastRttTimeoutStart is set by the uplink thread after each batch, so
                            // uplink probing ends only after ten seconds in which batches were
                            // sent but nothing came back.
                            if (lastRttTimeoutStart+RTT_FAILURE_TIMEOUT < Time.getMonotonicTimeInMillis()) {
                                setState(IDLE);
                            }
                    } else if (state == IDLE) {
                            // While IDLE, the thread sleeps on itself until setState or close
                            // wakes it.
                            synchronized(this) {
                                try {
                                    Log.d(TAG, "Receiver thread waiting 1...");
                                    wait();
                                    if (closed) {
                                        Log.d(TAG, "Receiver thread: probe client closed 1...");
                                        break;
                                    } else {
                                        Log.d(TAG, "Receiver thread continuing 1");
                                    }
                                } catch (InterruptedException ee) {
                                }
                            }
                        }

                    } catch (IOException e) {
                        // Covers other I/O errors, including the exception raised when close shuts
                        // the socket and the one receiveDatagram throws when there is no socket.
                        Log.w(TAG, "Receive IO exception:\n" + e.toString());
                        if (closed) {
                            break;
                        } else {
                            try {
                                // Waits until setState or close wakes it, then rebuilds and
                                // reconnects the socket before receiving again.
                                synchronized(this) {
                                    Log.d(TAG, "Receiver thread waiting 2...");
                                    wait();
                                    if (closed) {
                                        Log.d(TAG, "Receiver thread: probe client closed 2...");
                                        break;
                                    } else {
                                        Log.d(TAG, "Receiver thread continuing 2");
                                    }
                                }
                                socketRefresh();
                                connect();
                            } catch (Exception ee) {
                                Log.w(TAG, "Socket refresh / connect exception:\n" + ee.toString());
                            }
                        }

                    }
                }
                Log.d(TAG, "receiver thread exited");
            }
        };
        t.start();
        return t;
    }

    /**
     * Example: the 1024 bytes go out as echo requests of 400, 400 and 224 bytes, all with seq 0.
     */
    private void forceRRCTransition() {
        int sent = 0;
        while(sent < forceTransitionPayload) {
            int toBeSent = Math.min(PAYLOAD_MAXIMUM, forceTransitionPayload - sent);
            ProbeProtocolHandler.messageRequestEcho(socket, 0, toBeSent, toBeSent);
            sent += toBeSent;
        }
    }

    /**
     * The very first echo after a clear, if it asks for no request payload, gets 12 bytes instead;
     * an idle client moves to SINGLES until the reply arrives.
     */
    void sendEcho(int reqPayload, int trailPayload) {
        connect();
        if (rttEchoes.isEmpty()) {
            if (reqPayload == 0) {
                reqPayload = 12;
            }
        }
        if (state == IDLE) {
            setState(SINGLES);
        }
        Echo e = addEcho();
        ProbeProtocolHandler.messageRequestEcho(socket, e.seq, reqPayload, trailPayload);
    }

    /**
     * Sequence numbers increase by one per echo under the list lock, and the current transmit
     * counters are stored with each echo. Listeners are called while the lock is still held.
     */
    private Echo addEcho() {
        synchronized(rttEchoes) {
            long seq = echoSeq++;
            Echo e = new Echo(seq, state, InterfaceStats.getTotalTxPackets(), InterfaceStats.getTotalTxBytes());
            rttEchoes.add(e);
            notifyEchoSent(e);
            return e;
        }
    }

    /**
     * Math.random is in [0, 1), so the result ranges from 1 to MAX_SEQUENCE_START inclusive.
     */
    private long getRandomSequenceNumber() {
        return (long) (Math.random() * MAX_SEQUENCE_START) + 1;
    }

    /**
     * Waits while the state is not UPLINKPROBING, then sends one batch of echoes per interval
     * until closed or interrupted.
     */
    private Thread uplinkProbing()  {
        Thread t = new Thread() {
            public void run(){
                setName("ProbeClient:uplinkProbing");
                while(!Thread.currentThread().isInterrupted() && !closed) {
                    // Checking the state again after each wake-up means a notify for any other
                    // state puts the thread back to sleep.
                    while (state != UPLINKPROBING && !closed) {
                        // Wait for the UPLINKPROBING state
                        try {
                            synchronized (this) {
                                Log.d(TAG, "UplinkProbing thread waiting...");
                                wait();
                                if (closed) {
                                    Log.d(TAG, "UplinkProbing thread: probe client closed");
                                    break;
                                } else {
                                    Log.d(TAG, "UplinkProbing thread continuing");
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (closed) {
                        break;
                    }

                    // The request payload is 0 so that the echoes carry mostly trailing payload of
                    // the set size.
                    for (int i = 0; i < currentUplinkProbingBatchCount; i++) {
                        sendEcho(0, currentUplinkProbingPayloadSize);
                    }
                    // Marks the latest batch time that the receiver's ten-second timeout check
                    // counts from.
                    lastRttTimeoutStart = Time.getMonotonicTimeInMillis();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Thread.yield();
                    }
                    try {
                        currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay);
                        // Sleeps until the next multiple of the interval on the monotonic clock:
                        // with an interval of 80 at time 1234, 1234 % 80 = 34, so it sleeps 46 ms
                        // and wakes at 1280.
                        Thread.sleep(currentUplinkProbingInterval - (Time.getMonotonicTimeInMillis() % currentUplinkProbingInterval));
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Uplink probing thread interrupted:\n"+e.toString());
                    }

                }
                Log.d(TAG, "Uplink probing thread exited");
            }
        };
        t.start();
        return t;
    }


    /**
     * Searches newest first for the sent echo with the reply's seq, stores the reply with the
     * receive counters and records its index for the uplink cross-traffic check; returns null when
     * no echo matches.
     */
    private Echo receiveEcho(ProbeProtocolHandler.EchoValue ev) {
        synchronized(rttEchoes) {
            for(int i = rttEchoes.size() - 1; i>= 0; i--) {
                if (rttEchoes.get(i).seq == ev.seq) {
                    rttEchoes.get(i).received(ev, InterfaceStats.getTotalRxPackets(), InterfaceStats.getTotalRxBytes());
                    lastReceivedEchoIndex = i;
                    return rttEchoes.get(i);
                }
            }
            return null;
        }
    }

    /**
     * The first echo of a session sets both relative offsets, so its own relative delays are about
     * 0 and the minimums start there. Later echoes can only lower a minimum; for example, a later
     * relative delay of -300 makes the minimum -300.
     */
    private void processGenericEcho(Echo e) {
        if (e == null) {
            return;
        }
        try {
            if (lastSessionDownlinkRelativeOffset == null) {
                lastSessionDownlinkRelativeOffset = calculateDownlinkRelativeTimeOffset(e);
                lastSessionDownlinkMinimumRelativeOWD = 0L;
            } else if (e.getRelativeDownlinkOWD() < lastSessionDownlinkMinimumRelativeOWD) {
                lastSessionDownlinkMinimumRelativeOWD = e.getRelativeDownlinkOWD();
            }
            if (lastSessionUplinkRelativeOffset == null) {
                lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(e);
                lastSessionUplinkMinimumRelativeOWD = 0L;
            } else if (e.getRelativeUplinkOWD() < lastSessionUplinkMinimumRelativeOWD) {
                lastSessionUplinkMinimumRelativeOWD = e.getRelativeUplinkOWD();
            }

            notifyEchoReceived(e);
            // state update logic: if single echoes and an echo is received -> idle
            if (state == SINGLES) {
                setState(IDLE);
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    /**
     * Index in rttEchoes of the latest matched reply; it is set back to 0 by clear.
     */
    private int lastReceivedEchoIndex = 0;

    /**
     * During uplink probing, the first reply only sets the uplink baseline; every later reply can
     * lower the minimum and runs the cross-traffic check.
     */
    private void processUplinkProbingEcho(Echo e) {
        if (e == null) {
            return;
        }
        if (lastSessionUplinkRelativeOffset == null) {
            lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(e);
            lastSessionUplinkMinimumRelativeOWD = 0L;
        } else {
            if (e.getRelativeUplinkOWD() < lastSessionUplinkMinimumRelativeOWD) {
                lastSessionUplinkMinimumRelativeOWD = e.getRelativeUplinkOWD();
            }
            stopEchoingIfCrossTrafficIsNotGood();
        }

        notifyEchoReceived(e);
    }

    /**
     * Estimates the server clock minus the client clock: the server receive time plus its
     * processing offset plus half the round trip, minus the client receive time; it is 0 when the
     * echo failed.
     */
    private double getMonotonicTimeOffset(Echo e) {
        if (!e.successful()) {
            return 0;
        }
        return (e.evalue.srvReceiveTimestamp
        + e.evalue.srvProcessingOffset
        + getDownlinkOWDfromRtt(e.rtt())
        -e.receivedAt);
    }

    private double getDownlinkOWDfromRtt(int rtt) {
        return ((double)rtt) / 2;
    }

    /**
     * Server send time minus client receive time; later probes are measured relative to this first
     * value.
     */
    private Long calculateDownlinkRelativeTimeOffset(Probe p) { // Server timestamp - client timestamp
        return (p.pvalue.srvSendTimestamp - p.pvalue.receivedAt);
    }

    private Long calculateDownlinkRelativeTimeOffset(Echo e) { // Server timestamp - client timestamp
        return (e.evalue.srvReceiveTimestamp - e.receivedAt);
    }

    /**
     * Uses the opposite sign to the downlink offset: client send time minus server receive time.
     */
    private Long calculateUplinkRelativeTimeOffset(Echo e) { // Client timestamp - server timestamp
        return (e.sentAt - e.evalue.srvReceiveTimestamp);
    }

    /**
     * Sends the probe request again when forced, when 3000 ms have passed since the last one, or
     * when the client is still in PROBEREQUESTED 2000 ms after it.
     */
    public void keepAlive(boolean force) {
        if (force
                || lastRequestStart + KEEP_ALIVE < Time.getWallClockTimeInMillis()
                || (state == PROBEREQUESTED && lastRequestStart + REQUEST_TIMEOUT < Time.getWallClockTimeInMillis())) {
            currentInterval = getAdjustedDownInterval(currentDelay);
            requestProbe(currentInterval, currentBatchCount, currentPayload);
        }
    }

    /** Returns the downlink probing interval
     *
     * @param currentDelay
     * @return interval in msec
     */
    private static int getAdjustedDownInterval(int currentDelay) {
        // Example: a delay of 2,000,000 µs gives 2000 / 10 * 5 = 1000 ms; a delay of 30,000 gives
        // 15, which the floor of 50 raises to 50.
        return Math.max(getMinimalInterval(), currentDelay / 1000 / 10 * INTERVAL_BASE);
    }

    private static int getAdjustedUpInterval(int currentDelay) {
        // Example: a delay of 2,000,000 µs gives 2000 / 2 = 1000 ms, and smaller delays are raised
        // to the network floor.
        return Math.max(getMinimalInterval(), currentDelay / 1000 / 2);
    }

    /**
     * Does nothing until both the socket and the host address exist, or when already connected.
     * After connecting, a changed local address sets probeConnectivity back to unknown.
     */
    void connect() {
        if(socket != null && hostAddress != null && !socket.isConnected()) {
            socket.connect(hostAddress, probePort);
            if(probeConnectivity != null) {
                if(localIPAddr == null || !localIPAddr.equals(socket.getLocalAddress())) {
                    probeConnectivity = null;
                }
            }
            localIPAddr = socket.getLocalAddress();
        }
    }
    InetAddress getProbeServerAddr() {
        return hostAddress;
    }

    /**
     * Stops whichever direction is running; in any other state it does nothing.
     */
    synchronized void stopProbing() {
        if (state == DOWNLINKPROBING) {
            stopDownlinkProbing();
        } else if (state == UPLINKPROBING) {
            stopUplinkProbing();
        }
    }

    public synchronized void stopUplinkProbing() {
        stopUplinkSession();
        setState(IDLE);
    }

    /**
     * A request whose values are all 0 asks the server to stop sending probes.
     */
    public synchronized void stopDownlinkProbing() {
        stopDownlinkSession();
        ProbeProtocolHandler.messageRequestProbe(socket, 0, 0, 0, 0,0);
        setState(IDLE);
    }

    /**
     * Blocks for up to the socket timeout. Any datagram that arrives marks the server as reachable
     * before the datagram is parsed.
     */
    private void receiveDatagram() throws IOException {
        if(closed) return;
        DatagramPacket packIn = new DatagramPacket(dataIn, dataIn.length);
        if (socket != null) {
            socket.receive(packIn);
            probeConnectivity = true;
            processDatagram(packIn);
        } else {
            throw new IOException();
        }
    }

    /**
     * Reads the receive counters before parsing and dispatches the result by type: probes, echo
     * replies, or responses to probe requests.
     */
    private void processDatagram(DatagramPacket packIn) {
        long packets = InterfaceStats.getTotalRxPackets();
        long bytes = InterfaceStats.getTotalRxBytes();
        Object result = ProbeProtocolHandler.processIncoming(socket, packIn);
        if (result instanceof ProbeProtocolHandler.ProbeValue) {
            // Probes that arrive when none are expected, more than 1,000,000 µs after the last
            // session stop, make the client send a stop request, but the probe is still processed.
            if (state != PROBEREQUESTED && state != DOWNLINKPROBING && (lastSessionStop + STOPRETRYTHRESHOLD * 1000) < Time.getMonotonicTimeInMicros()) {
                stopDownlinkProbing();
            }
            Probe p =  new Probe((ProbeProtocolHandler.ProbeValue) result, packets, bytes);
            processProbe(p);
        } else if (result instanceof ProbeProtocolHandler.EchoValue) {
            Echo e = receiveEcho((ProbeProtocolHandler.EchoValue) result);
            notifyInfo(e, ((ProbeProtocolHandler.EchoValue) result).ipaddr, ((ProbeProtocolHandler.EchoValue) result).srvUtcTimestamp);
            if (state == UPLINKPROBING) {
                processUplinkProbingEcho(e);
            } else {
                processGenericEcho(e);
            }
        } else if (result instanceof ProbeProtocolHandler.RequestResponse) {
            // A request response is handled as an echo reply, timed with the server send time and
            // the local monotonic receive time.
            ProbeProtocolHandler.EchoValue ev = new ProbeProtocolHandler.EchoValue();
            ProbeProtocolHandler.RequestResponse requestResponse = ((ProbeProtocolHandler.RequestResponse) result);
            ev.srvReceiveTimestamp = requestResponse.srvSendTimestamp;
            ev.receivedAt = Time.getMonotonicTimeInMicros();
            if (requestResponse.result == ProbeProtocolHandler.REQUESTDENIED && requestResponse.reason == ProbeProtocolHandler.CAPACITYFULL) {
                notifyProbeRequestDenied();
            }
            // Only responses that carry a seq can be matched to the echo made for the request;
            // others end here, after any denial has been reported.
            if (requestResponse.seq == null) {
                return;
            }
            ev.seq = requestResponse.seq;
            Echo e = receiveEcho(ev);
            processGenericEcho(e);
            notifyInfo(e, requestResponse.ipaddr, requestResponse.srvUtcTimestamp);
        } else if (result instanceof Integer || result instanceof Boolean) {

        }
    }

    /**
     * Resets the probe and echo history, peaks, delays, intervals and session baselines, so that
     * the next session sets new ones; the state is not changed.
     */
    void clear() {
        synchronized(series) {
            series.clear();
            skipped = 0;
            lastProbe = null;
            topDownlinkSpeed = 0;
        }
        synchronized(rttEchoes) {
            rttEchoes.clear();
            lastReceivedEchoIndex = 0;
            topUplinkSpeed = 0;
        }
        currentDelay = 0;
        currentInterval = INTERVAL_BASE;
        currentUplinkProbingInterval = INTERVAL_BASE;
        lastSessionUplinkRelativeOffset = null;
        lastSessionDownlinkRelativeOffset = null;
        lastSessionUplinkMinimumRelativeOWD = null;
        lastSessionDownlinkMinimumRelativeOWD = null;
    }

    /**
     * The first probe moves a requested session into DOWNLINKPROBING. The first probe with no
     * baseline sets the downlink offset, and later ones can only lower the minimum.
     */
    private void processProbe(Probe p) {
        if (state == PROBEREQUESTED) {
            setState(DOWNLINKPROBING);
        }

        if (lastSessionDownlinkRelativeOffset == null) {
            lastSessionDownlinkRelativeOffset = calculateDownlinkRelativeTimeOffset(p);
            lastSessionDownlinkMinimumRelativeOWD = 0L;
        } else if (p.getRelativeOWD() < lastSessionDownlinkMinimumRelativeOWD) {
            lastSessionDownlinkMinimumRelativeOWD = p.getRelativeOWD();
        }

        // The cross-traffic check runs under the series lock, so it sees the newly added probe.
        synchronized (series) {
            series.add(p);
            stopProbingIfCrossTrafficIsNotGood();
        }
        notifyProbeReceived(p);
    }

    public double getMaxDownSpeed() {
        return topDownlinkSpeed;
    }

    public double getMaxUpSpeed() {
        return topUplinkSpeed;
    }

    /**
     * Compares the newest probe with the one two before it, updates the peak downlink speed and
     * may end the session.
     */
    private void stopProbingIfCrossTrafficIsNotGood() {
        if (series.size() >= 3) {
            Probe p2 = series.get(series.size() - 1); // newest
            Probe p1 = series.get(series.size() - 3);

            long probeSntSeparation = (p2.pvalue.srvSendTimestamp - p1.pvalue.srvSendTimestamp);
            long probeRcvSeparation = (p2.pvalue.receivedAt - p1.pvalue.receivedAt);
            long diffbyte = (p2.byteCounter - p1.byteCounter);
            // Separations are in microseconds, so the result is bits per second: 150,000 bytes
            // over 100,000 µs is 1,200,000 bits / 0.1 s = 12,000,000.
            double speed = (diffbyte*8)/(probeRcvSeparation/1000000d);
            if(topDownlinkSpeed < speed) {
                topDownlinkSpeed = speed;
            }

            // Downlink probing
            long diffpacket = (p2.packetCounter - p1.packetCounter) - 2; // Correction factor

            // The two probes themselves are taken off the packet count. The check applies only
            // when the gap is above INTERVAL_BASE and above half the current delay; then an
            // average under 600 bytes per packet, or no packets in between at all, stops downlink
            // probing.
            if (INTERVAL_BASE < probeRcvSeparation && probeRcvSeparation > currentDelay/2) {  // Stop downlink probing if measurement takes too long (if probeClient object is reused)
                if (diffpacket > 0 && diffbyte / diffpacket < 600) {  // Stop downlink probing if cross traffic is found
                    stopDownlinkProbing();
                } else if (diffpacket <= 0) {                           // Downlink probing, cross-traffic NULL test incongruence handling
                    stopDownlinkProbing();
                }
            }
        }
    }

    /**
     * Uses the latest matched echo and the one three sent before it, so it needs an index above 3
     * and replies on both echoes.
     */
    private void stopEchoingIfCrossTrafficIsNotGood() {
        Echo p2;
        Echo p1;
        synchronized (rttEchoes) {
            if (!(rttEchoes.size() >= lastReceivedEchoIndex) || !(lastReceivedEchoIndex > 3)) {
                return;
            }
            p2 = rttEchoes.get(lastReceivedEchoIndex); // latest echo that received timestamps
            p1 = rttEchoes.get(lastReceivedEchoIndex - 3);
        }
        if (p2.evalue == null || p1.evalue == null) {
            return;
        }

        long probeRcvSeparation = (p2.evalue.srvReceiveTimestamp - p1.evalue.srvReceiveTimestamp);
        Echo p1PreviousEcho = p1.getPreviousEcho();
        if (p1PreviousEcho == null) {
            return;
        }
        // The send gap is counted from the echo sent before p1, so it spans all the bytes counted
        // from p1 to p2.
        long probeSntSeparation = (p2.sentAt - p1PreviousEcho.sentAt);
        long diffbyte = (p2.sntByteCounter - p1.sntByteCounter);
        // The same bits-per-second formula as for downlink, here for the peak uplink speed.
        double speed = (diffbyte*8)/(probeSntSeparation/1000000d);
        if(topUplinkSpeed < speed) {
            topUplinkSpeed = speed;
        }

        // Uplink probing
        long diffpacket = (p2.sntPacketCounter - p1.sntPacketCounter) - 2; // Correction factor

        // After subtracting the two endpoint packets, an average under 600 bytes per packet, or
        // exactly zero packets in between, stops uplink probing once the send gap is above half
        // the current delay.
        if (probeSntSeparation > currentDelay/2) {  // Stop uplink probing if measurement takes too long (if probeClient object is reused)
            if (diffpacket > 0 && diffbyte / diffpacket < 600) { // Stop uplink probing if cross traffic is found
                stopUplinkProbing();
            } else if (diffpacket == 0) {                           // Uplink probing incongruence handling
                stopUplinkProbing();
            }
        }
    }

    /**
     * Both stop methods record the same monotonic microsecond time that processDatagram uses to
     * decide on stopping probes that arrive unexpectedly.
     */
    synchronized void stopUplinkSession() {
        lastSessionStop = Time.getMonotonicTimeInMicros();
    }
    synchronized void stopDownlinkSession() {
        lastSessionStop = Time.getMonotonicTimeInMicros();
    }

    /**
     * A received downlink probe, holding the receive counters read before parsing, its delay
     * relative to the session offset, and a link to an earlier probe.
     */
    public class Probe {
        Probe previousProbe;
        public ProbeProtocolHandler.ProbeValue pvalue;
        long relativeOWD;
        long packetCounter;
        long byteCounter;
        int networkType;
        TelephonyManager teleMan;

        /**
         * Reads the outer session state when constructed: before any baseline exists the relative
         * delay is -1. Each probe becomes the outer lastProbe, so the next one links back to it.
         */
        Probe(ProbeProtocolHandler.ProbeValue pvalue, long packets, long bytes) {
            this.packetCounter = packets;
            this.byteCounter = bytes;
            this.pvalue = pvalue;

            if (lastSessionDownlinkRelativeOffset != null) {
                relativeOWD = (pvalue.receivedAt + lastSessionDownlinkRelativeOffset) - pvalue.srvSendTimestamp;
            } else {
                relativeOWD = -1L;
            }
            if (lastProbe != null) {
                previousProbe = lastProbe;
            }
            lastProbe = this;
            // A network type of -1 marks Wi-Fi, so Wi-Fi and mobile probes never count as
            // comparable.
            networkType = NetInfo.wifiConnected ? -1 : NetInfo.getLastNetworkType();
        }

        boolean isComparableTo(Probe p) {
            if(networkType == p.networkType) return true;
            return false;
        }

        long getTimestamp() {
            return pvalue.receivedAt;
        }

        // OWD relative to system uptime of server / system uptime of client
        long getOWD() {
            // Stays -1 until lastMonotonicTimeOffset has been set.
            if (lastMonotonicTimeOffset != null)
                return (pvalue.receivedAt + lastMonotonicTimeOffset) - pvalue.srvSendTimestamp;
            return -1L;
        }

        // OWD relative to the first sample
        long getRelativeOWD() {
            return relativeOWD;
        }

        // Relative OWD to the session minimum
        long getRelativeToMinimumOWD() {
            // Returns -1 while the session has no downlink minimum yet.
            if (lastSessionDownlinkMinimumRelativeOWD == null) {
                return -1L;
            }
            return relativeOWD - lastSessionDownlinkMinimumRelativeOWD;
        }

        /**
         * With skip 0 it reuses the stored link if there is one; otherwise it scans newest first
         * for probes received earlier and passes over skip of them. Example: with skip 1, the
         * first earlier probe brings skip down to 0, and the second earlier probe is chosen and
         * stored.
         */
        Probe getPreviousProbe(int skip) {
            if(previousProbe == null || skip > 0) {
                synchronized(series) {
                    for(int i = series.size() -1; i>=0; i--) {
                        if (series.get(i).pvalue.receivedAt < pvalue.receivedAt && skip-- <= 0) {
                            previousProbe = series.get(i);
                            break;
                        }
                    }
                }
            }
            return previousProbe;
        }

        int getNetworkType(){
            return networkType;
        }

    }

    /**
     * An echo whose reply timing is measured against the uplink session baseline, with a cached
     * link to the echo sent before it.
     */
    public class Echo extends com.pelnevel.appanalyzer.Echo {
        TelephonyManager teleMan;
        private long relativeUplinkOWD;
        private Echo previousEcho;

        Echo(long seq, int type, long packetCounter, long byteCounter) {
            super(seq, type, packetCounter, byteCounter);
            // Each echo looks up the telephony service from the outer context when it is created.
            teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * Stores the reply, the receive counters and the network type. The uplink delay is
         * measured relative to the session offset, and is -1 until that offset exists.
         */
        @Override
        void received (ProbeProtocolHandler.EchoValue ev, long packetCounter, long byteCounter) {
            this.receivedNetworkType = NetInfo.wifiConnected ? -1 : NetInfo.getLastNetworkType();
            this.rcvByteCounter = byteCounter;
            this.rcvPacketCounter = packetCounter;
            this.evalue = ev;
            this.receivedAt = evalue.receivedAt;
            if (lastSessionUplinkRelativeOffset != null) {
                relativeUplinkOWD = (evalue.srvReceiveTimestamp + lastSessionUplinkRelativeOffset) - sentAt;
            } else {
                relativeUplinkOWD = -1L;
            }
        }

        /**
         * Finds the latest echo in the list sent before this one and caches it, so later calls
         * skip the scan.
         */
        Echo getPreviousEcho() {
            if(previousEcho == null) {
                synchronized(rttEchoes) {
                    for(int i=rttEchoes.size()-1; i>=0; i--) {
                        if(rttEchoes.get(i).sentAt < sentAt) {
                            previousEcho = rttEchoes.get(i);
                            break;
                        }
                    }
                }
            }
            return previousEcho;
        }

        long getRelativeUplinkOWD() { // Uplink OWD relative to the first sample
            return relativeUplinkOWD;
        }

        /**
         * Server receive time is used as the send time of the reply; the result is -1 without a
         * downlink baseline or a reply.
         */
        long getRelativeDownlinkOWD() {
            if (lastSessionDownlinkRelativeOffset != null && this.evalue != null)
                return (this.evalue.receivedAt + lastSessionDownlinkRelativeOffset) - this.evalue.srvReceiveTimestamp;
            return -1L;
        }

        long getRelativeToMinimumDownlinkOWD() { // Relative downlink delay to the session minimum
            // Both methods take the matching session minimum away from the relative delay, so a
            // value of 0 means the fastest seen in this session.
            return getRelativeDownlinkOWD() - lastSessionDownlinkMinimumRelativeOWD;
        }

        long getRelativeToMinimumUplinkOWD() { // Relative uplink delay to the session minimum
            return relativeUplinkOWD - lastSessionUplinkMinimumRelativeOWD;
        }

    }
}
