package com.tordemex.konotor.ntp;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** 009's NTP sync against the stand-in time server. */
@RunWith(RobolectricTestRunner.class)
public class NtpSyncTaskTest {

    @Test
    public void run_setsClockOffsetFromTimeServer() throws Exception {
        SntpServer ntp = SntpServer.shared(); // before SntpClient reads its port setting
        ntp.setOffsetMillis(5000);
        int answered = ntp.getAnsweredCount();

        new NtpSyncTask().run();

        // The server counts an answer after sending it, so the count may trail the reply briefly.
        for (int i = 0; i < 100 && ntp.getAnsweredCount() == answered; i++) {
            Thread.sleep(20);
        }
        assertEquals(answered + 1, ntp.getAnsweredCount());
        SntpClient clock = KonotorPrefs.getNtpClock();
        assertNotNull(clock);
        assertEquals(5000, clock.getClockOffset(), 200);
        long before = System.currentTimeMillis();
        long corrected = CommonUtils.getCorrectedTime();
        long after = System.currentTimeMillis();
        assertTrue(corrected + " not within offset of [" + before + ", " + after + "]",
                before + clock.getClockOffset() <= corrected && corrected <= after + clock.getClockOffset());
    }
}
