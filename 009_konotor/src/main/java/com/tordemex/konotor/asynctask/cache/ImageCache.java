/*
 * Caches bitmaps in two static layers shared across the process: an in-memory LruCache measured in
 * bytes and a DiskLruCache keyed by the MD5 hex of the caller's key. getInstance must run first,
 * since its constructor stores the ImageCacheParams and builds the memory cache; initDiskCache
 * then opens the disk cache and clears the diskCacheStarting flag that getBitmapFromDiskCache
 * waits on under LOCK. Writes go to both layers, while reads are split into a non-blocking memory
 * lookup and a blocking disk lookup. clearCache empties memory and deletes, then reopens, the disk
 * cache. ImageCacheParams also carries size defaults and GMT date and "time ago" helpers.
 */
package com.tordemex.konotor.asynctask.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.config.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ImageCache
{

    private static final String FRAGMENT_TAG = "ImageCache";


    /**
     * diskCache and diskCacheStarting are read and written under LOCK; memoryCache relies on
     * LruCache's own synchronization.
     */
    private static DiskLruCache diskCache;
    private static LruCache<String, Bitmap> memoryCache;
    private static ImageCache instance;
  
    
    private static ImageCacheParams cacheParams;
    private final static Object LOCK = new Object();
    /**
     * Starts true, so disk reads block until initDiskCache has run at least once; clearCache sets
     * it back to true while it rebuilds.
     */
    private static boolean diskCacheStarting = true;


    /**
     * Only getInstance calls this; it replaces the static params and the memory cache.
     */
    private ImageCache(ImageCacheParams params)
    {
        init(params);
    }
    private ImageCache(Context applicationContext, String diskCacheName)
    {
        this(new ImageCacheParams(applicationContext, diskCacheName));
    }
    /**
     * The first call's params win; later calls return the existing instance and ignore their
     * argument, and the re-check inside the class lock stops two threads from both constructing
     * one.
     */
    public static ImageCache getInstance(ImageCacheParams params)
    {
        if(instance != null)
        {
            return instance;
        }
        synchronized (ImageCache.class)
        {
            if(instance == null)
            {
                instance = new ImageCache(params);
            }
            else
            {
                return instance;
            }
        }

        return instance;
        
 }
    private void init(ImageCacheParams params)
    {
        cacheParams = params;

       if(cacheParams.memoryCacheEnabled)
        {
            memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize)
            {
                /**
                 * Measure item size in bytes rather than units which is more practical for a bit map
                 * cache
                 */
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // memCacheSize is therefore a byte budget: the 10 MiB default holds about
                    // 10,485,760 / 20,000 = 524 bitmaps of 20,000 bytes each.
                    return getBitmapSize(bitmap);
                }


            };
        }

    }
    

    public static void initDiskCache()
    {
        //Set up disk cache
        
        synchronized (LOCK)
        {
            // Must follow getInstance, since cacheParams is dereferenced here; an already open
            // cache is kept, and on every path the flag is cleared and waiters are woken at the
            // end.
            if((diskCache == null) || diskCache.isClosed())
            {
                final File diskCacheDir = cacheParams.diskCacheDir;
                
                if(cacheParams.diskCacheEnabled && (diskCacheDir != null))
                {
                    if(!diskCacheDir.exists())
                    {
                        diskCacheDir.mkdirs();

                    }
                    // Opens only when free space exceeds the budget, e.g. more than 20,971,520
                    // usable bytes for the default; otherwise diskCache stays null and disk reads
                    // and writes do nothing.
                    if((getUsableSpace(diskCacheDir)) > cacheParams.diskCacheSize)
                    {
                        try
                        {
                            
                            // App version 1 with one value per entry, which is why
                            // DISK_CACHE_INDEX is 0.
                            diskCache = DiskLruCache.open(diskCacheDir, 1, 1, cacheParams.diskCacheSize);
                        }
                        catch(IOException e)
                        {
                                // Nulling the directory makes every later initDiskCache skip the
                                // disk layer instead of retrying the open.
                                cacheParams.diskCacheDir = null;
                                CommonUtils.logException(e);
                        }
                    }

                }
            }
            // Reached whether or not a cache was opened, so readers blocked in
            // getBitmapFromDiskCache wake and find either an open cache or null.
            diskCacheStarting = false;
            LOCK.notifyAll();
        }
    }

    /**
     * A null key or bitmap is ignored; the memory layer keeps the first bitmap stored for a key,
     * and the disk layer writes only when the hashed key has no entry.
     */
    public static void addBitmapToCache(String data, Bitmap bitmap)
    {

        if(data == null || bitmap == null)
        {
            return;
        }
        //Add to mem cache
        if(memoryCache != null && memoryCache.get(data) == null)
        {
            memoryCache.put(data, bitmap);

        }
        
        //Add to disk cache
        synchronized (LOCK)
        {
            if(diskCache != null)
            {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try
                {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if(snapshot == null)
                    {
                        // DiskLruCache.edit returns null while another edit of the same key is
                        // open, in which case this write is skipped.
                        final DiskLruCache.Editor editor = diskCache.edit(key);
                        if(editor != null)
                        {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            // PNG is lossless and ignores the quality argument, so the default
                            // quality of 90 only matters if compressFormat is set to a lossy
                            // format.
                            bitmap.compress(cacheParams.compressFormat,
                                            cacheParams.compressQuality,
                                            out);
                            editor.commit();
                            out.close();
                        }
                    }
                    else
                    {
                        // An existing entry is not rewritten; its stream is simply closed.
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();

                    }
                }
                catch(final IOException e)
                {
                    CommonUtils.logException(e);
                }
                catch(final Exception e)
                {
                    CommonUtils.logException(e);
                }
                finally
                {
                    try
                    {
                        if(out != null)
                        {
                            out.close();

                        }
                    }
                    catch(final IOException e)
                    {
                        
                    }
                }

            }
        }
    }


    /**
     * Never blocks; returns null when the memory cache is disabled or the key is absent.
     */
    public static Bitmap getBitmapFromMemCache(String data)
    {
        Bitmap bitmap = null;
        if(memoryCache != null)
        {
            bitmap = memoryCache.get(data);
            if(bitmap != null)
            {
                return bitmap;
            }
        }
        
        
        
        return null;
    }

    
    /**
     * The key is hashed the same way as on write, then the caller waits under LOCK until
     * diskCacheStarting is false, so initDiskCache must run, on some thread, before this can
     * return.
     */
    public static Bitmap getBitmapFromDiskCache(String data)
    {
        final String key = hashKeyForDisk(data);
        synchronized (LOCK)
        {
         while(diskCacheStarting)
         {
             try
             {
                 // An interrupt is swallowed and the loop waits again until the flag clears.
                 LOCK.wait();
             }
             catch(InterruptedException e)
             {
  
             }
         }
            if(diskCache != null)
            {
                InputStream inputStream = null;
                try
                {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if(snapshot != null)
                    {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if(inputStream != null)
                        {
                            // decodeStream returns null for data it cannot decode, so an
                            // unreadable entry behaves like a miss.
                            return BitmapFactory.decodeStream(inputStream);
                        }
                    }
                }
                catch(final IOException e)
                {
                    CommonUtils.logException(e);

                }
                finally
                {
                    try
                    {
                        if(inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                    catch(IOException e)
                    {
                        
                    }
                    
                }
            }
            return null;
        }

        
        
    }

    public final void clearCache()
    {
        // The memory layer is emptied outside LOCK, and only the disk work below holds it.
        clearMemoryCache();
        
        synchronized (LOCK)
        {
            // The flag is set first so that concurrent disk reads wait while the cache is deleted
            // and reopened. The nested initDiskCache clears it, since monitors are reentrant; it
            // runs whether or not there was an open cache to delete.
            diskCacheStarting  = true;
            if ((diskCache != null) && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (final IOException e) {
                    CommonUtils.logException(e);
                }

                diskCache = null;
            }
            initDiskCache();
        }

        
    }
    
    
    /**
     * Clears memory cach
     */
    public static void clearMemoryCache()
    {
        if(memoryCache != null)
        {
            memoryCache.evictAll();

        }
    }

    

    /**
     * Flushes disk cache
     */
    public static void flushDiskCache()
    {
        // Writes pending entries out; does nothing when the disk cache is not open.
        synchronized (LOCK)
        {

            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (final IOException e) {
                    CommonUtils.logException(e);
                }
            }
        }

        
    }

    /**
     * After closing, diskCache is null while diskCacheStarting stays false, so later disk reads
     * return null at once until initDiskCache reopens it.
     */
    public static void closeDiskCache()
    {
        synchronized (LOCK)
        {

            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (final IOException e) {
                    CommonUtils.logException(e);
                }
            }
        }

        
    }


