/*
 * A stand-in for an NTP time server (such as pool.ntp.org), written for tests and example runs. It
 * answers SNTP (RFC 4330) client requests on a loopback UDP port from this machine's clock, plus an
 * optional fixed offset, so that a test can check the clock offset the SDK computes.
 */
package com.tordemex.stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class SntpServer {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long EPOCH_OFFSET_SECONDS = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread = new Thread(this::serve, "sntp-server");
    private volatile long offsetMillis;
    private volatile int answered;

    private SntpServer(DatagramSocket socket) {
        this.socket = socket;
        thread.setDaemon(true);
        thread.start();
    }

    private static SntpServer shared;

    /** Starts answering on 127.0.0.1; port 0 picks a free port (123, the NTP port, needs privileges). */
    public static SntpServer start(int port) throws IOException {
        return new SntpServer(new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)));
    }

    /**
     * The time server that the SDK in this class loader asks: started on a free port at the first call, with the
     * SDK's NTP setting (system properties konotor.ntp.host, konotor.ntp.port) pointed at it.
     */
    public static synchronized SntpServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty("konotor.ntp.host", "127.0.0.1");
            System.setProperty("konotor.ntp.port", String.valueOf(shared.getPort()));
        }
        return shared;
    }

    /** By hand: {@code SntpServer PORT [OFFSET_MILLIS]}; runs until killed. */
    public static void main(String[] args) throws Exception {
        SntpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.setOffsetMillis(args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("SNTP on 127.0.0.1:" + s.getPort() + ", offset " + s.getOffsetMillis() + " ms");
        s.thread.join();
    }

    public int getPort() { return socket.getLocalPort(); }

    /** Added to this machine's clock in every answer; 0 by default. */
    public void setOffsetMillis(long offsetMillis) { this.offsetMillis = offsetMillis; }

    public long getOffsetMillis() { return offsetMillis; }

    /** How many requests were answered so far. */
    public int getAnsweredCount() { return answered; }

    public void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] in = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(in, in.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMillis;
                if (request.getLength() < 48 || (in[0] & 0x7) != 3) continue; // not a client (mode 3) request
                byte[] out = new byte[48];
                out[0] = (byte) (in[0] & 0x38 | 4); // leap indicator 0, the request's version, mode 4 (server)
                out[1] = 1;                         // stratum 1, primary reference
                out[2] = in[2];                     // poll interval, copied
                out[3] = (byte) -20;                // precision, about a microsecond
                // root delay (bytes 4-7) and root dispersion (8-11) stay 0
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, out, 12, 4); // reference id
                writeTimestamp(out, 16, received);  // reference: when the clock was last set
                System.arraycopy(in, 40, out, 24, 8); // originate = the request's transmit timestamp
                writeTimestamp(out, 32, received);  // receive
                writeTimestamp(out, 40, System.currentTimeMillis() + offsetMillis); // transmit
                answered++;
                socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // one bad exchange: keep serving
            }
        }
    }

    /** Unix milliseconds as a 64-bit NTP timestamp: seconds since 1900, then a 32-bit fraction. */
    private static void writeTimestamp(byte[] buf, int at, long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + EPOCH_OFFSET_SECONDS;
        long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (seconds >>> (24 - 8 * i));
            buf[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
