// Stand-in for the SDK's UDP probe/echo server (InternalSettings probeURL, default port 4500), used
// by ProbeClient, EchoClient and IndependentEchoLogic, for local runs and tests only. It is not the
// real service. Message layouts follow ProbeProtocolHandler: big-endian, first byte = command.
//
//   REQUESTPROBEV2 (7): cmd, interval u16 (ms), batch count u16, payload u16, timeout u32 (ms), seq u32
//     -> REQUESTGRANTEDV2 (8): cmd, timeout u32, server send time i64 (µs, monotonic), seq u32,
//        then IPv4 address + UTC time i64 (µs) = 29 bytes, or UTC time + IPv6 address = 41 bytes;
//        then every interval ms a batch of PROBE (2) packets: cmd, probe seq u32, server send time
//        i64 (µs, monotonic) and payload zero bytes, until the timeout passes or an all-zero request
//        (the client's stop message, not answered) arrives. A new request from the same client
//        replaces the session settings and restarts the timeout.
//     -> REQUESTDENIED (3): cmd, reason u8, server time i64 = 10 bytes; reason BADINTERVAL (2) for
//        interval 0, and CAPACITYFULL (1) for every request when started with --deny / deny=true.
//   REQUESTECHO (5): cmd, seq u32, requested payload u16, any trailing bytes
//     -> ECHOREPLY (6): cmd, seq u32, receive time i64 (µs, monotonic), processing time u16 (µs),
//        then the client's IPv4 address + UTC time i64 (µs) = 27 bytes, or its IPv6 address = 31
//        bytes; zero bytes follow when the requested payload is longer than that address part.
// REQUESTPROBE (v1) is not handled: the SDK never sends it.
//
// Events (requests, grants, denials, echoes, session ends) are appended to <dataDir>/probe-events.log.
// Listens on 127.0.0.1 only.
//
// Start (from the project folder): java stubs/ProbeServerStub.java <port> <dataDir> [--deny]