private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static final int DEFAULT_COMPRESS_QUALITY = 90;
    private static final int DISK_CACHE_INDEX = 0;


    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_INIT_DISK_ON_CREATE = false;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes for memory; the disk default below is 20 × 1024 × 1024 =
     * 20,971,520 bytes.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 10;
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 20;
    private static final boolean DEFAULT_CLEAR_DISK = false;
    /**
     * Settings read by init and initDiskCache; the public fields can be changed before
     * getInstance, and the no-argument constructor leaves every field zero, null or false, which
     * disables both layers.
     */
    public static class ImageCacheParams
    {
        public int memCacheSize;
        public int diskCacheSize;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat;
        public int compressQuality;
        public boolean memoryCacheEnabled;
        public boolean diskCacheEnabled;
        public boolean initDiskCacheOnCreate;
          private boolean diskCacheReady;

        
        /**
         * Same defaults as the public constructor, but with an explicit directory.
         */
        private ImageCacheParams(File diskCacheDir)
        {
            memCacheSize = DEFAULT_MEM_CACHE_SIZE;
            diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
            compressFormat = DEFAULT_COMPRESS_FORMAT;
            compressQuality = DEFAULT_COMPRESS_QUALITY;
            memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
            diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
            initDiskCacheOnCreate = DEFAULT_INIT_DISK_ON_CREATE;
            this.diskCacheDir = diskCacheDir;
        }

        public ImageCacheParams(Context ctx, String diskCacheDirName)
        {
            memCacheSize = DEFAULT_MEM_CACHE_SIZE;
            diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
            compressFormat = DEFAULT_COMPRESS_FORMAT;
            compressQuality = DEFAULT_COMPRESS_QUALITY;
            memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
            diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
            initDiskCacheOnCreate = DEFAULT_INIT_DISK_ON_CREATE;
            // The directory comes from getDiskCacheDir, so it may be on external or internal
            // storage.
            diskCacheDir = ImageCache.getDiskCacheDir(ctx, diskCacheDirName);

        }

        public ImageCacheParams()
        {
        }

        /**
         * Accepts 0.05 to 0.8 inclusive; e.g. 0.25 with a 64 MB memory class gives round(0.25 × 64
         * × 1024 × 1024) = 16,777,216 bytes.
         */
        public void setMemCacheSizePercent(Context context, float percent)
        {
            if((percent < 0.05f) || (percent > 0.8f))
            {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must "
                                                   + "be between 0.05 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * getMemoryClass(context) * 1024 * 1024);
        }

        /**
         * getMemoryClass reports the per-app heap limit in megabytes.
         */
        private static int getMemoryClass(Context context)
        {
                return ((ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        }

        /**
         * The current instant, formatted in GMT with ISO_DATE_FORMAT, which ends in a literal Z.
         */
        private static String getCurrentTimestamp()
        {

            try 
            {
                TimeZone tz = TimeZone.getTimeZone("GMT");
                GregorianCalendar gc = new GregorianCalendar(tz);
                Date currentDate = gc.getTime();
                return formatDate(currentDate);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Epoch milliseconds do not depend on the calendar's zone, so the GMT zone has no effect
         * on the returned value.
         */
        public static long getGmtTimeMillis()
        {
            try
            {
                TimeZone tz = TimeZone.getTimeZone("GMT");
                GregorianCalendar gc = new GregorianCalendar(tz);
                
            return   gc.getTimeInMillis();
                
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Adds the offset to the current time before formatting; a negative offset gives a time in
         * the past.
         */
        private static String formatTimeFromNow(long timeInAheadMillis)
        {
            Date time = new Date(System.currentTimeMillis() + timeInAheadMillis);
            return formatDate(time);

            
        }
        /**
         * A new SimpleDateFormat is made per call because that class is not thread-safe and these
         * helpers are static.
         */
        public static String formatDate(Date dateToFormat)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_DATE_FORMAT);
            TimeZone tz = TimeZone.getTimeZone("GMT");
            dateFormat.setTimeZone(tz);
            return dateFormat.format(dateToFormat);
        }
        
        private static final String ISO_DATE_FORMAT_ZONE = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
        /**
         * Parses the same literal-Z pattern in GMT; a string that does not match throws a
         * RuntimeException wrapping the ParseException.
         */
        private static Date parseDate(String dateToFormat)
        {
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_DATE_FORMAT);
                TimeZone tz = TimeZone.getTimeZone("GMT");
                dateFormat.setTimeZone(tz);
                return dateFormat.parse(dateToFormat);
                
            }
            catch(ParseException ex)
            {
                throw new RuntimeException(ex);
            }
            
            
        }
        
        
        
  /**
   * refTime is in epoch milliseconds; each part is the remainder within its unit and days wrap at
   * 365. For example, a difference of 90,061,000 ms gives 90,061 % 60 = 1 second, 1,501 % 60 = 1
   * minute, 25 % 24 = 1 hour and 1 day, which reads "1 day and 1 hour ago".
   */
  public static String formatTimeAgo(long refTime)
        {
          
        
          long gmtTime = getGmtTimeMillis();
  
          long timeDiff = gmtTime - refTime;
          long diffSeconds = timeDiff / 1000 % 60;
          long diffMinutes = timeDiff /(60 * 1000) % 60;
          long diffHours = timeDiff /(60 * 60 * 1000) % 24;
          long diffDays = timeDiff / (24 * 60 * 60 * 1000) % 365;
  
          String dayTxt = (diffDays == 1) ? "day" : "days";
          String hourTxt = (diffHours == 1) ? "hour" : "hours";
          String minuteTxt = (diffMinutes == 1) ? "minute" : "minutes";
          String secondsTxt = (diffSeconds == 1) ? "second" : "seconds";
          
          if(diffDays > 30)
          {
              // Months are whole 30-day blocks: 45 days gives 45 / 30 = 1, "More than 1 month
              // ago".
              int numberOfMonths = (int )diffDays / 30;
              String monthTextInflected = (numberOfMonths == 1) ? "month" : "months";
  return "More than " + numberOfMonths + " " + monthTextInflected + " ago";
          }
          else if(diffDays >= 7)
          {
  // 7 to 30 days show days only, always with the plural word.
  return  diffDays + " days ago";
          }
          else if(diffDays >= 1)
          {
            // 1 to 6 days show days and hours.
            return  diffDays + " " + dayTxt + " and " + diffHours + " " + hourTxt + " ago";
          }
          else if(diffHours >= 1)
          {
  // Under a day, hours and minutes are shown.
  return diffHours + " " + hourTxt + " and " + diffMinutes + " " + minuteTxt +" ago";
  
          }
          else
          {
  // Under an hour, minutes and seconds are shown; a zero difference gives "0 minutes and 0 seconds
  // ago".
  return diffMinutes + " " + minuteTxt + " and " + diffSeconds + " " + secondsTxt + " ago";
          }
            
        
        }
   
        
    }

    /**
     * Holds one arbitrary object; initRetainFragment calls the base onCreate and then
     * setRetainInstance(true), which keeps this fragment instance across configuration changes.
     */
    public static final class RetainFragment extends Fragment
    {

        private Object retainedObject;

        public RetainFragment()
        {
            
        }

       
        private void initRetainFragment(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        private void setRetainedObject(Object obj)
        {

            this.retainedObject = obj;

        }

        private Object getRetainedObject()
        {
            return this.retainedObject;
        }
    };
    

    /**
     * Produces the MD5 of the key's bytes in the platform default charset as 32 lowercase hex
     * characters; if MD5 is unavailable, the decimal String hashCode, possibly with a leading
     * minus, is used instead.
     */
    final public static String hashKeyForDisk(String key)
    {

        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());

        } catch (final NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;

    }

    /**
     * Each byte is masked to 0–255 and padded to two characters: 0x0A becomes "a" and then "0a",
     * and -1 becomes 255, giving "ff".
     */
    final private static String bytesToHexString(byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
    /**
     * Row bytes times height: a 100×50 ARGB_8888 bitmap has 400 row bytes, so 20,000 bytes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {

        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * When KonotorFileStore.isSdkAtLeast9() is false, the external storage is assumed to be
     * removable.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean usesRemovableStorage()
    {
        if(KonotorFileStore.isSdkAtLeast9())
        {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Below API 8, the path is built by hand under the external storage root.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * The cast to long comes before the multiply: 4,096-byte blocks × 1,000,000 = 4,096,000,000,
     * which is beyond the int range.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path)
    {
        if(KonotorFileStore.isSdkAtLeast9())
        {
            return path.getUsableSpace();
        }

        final StatFs stats = new StatFs(path.getPath());
        return (long) stats.getBlockSize() * stats.getAvailableBlocks();
    }


    public static File getDiskCacheDir(Context context, String folderName) {
        // Check if media is mounted or storage is built-in, if so, try and use
        // external cache dir
        // otherwise use internal cache dir
        String cachePath = null;
        // The external cache is used when mounted or non-removable and available; otherwise the
        // internal cache directory is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || !ImageCache.usesRemovableStorage()) && getExternalCacheDir(context) != null) {
            cachePath = getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        
        return new File(cachePath + File.separator + folderName);
    }
    
    
    /**
     * Gets retain fragment If the fragment is not created, create it. The fragment is used
     * for retaining objects across orientation changes
     */
    private static RetainFragment getRetainFragment(FragmentManager fragmentManager)
    {
        // Looks the fragment up by FRAGMENT_TAG and adds a new one without a container when none
        // is found; commitAllowingStateLoss keeps the add from throwing after state has been
        // saved.
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        
        if(fragment == null)
        {
           fragment = new RetainFragment();
           fragmentManager.beginTransaction()
                          .add(fragment, FRAGMENT_TAG)
                          .commitAllowingStateLoss();
            
        }
        return fragment;
        
    }


    
}
