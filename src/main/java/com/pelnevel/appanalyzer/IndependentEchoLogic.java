package com.pelnevel.appanalyzer;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends an echo request (ProbeProtocolHandler.REQUESTECHO) to the probe server every
 * StaticSettings.IndependentEchoLogic.ECHO_INTERVAL ms while a session is running, and matches the
 * ECHOREPLY answers by sequence number. Listeners get each echo when it is sent and when its reply
 * arrives. Sessions are signalled through InternalListener; no echoes are sent between sessions or
 * while the probe client is probing. A sender and a receiver thread run from start() to end().
 */
class IndependentEchoLogic implements InternalListener {
    private static final String TAG = "IndependentEchoLogic";

    /**
     * Lets the receiver thread check regularly whether it should stop.
     */
    private static final int RECEIVE_TIMEOUT_MILLIS = 1000;
    private static final int RECV_BUFFER = 64;

    private final String probeURL;
    private final int probePort;
    private final ProbeClient probeClient;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    private final List<IndependentEchoListener> listeners = new ArrayList<>();
    /**
     * Echoes sent in the current session, oldest first.
     */
    private final List<Echo> echoes = new ArrayList<>();

    private volatile boolean running = false;
    private volatile boolean sessionActive = false;
    private volatile DatagramSocket socket;
    private volatile InetAddress hostAddress;
    private volatile Thread sender;
    private volatile Thread receiver;

    /**
     * A null or empty probeURL leaves the logic inert: start() then starts nothing.
     */
    IndependentEchoLogic(Context context, String probeURL, int probePort, ProbeClient probeClient,
                         Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.probeURL = probeURL;
        this.probePort = probePort;
        this.probeClient = probeClient;
        this.exceptionHandler = uncaughtExceptionHandler;
    }

    synchronized void start() {
        if (running) {
            return;
        }
        if (probeURL == null || probeURL.isEmpty()) {
            Log.d(TAG, "No probe server, echoes disabled");
            return;
        }
        running = true;
        sender = new Thread(senderLoop, "IndependentEchoSender");
        sender.setUncaughtExceptionHandler(exceptionHandler);
        receiver = new Thread(receiverLoop, "IndependentEchoReceiver");
        receiver.setUncaughtExceptionHandler(exceptionHandler);
        sender.start();
        receiver.start();
        Log.d(TAG, "Started, probe server: " + probeURL + ", port: " + probePort);
    }

    /**
     * Stops both threads and closes the socket. start() may be called again afterwards.
     *
     * @param clearListeners true also removes every listener
     */
    synchronized void end(boolean clearListeners) {
        running = false;
        sessionActive = false;
        Thread s = sender;
        sender = null;
        receiver = null;
        if (s != null) {
            s.interrupt();
        }
        // Closing makes a receive blocked on the socket return at once.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        hostAddress = null;
        synchronized (echoes) {
            echoes.clear();
        }
        if (clearListeners) {
            synchronized (listeners) {
                listeners.clear();
            }
        }
        Log.d(TAG, "Ended");
    }

