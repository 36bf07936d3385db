/*
 * Queries an NTP server over UDP to measure how far the device's wall clock is from the server's.
 * requestTime stamps a 48-byte client packet with the local send time and reads the reply into the
 * same buffer. It turns the reply's timestamps into Unix milliseconds and derives the round-trip
 * time and clock offset. Any exception returns false and leaves earlier results in the fields
 * unchanged.
 */
package com.tordemex.konotor.ntp;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {
    private static final String TAG = "SntpClient";

    private static final int REFERENCE_TIME_OFFSET = 16;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = Integer.getInteger("konotor.ntp.port", 123);
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;

    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    // system time computed from NTP server response
    private long ntpTime;

    // value of SystemClock.elapsedRealtime() corresponding to ntpTime
    private long syncElapsedRealtime;

    // round trip time in milliseconds
    private long roundTripDelay;

    /**
     * Integer.MIN_VALUE marks that no sync has succeeded yet, and getClockOffset returns it until
     * requestTime stores a real offset.
     */
    private long clockOffset = Integer.MIN_VALUE;

    public final boolean requestTime(String host, int timeout) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(10 * 1000);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // 3 | (3 << 3) is 27, which puts mode 3 (client) in the low three bits and version 3
            // in the next three, with leap indicator zero.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // send request
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTransmitTimestamp(buffer, requestTime);
            socket.send(request);

            // read the response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // A reply that comes later than the socket timeout throws, and the method returns
            // false.
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Derived from the monotonic ticks, so a wall-clock change during the exchange does
            // not shift it.
            long responseTime = requestTime + (responseTicks - requestTicks);
            socket.close();

            // extract the results
            long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);

            // Example: 120 ms of local ticks while the server held the packet for 20 ms (transmit
            // minus receive) gives 100 ms.
            long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
            // Example: originate 1000, receive 1600, transmit 1610 and response 1120 give (600 +
            // 490) / 2 = 545 ms to add to local time.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            this.clockOffset = clockOffset;

            ntpTime = responseTime + clockOffset;
            syncElapsedRealtime = responseTicks;
            roundTripDelay = roundTripTime;

            return true;
        } catch (Exception e) {
            new StringBuilder("request time failed: ").append(e);
            return false;
        }
    }

    private long getNtpTime() {
        return ntpTime;
    }

    private long getSyncElapsedRealtime() {
        return syncElapsedRealtime;
    }

    private long getRoundTripDelay() {
        return roundTripDelay;
    }

    // reads four bytes as an unsigned 32-bit big-endian value
    private static long readUnsignedInt(byte[] buffer, int offset) {
        byte byte0 = buffer[offset];
        byte byte1 = buffer[offset + 1];
        byte byte2 = buffer[offset + 2];
        byte byte3 = buffer[offset + 3];

        // Undoes sign extension so each byte becomes 0..255; byte 0xF0 is -16 in Java, and 0x70 +
        // 0x80 gives 240.
        int value0 = (byte0 & 0x80) == 0x80 ? (byte0 & 0x7F) + 0x80 : byte0;
        int value1 = (byte1 & 0x80) == 0x80 ? (byte1 & 0x7F) + 0x80 : byte1;
        int value2 = (byte2 & 0x80) == 0x80 ? (byte2 & 0x7F) + 0x80 : byte2;
        int value3 = (byte3 & 0x80) == 0x80 ? (byte3 & 0x7F) + 0x80 : byte3;

        return ((long) value0 << 24) + ((long) value1 << 16) + ((long) value2 << 8) + value3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // Seconds are rebased from 1900 to the Unix epoch, and the 32-bit fraction scales to
        // milliseconds, so 0x80000000 gives 500.
        return ((seconds - NTP_EPOCH_OFFSET) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTransmitTimestamp(byte[] buffer, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        // Example: time 1500 splits into 1 second and 500 ms, and the fraction 500 * 2^32 / 1000
        // is 0x80000000, written big-endian after the seconds.
        seconds += NTP_EPOCH_OFFSET;

        long fraction = milliseconds * 0x100000000L / 1000L;

        buffer[TRANSMIT_TIME_OFFSET] = (byte) (seconds >> 24);
        buffer[TRANSMIT_TIME_OFFSET + 1] = (byte) (seconds >> 16);
        buffer[TRANSMIT_TIME_OFFSET + 2] = (byte) (seconds >> 8);
        buffer[TRANSMIT_TIME_OFFSET + 3] = (byte) (seconds >> 0);

        buffer[TRANSMIT_TIME_OFFSET + 4] = (byte) (fraction >> 24);
        buffer[TRANSMIT_TIME_OFFSET + 5] = (byte) (fraction >> 16);
        buffer[TRANSMIT_TIME_OFFSET + 6] = (byte) (fraction >> 8);

        // The lowest fraction byte is filled with a random value rather than the fraction's low
        // bits.
        buffer[TRANSMIT_TIME_OFFSET + 7] = (byte) (Math.random() * 0xFF);
    }

    public final long getClockOffset() {
        return clockOffset;
    }
}
