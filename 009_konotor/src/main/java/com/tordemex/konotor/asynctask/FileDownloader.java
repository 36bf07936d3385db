/*
 * Runs each download as a Callable on a shared pool of five threads and tracks it in
 * activeDownloads. A key maps to status 0 from the start of the copy until the finally block
 * removes it, so getDownloadStatus reads 0 while a download is running and -1 otherwise. The
 * returned Future yields 1 on success and -1 on failure.
 */
package com.tordemex.konotor.asynctask;

import com.tordemex.konotor.config.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files from URLs on a small thread pool and keeps track
 * of the downloads in progress.
 */
public class FileDownloader {

    public static final String TAG = FileDownloader.class.getName();

    /**
     * The queue holds five tasks. With five running and five waiting, a further submit is refused
     * by the executor's default policy and throws from downloadFile.
     */
    private static final BlockingQueue<Runnable> TASK_QUEUE = new ArrayBlockingQueue<Runnable>(5);

    /**
     * Core and maximum sizes are both 5 and core threads are not allowed to time out, so the
     * 30-second keep-alive never shrinks the pool.
     */
    private static ThreadPoolExecutor EXECUTOR =
            new ThreadPoolExecutor(5, 5, 30L, TimeUnit.SECONDS, TASK_QUEUE);

    /**
     * Guarded by synchronizing on the map itself; code outside this class that reads it directly
     * needs the same lock.
     */
    public static final Map<String, Integer> activeDownloads = new HashMap<String, Integer>();

    private static int downloadCount = 0;

    public static Future<Integer> downloadFile(final File file, final String key, final String url) {
        Future r = EXECUTOR.submit(new Callable() {

            private Integer download() {
                try {
                    ensureParentDir(file);
                    synchronized (activeDownloads) {
                        // Status 0 is recorded before the URL is opened, so a key also reads 0
                        // while the connection is being made.
                        activeDownloads.put(key, 0);
                    }
                    // copyStream closes bos, which also closes the file stream. The URL stream is
                    // not closed there; both are closed here, also when the URL cannot be opened.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            InputStream in = (new URL(url)).openStream()) {
                        KonotorFileStore.copyStream(in, bos);
                    }
                    return 1;
                } catch (Exception e) {
                    CommonUtils.logException(e);
                    return -1;
                } finally {
                    synchronized (activeDownloads) {
                        // The key is removed after both success and failure, so only the Future
                        // tells them apart. If two downloads share a key, the first to finish
                        // removes the entry.
                        activeDownloads.remove(key);
                    }
                }
            }

            @Override
            public final Object call() {
                return download();
            }
        });
        return (Future<Integer>) r;
    }

    private static int lastStatus = -1;

    public static int getDownloadStatus(String id) {
        Integer downloadStatus;
        synchronized (activeDownloads) {
            downloadStatus = activeDownloads.get(id);
        }
        if (downloadStatus == null) {
            return -1;
        } else {
            return downloadStatus;
        }
    }

    /**
     * mkdir creates only the last directory level. If a higher level is missing, the directory is
     * not created and opening the output stream then fails, so the download returns -1.
     */
    private static void ensureParentDir(File destFile) {
        try {
            String parentPath = destFile.getParent();
            if (parentPath == null) {
                return;
            }
            File parentDir = new File(parentPath);
            if (parentDir.exists()) {
                return;
            }
            parentDir.mkdir();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

}
