/*
 * Encodes and decodes the UDP messages of a small binary probe protocol. The first byte of each
 * message is a command code, and fields are read and written big-endian, ByteBuffer's default
 * order. processIncoming checks each datagram's length against the layouts its command allows and
 * hands it to one parser. The parser returns a ProbeValue, EchoValue or RequestResponse; for an
 * echo request, which is answered at once, it returns the Boolean send result; otherwise it
 * returns the Integer INVALID. The message methods build outgoing requests and replies and return
 * whether the send succeeded, catching any exception.
 */
package com.pelnevel.appanalyzer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

class ProbeProtocolHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "ProbeProtocolHandler";

    static final int INVALID = -1;
    static final int REQUESTPROBE = 1;
    static final int PROBE = 2;
    static final int REQUESTDENIED = 3;
    static final int REQUESTGRANTED = 4;
    static final int REQUESTECHO = 5;
    static final int ECHOREPLY = 6;
    static final int REQUESTPROBEV2 = 7;
    static final int REQUESTGRANTEDV2 = 8;

    static final int CAPACITYFULL = 1;
    static final int BADINTERVAL = 2;

    /**
     * The unsigned readers widen a field to the next larger type by masking: byte 0xFF reads as
     * 255 rather than -1, and int 0xFFFFFFFF as 4294967295. The writers keep only the low bits, so
     * larger values wrap.
     */
    static short getUnsignedByte (ByteBuffer bb) {
        return (short)(bb.get() & 0xff);
    }

    static void putUnsignedByte(ByteBuffer bb, int value) {
        bb.put((byte)(value & 0xff));
    }

    static short getUnsignedByte (ByteBuffer bb, int position) {
        return (short)(bb.get(position) & 0xff);
    }

    static void putUnsignedByte(ByteBuffer bb, int position, int value) {
        bb.put(position, (byte)(value & 0xff));
    }

    static int getUnsignedShort (ByteBuffer bb) {
        return bb.getShort() & 0xffff;
    }

    static void putUnsignedShort(ByteBuffer bb, int value) {
        bb.putShort((short)(value & 0xffff));
    }

    static int getUnsignedShort (ByteBuffer bb, int position) {
        return bb.getShort(position) & 0xffff;
    }

    static void putUnsignedShort(ByteBuffer bb, int position, int value) {
        bb.putShort(position, (short)(value & 0xffff));
    }

    static long getUnsignedInt (ByteBuffer bb) {
        return bb.getInt() & 0xffffffffL;
    }

    static void putUnsignedInt (ByteBuffer bb, long value) {
        bb.putInt((int)(value & 0xffffffffL));
    }

    static long getUnsignedInt (ByteBuffer bb, int position) {
        return bb.getInt(position) & 0xffffffffL;
    }

    static void putUnsignedInt (ByteBuffer bb, int position, long value) {
        bb.putInt(position, (int)(value & 0xffffffffL));
    }

    /**
     * Parsed PROBE message: the sequence number, the datagram length in bytes, the server's send
     * timestamp and the local monotonic receive time.
     */
    public static class ProbeValue {
        public long seq;
        long totalSize;
        long srvSendTimestamp;
        long receivedAt;
    }

    /**
     * Parsed ECHOREPLY; ipaddr and srvUtcTimestamp are filled only for the longer layouts.
     */
    static class EchoValue {
        long seq;
        long srvReceiveTimestamp;
        int srvProcessingOffset;
        long receivedAt;
        String ipaddr;
        long srvUtcTimestamp;
    }

    /**
     * Parsed denial or grant, including V2 grants; seq stays null unless a 29- or 41-byte grant
     * carried it.
     */
    static class RequestResponse {
        int result;
        int reason;
        long timeout;
        long srvSendTimestamp;
        String ipaddr;
        Long seq;
        long srvUtcTimestamp;
    }

    static Object processIncoming(DatagramSocket sock, DatagramPacket dp) {
        // An empty datagram has no command byte to read.
        int len = dp.getLength();
        if (len < 1) {
            return INVALID;
        }
        // Wrapping with the received length sets the limit there, so reads stop at the datagram's
        // end and not at the end of the backing array.
        ByteBuffer buf = ByteBuffer.wrap(dp.getData(), 0, len);

        int cmd = getUnsignedByte(buf);

        switch (cmd) {
            case PROBE:
                // At least 13 bytes: command, 4-byte sequence and 8-byte server timestamp; longer
                // probes are accepted, and their full length becomes totalSize.
                if (len < 13) {
                    return INVALID;
                } else {
                    return processProbe(sock, buf);
                }
            case REQUESTDENIED:
                // Exactly 10 bytes: command, reason byte and 8-byte timestamp.
                if (len != 10) {
                    return INVALID;
                } else {
                    return processRequestDenied(sock, buf);
                }
            case REQUESTGRANTED:
                // Exactly 13 bytes: command, 4-byte timeout and 8-byte timestamp.
                if (len != 13) {
                    return INVALID;
                } else {
                    return processRequestGranted(sock, buf, len);
                }
            case REQUESTECHO:
                // At least command, sequence and the 2-byte requested size; only the sequence is
                // read.
                if (len < 7) {
                    return INVALID;
                } else {
                    return processRequestEcho(sock, buf);
                }
            case ECHOREPLY:
                // 15 bytes is the base reply; processEchoReply reads an address only when the
                // length is 19, 27 or 31 bytes.
                if (len < 15) {
                    return INVALID;
                } else {
                    return processEchoReply(sock, buf, len);
                }
            case REQUESTGRANTEDV2:
                // 13 bytes is the plain grant; 29 and 41 bytes add a sequence number, a UTC
                // timestamp and an IPv4 or IPv6 address. The result is still tagged
                // REQUESTGRANTED.
                if (len != 13 && len != 29 && len != 41) {
                    return INVALID;
                } else {
                        return processRequestGranted(sock, buf, len);
                }
            default:
                // Command codes without a case end here, including the request types that this
                // class only sends.
                Log.d(TAG, "INVALID");
                return INVALID;
        }
    }

    static boolean messageRequestEcho(DatagramSocket sock, long seqnum, int requestedPayload, int trailingPayload) {
        // The header is the command, a 4-byte sequence and a 2-byte requested payload, and
        // allocate zero-fills the trailingPayload bytes that pad the datagram. Without an address,
        // the send goes to the socket's connected peer; if the socket is not connected, the send
        // fails and false is returned.
        ByteBuffer sendBuffer = ByteBuffer.allocate(7 + trailingPayload);
        sendBuffer.put((byte)REQUESTECHO);
        putUnsignedInt(sendBuffer, seqnum);
        putUnsignedShort(sendBuffer, requestedPayload);
        try {
            sock.send(new DatagramPacket(
                    sendBuffer.array(), 7 + trailingPayload));
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    static boolean messageRequestEcho(DatagramSocket sock, InetAddress address, int port,
                                      long seqnum, int requestedPayload, int trailingPayload) {
        // Same layout as above, but sent to the given address and port instead of the socket's
        // connected peer.
        ByteBuffer sendBuffer = ByteBuffer.allocate(7 + trailingPayload);
        sendBuffer.put((byte)REQUESTECHO);
        putUnsignedInt(sendBuffer, seqnum);
        putUnsignedShort(sendBuffer, requestedPayload);
        try {
            sock.send(new DatagramPacket(
                    sendBuffer.array(), 7 + trailingPayload, address, port));
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    static boolean messageEchoReply(DatagramSocket sock, long seqnum, long recvts) {
        Log.d(TAG, "Echo reply");
        // command (1) + seq (4) + receive timestamp (8) + processing offset (2)
        ByteBuffer sendBuffer = ByteBuffer.allocate(15);
        sendBuffer.put((byte)ECHOREPLY);
        putUnsignedInt(sendBuffer, seqnum);
        sendBuffer.putLong(recvts);
        // The processing offset is the number of microseconds since recvts, truncated to 16 bits,
        // so 70,000 would be sent as 4,464.
        int offset = (int)(Time.getMonotonicTimeInMicros() - recvts);
        putUnsignedShort(sendBuffer, offset);
        try {
            sock.send(new DatagramPacket(
                    sendBuffer.array(), 15));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean messageRequestProbe(DatagramSocket sock, int interval, int batchcount,
                                  int payloadSize, long timeout, long seqnum) {
        Log.d(TAG, "Request probe (Echo)");

        // 15 bytes: command; interval, batch count and payload size as 2-byte fields; then a
        // 4-byte timeout and a 4-byte sequence. The V2 command code is used.
        ByteBuffer sendBuffer = ByteBuffer.allocate(15);

        sendBuffer.put((byte)REQUESTPROBEV2);
        putUnsignedShort(sendBuffer, interval);
        putUnsignedShort(sendBuffer, batchcount);
        putUnsignedShort(sendBuffer, payloadSize);
        putUnsignedInt(sendBuffer, timeout);
        putUnsignedInt(sendBuffer, seqnum);

        try {
            sock.send(new DatagramPacket(
                    sendBuffer.array(), 15));
            return true; /* ProbeRequest sent */
        } catch (Exception e) {
            return false; /* ProbeRequest not sent */
        }
    }

    private static Object processEchoReply(DatagramSocket sock, ByteBuffer buf, int len) {
        EchoValue result = new EchoValue();
        // The receive time is taken before parsing, so it is as close to arrival as possible.
        result.receivedAt = Time.getMonotonicTimeInMicros();
        result.seq = getUnsignedInt(buf);
        result.srvReceiveTimestamp = buf.getLong();
        result.srvProcessingOffset = getUnsignedShort(buf);

        // Any length other than 19, 27 or 31 keeps only the base fields and leaves ipaddr null.
        // The 27-byte layout carries an IPv4 address followed by a UTC timestamp.
        if (len == 27) {
            byte[] ipbytes = new byte[4];
            buf.get(ipbytes);
            result.srvUtcTimestamp = buf.getLong();
            try {
                InetAddress address = InetAddress.getByAddress(ipbytes);
                result.ipaddr = address.getHostAddress();
            } catch (UnknownHostException e) {
                // pass
            }
        } else if (len == 19) {
            // ipv4 address
            byte[] ipbytes = new byte[4];
            buf.get(ipbytes);
            try {
                InetAddress address = InetAddress.getByAddress(ipbytes);
                result.ipaddr = address.getHostAddress();
                Log.d(TAG, "ipv4 " + InetAddress.getByAddress(ipbytes).getHostAddress());
            } catch (UnknownHostException e) {
                Log.e(TAG, e.toString());
            }
        } else if (len == 31) {
            // ipv6 address
            byte[] ipbytes = new byte[16];
            buf.get(ipbytes);
            try {
                InetAddress address = InetAddress.getByAddress(ipbytes);
                result.ipaddr = address.getHostAddress();
                Log.d(TAG, "ipv6 " + InetAddress.getByAddress(ipbytes).getHostAddress());
            } catch (UnknownHostException e) {
                Log.e(TAG, e.toString());
            }
        }

        return result;
    }

    private static Object processRequestEcho(DatagramSocket sock, ByteBuffer buf) {
        Log.d(TAG, "Process request Echo");
        long seq = getUnsignedInt(buf);
        // Answers at once, using the current monotonic time as the receive timestamp, so the
        // reported processing offset is near zero. The Boolean send result is what processIncoming
        // returns.
        return messageEchoReply(sock, seq, Time.getMonotonicTimeInMicros());
    }

    private static Object processProbe(DatagramSocket sock, ByteBuffer buf) {
        ProbeValue result = new ProbeValue();
        result.receivedAt = Time.getMonotonicTimeInMicros();
        result.seq = getUnsignedInt(buf);
        result.srvSendTimestamp = buf.getLong();
        // The limit equals the datagram length, so totalSize includes the 13 header bytes.
        result.totalSize = buf.limit();
        return result;
    }

    private static Object processRequestDenied(DatagramSocket sock, ByteBuffer buf) {
        RequestResponse result = new RequestResponse();
        result.result = REQUESTDENIED;
        result.reason = getUnsignedByte(buf);
        result.srvSendTimestamp = buf.getLong();
        return result;
    }

    private static Object processRequestGranted(DatagramSocket sock, ByteBuffer buf, int len) {
        RequestResponse result = new RequestResponse();
        result.result = REQUESTGRANTED;
        result.timeout = getUnsignedInt(buf);
        result.srvSendTimestamp = buf.getLong();

        // The 29-byte layout puts the IPv4 address before the UTC timestamp, while the 41-byte
        // layout below puts the timestamp before the IPv6 address.
        if (len == 29) {
            result.seq = getUnsignedInt(buf);
            byte[] ipbytes = new byte[4];
            buf.get(ipbytes);
            result.srvUtcTimestamp = buf.getLong();
            try {
                InetAddress address = InetAddress.getByAddress(ipbytes);
                result.ipaddr = address.getHostAddress();
                Log.d(TAG, "ipv4 " + InetAddress.getByAddress(ipbytes).getHostAddress());
            } catch (UnknownHostException e) {
                // pass
            }
        } else if (len == 41) {
            result.seq = getUnsignedInt(buf);
            result.srvUtcTimestamp = buf.getLong();
            byte[] ipbytes = new byte[16];
            buf.get(ipbytes);
            try {
                InetAddress address = InetAddress.getByAddress(ipbytes);
                result.ipaddr = address.getHostAddress();
                Log.d(TAG, "ipv6 " + InetAddress.getByAddress(ipbytes).getHostAddress());
            } catch (UnknownHostException e) {
                Log.e(TAG, e.toString());
            }
        }

        return result;
    }
}
