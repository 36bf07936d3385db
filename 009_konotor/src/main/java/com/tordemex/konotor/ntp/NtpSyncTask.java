package com.tordemex.konotor.ntp;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

/**
 * Syncs against pool.ntp.org and hands the client to ChatSettings only on success; a failed
 * request leaves whatever was set before.
 */
public final class NtpSyncTask implements Runnable {
    @Override
    public final void run() {
        try {
            final SntpClient sntpClient = new SntpClient();
            final boolean succ = sntpClient.requestTime("pool.ntp.org", 10000);
            if (!succ)
                return;
            KonotorPrefs.setNtpClock(sntpClient);
        } catch (final Exception ex) {
            CommonUtils.logException(ex);
        }
    }
}