    /**
     * Adding the same listener twice has no effect.
     */
    void addListener(IndependentEchoListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void removeListener(IndependentEchoListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onSessionStart(Session session) {
        synchronized (echoes) {
            echoes.clear();
        }
        sessionActive = true;
    }

    @Override
    public void onSessionEnd(Session session, boolean terminatedNormally) {
        sessionActive = false;
    }

    private boolean isProbing() {
        if (probeClient == null) {
            return false;
        }
        int state = probeClient.getState();
        return state == ProbeClient.DOWNLINKPROBING || state == ProbeClient.UPLINKPROBING;
    }

    /**
     * Resolves the server and creates the socket; runs on the sender thread. On failure both stay
     * null and the next tick tries again.
     */
    private void openSocket() {
        try {
            hostAddress = InetAddress.getByName(probeURL);
            DatagramSocket newSocket = new DatagramSocket();
            newSocket.setSoTimeout(RECEIVE_TIMEOUT_MILLIS);
            // end() may have run meanwhile; its socket must not outlive it.
            if (!running) {
                newSocket.close();
                return;
            }
            synchronized (this) {
                socket = newSocket;
                // Wakes the receiver, so the first reply is read when it arrives.
                notifyAll();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to open socket: " + e.toString());
        }
    }

    private void sendEcho(DatagramSocket s) {
        Echo e = new Echo(Echo.seqCounter++, -1,
                InterfaceStats.getTotalTxPackets(), InterfaceStats.getTotalTxBytes());
        // Added before sending, so a fast reply finds it.
        synchronized (echoes) {
            echoes.add(e);
        }
        if (!ProbeProtocolHandler.messageRequestEcho(s, hostAddress, probePort, e.seq, 0, 0)) {
            return;
        }
        synchronized (listeners) {
            for (IndependentEchoListener l : listeners) {
                l.onEchoSent(e);
            }
        }
    }

    /**
     * Searches newest first. The first reply completes the echo; a duplicate reply hands the same
     * echo to the listeners again unchanged. Returns null for an unknown seq.
     */
    private Echo receiveEcho(ProbeProtocolHandler.EchoValue ev, long packets, long bytes) {
        synchronized (echoes) {
            for (int i = echoes.size() - 1; i >= 0; i--) {
                Echo e = echoes.get(i);
                if (e.seq == ev.seq) {
                    if (!e.successful()) {
                        e.received(ev, packets, bytes);
                    }
                    return e;
                }
            }
        }
        return null;
    }

    private final Runnable senderLoop = new Runnable() {
        @Override
        public void run() {
            while (running && Thread.currentThread() == sender) {
                if (sessionActive && !isProbing()) {
                    if (socket == null) {
                        openSocket();
                    }
                    DatagramSocket s = socket;
                    if (s != null) {
                        sendEcho(s);
                    }
                }
                try {
                    Thread.sleep(StaticSettings.IndependentEchoLogic.ECHO_INTERVAL);
                } catch (InterruptedException e) {
                    // end() interrupts the sleep; the loop condition decides.
                }
            }
            Log.d(TAG, "Sender exited");
        }
    };

    private final Runnable receiverLoop = new Runnable() {
        @Override
        public void run() {
            byte[] dataIn = new byte[RECV_BUFFER];
            while (running && Thread.currentThread() == receiver) {
                DatagramSocket s = socket;
                if (s == null) {
                    try {
                        synchronized (IndependentEchoLogic.this) {
                            if (socket == null) IndependentEchoLogic.this.wait(StaticSettings.IndependentEchoLogic.ECHO_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                        // pass
                    }
                    continue;
                }
                DatagramPacket packIn = new DatagramPacket(dataIn, dataIn.length);
                try {
                    s.receive(packIn);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    // Closed by end(), or a network change; the loop condition decides.
                    if (running) {
                        Log.w(TAG, e.toString());
                        try {
                            Thread.sleep(StaticSettings.IndependentEchoLogic.ECHO_INTERVAL);
                        } catch (InterruptedException ie) {
                            // pass
                        }
                    }
                    continue;
                }
                // Receive counters are read before parsing so they match the datagram's arrival.
                long packets = InterfaceStats.getTotalRxPackets();
                long bytes = InterfaceStats.getTotalRxBytes();
                Object result = ProbeProtocolHandler.processIncoming(s, packIn);
                if (!(result instanceof ProbeProtocolHandler.EchoValue)) {
                    continue;
                }
                Echo e = receiveEcho((ProbeProtocolHandler.EchoValue) result, packets, bytes);
                if (e == null) {
                    continue;
                }
                synchronized (listeners) {
                    for (IndependentEchoListener l : listeners) {
                        l.onEchoReceived(e);
                    }
                }
            }
            Log.d(TAG, "Receiver exited");
        }
    };
}
