package com.tordemex.konotor.ntp;

import com.tordemex.konotor.common.ChatSettings;
import com.tordemex.konotor.common.ErrorLogger;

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
            ChatSettings.setSntpClient(sntpClient);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
