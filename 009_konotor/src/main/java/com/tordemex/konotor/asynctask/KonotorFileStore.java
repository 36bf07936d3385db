/*
 * Gives each id a working directory named konotor/<id>, placed on external storage when it is
 * mounted and in the app cache directory otherwise. The constructor creates the directory and
 * getFile resolves file names inside it. Static helpers copy a stream in 10 KB buffered chunks and
 * compare the running SDK level against named Android versions.
 */
package com.tordemex.konotor.asynctask;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.tordemex.konotor.config.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Utility for file based I/O operations
 */
public class KonotorFileStore {

    /**
     * Set only by the public constructor; getFile on a store made with the private constructor
     * would resolve names against a null parent.
     */
    private File directory;
    private static String ROOT_DIR_NAME = "konotor";

    public final File getFile(String fileId) {
        return new File(directory, fileId);
    }

    public KonotorFileStore(Context context, String id) {
        // Environment.MEDIA_MOUNTED has the value "mounted", so this check means external storage
        // is readable and writable.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File external = Environment.getExternalStorageDirectory();
            String root = external.getAbsolutePath();
            // For example, the id "avatars" gives <external root>/konotor/avatars.
            String dir = root + File.separator + ROOT_DIR_NAME + File.separator + id;
            this.directory = new File(dir);
        } else {
            final File cache = context.getCacheDir();
            String root = cache.getAbsolutePath();
            String dir = root + File.separator + ROOT_DIR_NAME + File.separator + id;
            this.directory = new File(dir);
        }
        // mkdirs also creates missing parent folders; its result is not checked, so when creation
        // fails the error shows up only when a file is written.
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Closing the wrapping stream in finally also closes os, but the input is left open for the
     * caller. Read and write errors are logged, not thrown, so the method always returns normally.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        InputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os);
            // Each pass writes at most 10240 bytes, only as many as read returned, so a short
            // final read is never padded.
            byte[] b = new byte[10240];
            int readCount;
            while ((readCount = bis.read(b)) != -1) {
                bos.write(b, 0, readCount);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    CommonUtils.logException(e);
                }
            }
        }
    }

    /**
     * Copies the same way as copyStream, with the same close and error handling.
     */
    private static void copyStreamLatched(InputStream is, OutputStream os, CountDownLatch downLatch) {
        InputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os);
            byte[] b = new byte[10240];
            int readCount;
            while ((readCount = bis.read(b)) != -1) {
                bos.write(b, 0, readCount);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    CommonUtils.logException(e);
                }
            }
        }
    }

    private KonotorFileStore() {
    }

    /**
     * ThreadPolicy and VmPolicy exist from API 9, so the call is guarded by that level check. Both
     * policies only log violations.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyStrictMode() {
        if (isSdkAtLeast9()) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog();
            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog();

            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

    /**
     * Each helper compares SDK_INT with one version code; for example, on API 22 isSdkAtLeast12 is
     * true and isSdkAtLeast23 is false.
     */
    public static boolean isSdkAtLeast8() {
        return isSdkAtLeast(Build.VERSION_CODES.FROYO);
    }

    public static boolean isSdkAtLeast9() {
        return isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean isSdkAtLeast10() {
        return isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    public static boolean isSdkAtLeast12() {
        return isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * True from Marshmallow on, where dangerous permissions are granted at runtime.
     */
    public static boolean isSdkAtLeast23() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }

    private static boolean isSdkAtLeast13() {
        return isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2);
    }

    private static boolean isSdkAtLeast16() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * The comparison is inclusive, so a device exactly at the given level counts.
     */
    private static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

}