package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProbeServerStub {
    static final int PROBE = 2;
    static final int REQUESTDENIED = 3;
    static final int REQUESTECHO = 5;
    static final int ECHOREPLY = 6;
    static final int REQUESTPROBEV2 = 7;
    static final int REQUESTGRANTEDV2 = 8;
    static final int CAPACITYFULL = 1;
    static final int BADINTERVAL = 2;
    /** Largest payload that still fits one UDP datagram after the 13-byte PROBE header. */
    static final int MAX_PAYLOAD = 65507 - 13;

    private final DatagramSocket socket;
    private final boolean deny;
    private final Writer log;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final Thread receiver;

    /** One client's downlink probing session. */
    private static class Session {
        int interval;
        int batchCount;
        int payload;
        long deadlineNanos;
        long probeSeq;
        ScheduledFuture<?> future;
    }

    private ProbeServerStub(DatagramSocket socket, File dataDir, boolean deny) throws IOException {
        this.socket = socket;
        this.deny = deny;
        Files.createDirectories(dataDir.toPath());
        this.log = new FileWriter(new File(dataDir, "probe-events.log"), true);
        this.receiver = new Thread(this::receiveLoop, "ProbeServerStub-receiver");
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port). With deny, every probe request is
     * answered with REQUESTDENIED (reason CAPACITYFULL); echoes are answered either way.
     */
    public static ProbeServerStub start(int port, File dataDir, boolean deny) throws IOException {
        DatagramSocket socket = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port));
        ProbeServerStub stub = new ProbeServerStub(socket, dataDir, deny);
        stub.receiver.start();
        return stub;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
        scheduler.shutdownNow();
        try {
            receiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (log) {
            try {
                log.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    static long monotonicMicros() {
        return System.nanoTime() / 1000;
    }

    static long utcMicros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000L + now.getNano() / 1000;
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
            } catch (IOException e) {
                break;
            }
            long receivedAt = monotonicMicros();
            try {
                handle(ByteBuffer.wrap(dp.getData(), 0, dp.getLength()), dp.getLength(),
                        (InetSocketAddress) dp.getSocketAddress(), receivedAt);
            } catch (IOException | RuntimeException e) {
                event(dp.getSocketAddress() + " error " + e);
            }
        }
    }

    private void handle(ByteBuffer in, int len, InetSocketAddress client, long receivedAt) throws IOException {
        int cmd = in.get() & 0xff;
        if (cmd == REQUESTECHO && len >= 7) {
            long seq = in.getInt() & 0xffffffffL;
            int requested = in.getShort() & 0xffff;
            echoReply(client, seq, requested, receivedAt);
        } else if (cmd == REQUESTPROBEV2 && len == 15) {
            int interval = in.getShort() & 0xffff;
            int batchCount = in.getShort() & 0xffff;
            int payload = in.getShort() & 0xffff;
            long timeout = in.getInt() & 0xffffffffL;
            long seq = in.getInt() & 0xffffffffL;
            probeRequest(client, interval, batchCount, payload, timeout, seq);
        } else {
            event(client + " ignored command " + cmd + " (" + len + " bytes)");
        }
    }

    private void echoReply(InetSocketAddress client, long seq, int requested, long receivedAt) throws IOException {
        byte[] addr = client.getAddress().getAddress();
        boolean v4 = client.getAddress() instanceof Inet4Address;
        int addressPart = v4 ? 4 + 8 : 16;
        ByteBuffer out = ByteBuffer.allocate(15 + Math.max(addressPart, requested));
        out.put((byte) ECHOREPLY);
        out.putInt((int) seq);
        out.putLong(receivedAt);
        out.putShort((short) ((monotonicMicros() - receivedAt) & 0xffff));
        out.put(addr);
        if (v4) {
            out.putLong(utcMicros());
        }
        socket.send(new DatagramPacket(out.array(), out.capacity(), client));
        event(client + " REQUESTECHO seq=" + seq + " requested=" + requested + " -> ECHOREPLY " + out.capacity() + " bytes");
    }

    private void probeRequest(InetSocketAddress client, int interval, int batchCount, int payload,
                              long timeout, long seq) throws IOException {
        String request = client + " REQUESTPROBEV2 interval=" + interval + " batch=" + batchCount
                + " payload=" + payload + " timeout=" + timeout + " seq=" + seq;
        if (interval == 0 && batchCount == 0 && payload == 0 && timeout == 0 && seq == 0) {
            endSession(client, "stop request");
            event(request + " -> stop");
            return;
        }
        if (deny || interval == 0) {
            int reason = deny ? CAPACITYFULL : BADINTERVAL;
            ByteBuffer out = ByteBuffer.allocate(10);
            out.put((byte) REQUESTDENIED);
            out.put((byte) reason);
            out.putLong(monotonicMicros());
            socket.send(new DatagramPacket(out.array(), 10, client));
            event(request + " -> REQUESTDENIED reason=" + reason);
            return;
        }

        byte[] addr = client.getAddress().getAddress();
        boolean v4 = client.getAddress() instanceof Inet4Address;
        ByteBuffer out = ByteBuffer.allocate(v4 ? 29 : 41);
        out.put((byte) REQUESTGRANTEDV2);
        out.putInt((int) timeout);
        out.putLong(monotonicMicros());
        out.putInt((int) seq);
        if (v4) {
            out.put(addr);
            out.putLong(utcMicros());
        } else {
            out.putLong(utcMicros());
            out.put(addr);
        }

        synchronized (sessions) {
            Session s = sessions.get(client);
            if (s == null) {
                s = new Session();
                sessions.put(client, s);
            }
            s.batchCount = Math.max(1, batchCount);
            s.payload = Math.min(payload, MAX_PAYLOAD);
            s.deadlineNanos = System.nanoTime() + timeout * 1_000_000L;
            socket.send(new DatagramPacket(out.array(), out.capacity(), client));
            event(request + " -> REQUESTGRANTEDV2");
            if (s.future == null || s.interval != interval) {
                if (s.future != null) {
                    s.future.cancel(false);
                }
                s.interval = interval;
                final Session session = s;
                s.future = scheduler.scheduleAtFixedRate(() -> probeTick(client, session),
                        0, interval, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void probeTick(InetSocketAddress client, Session s) {
        int count;
        int payload;
        synchronized (sessions) {
            if (sessions.get(client) != s) {
                return;
            }
            if (System.nanoTime() - s.deadlineNanos >= 0) {
                endSession(client, "timeout");
                return;
            }
            count = s.batchCount;
            payload = s.payload;
        }
        try {
            for (int i = 0; i < count; i++) {
                ByteBuffer out = ByteBuffer.allocate(13 + payload);
                out.put((byte) PROBE);
                synchronized (sessions) {
                    out.putInt((int) s.probeSeq++);
                }
                out.putLong(monotonicMicros());
                socket.send(new DatagramPacket(out.array(), out.capacity(), client));
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                event(client + " probe send failed: " + e);
            }
        }
    }

    private void endSession(InetSocketAddress client, String why) {
        synchronized (sessions) {
            Session s = sessions.remove(client);
            if (s != null) {
                if (s.future != null) {
                    s.future.cancel(false);
                }
                event(client + " session ended (" + why + "), " + s.probeSeq + " probes sent");
            }
        }
    }

    private void event(String line) {
        synchronized (log) {
            try {
                log.write(Instant.now() + " " + line + "\n");
                log.flush();
            } catch (IOException e) {
                // log closed while stopping
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equals("--deny"))) {
            System.err.println("usage: java stubs/ProbeServerStub.java <port> <dataDir> [--deny]");
            System.exit(2);
        }
        boolean deny = args.length == 3;
        ProbeServerStub stub = start(Integer.parseInt(args[0]), new File(args[1]), deny);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("ProbeServerStub: listening on udp 127.0.0.1:" + stub.port()
                + (deny ? " (denying probe requests)" : "") + ", events in " + args[1] + "/probe-events.log");
    }
}
