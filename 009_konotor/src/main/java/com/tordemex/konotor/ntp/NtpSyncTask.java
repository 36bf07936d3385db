package com.tordemex.konotor.ntp;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

/**
 * Syncs against pool.ntp.org (or the host in the system property konotor.ntp.host) and hands the
 * client to KonotorPrefs only on success; a failed
 * request leaves whatever was set before.
 */
public final class NtpSyncTask implements Runnable {
    @Override
    public final void run() {
        try {
            final SntpClient sntpClient = new SntpClient();
            final boolean synced = sntpClient.requestTime(System.getProperty("konotor.ntp.host", "pool.ntp.org"), 10000);
            if (!synced)
                return;
            KonotorPrefs.setNtpClock(sntpClient);
        } catch (final Exception ex) {
            CommonUtils.logException(ex);
        }
    }
}
