/*
 * Static helpers for offline downloads: recursive delete, copy and size of files, date parsing and
 * formatting, preference reads, storage classification, media and MIME type mapping, network type,
 * and throttled notifications. The only shared mutable state is lastNotifyTime, which
 * notifyThrottled reads and writes while holding NOTIFY_LOCK. Most methods catch their exceptions,
 * print the stack trace and return a fallback value such as false, "", null or Long.MIN_VALUE
 * instead of throwing. getStorageState builds on getExternalStorageMap and /proc/mounts, and
 * isSdCardStorage and isStorageAvailable each reduce its result to a boolean.
 */
package app.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebView;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import androidx.core.app.NotificationManagerCompat;
import app.identity.InstallationId;
import app.identity.UserAgentBuilder;

public class OfflineUtils {
    /**
     * Date-only patterns, tried by parseDateToMillis when the text has no 'T'; only a pattern of
     * exactly the text's length is tried, so an 8-character input can match only "yyyyMMdd" and a
     * 7-character one only "yyyy-MM".
     */
    public static final String[] DATE_FORMATS = {"yyyy-MM-dd", "yyyyMMdd", "yyyy-MM", "yyyy"};
    /**
     * Chosen below API level 24, where parseDateToMillis first rewrites a trailing "Z" in the text
     * to "UTC" so the Z pattern letter can read it as a zone name; within each date layout,
     * patterns run from most to least precise.
     */
    public static final String[] DATE_TIME_FORMATS_Z = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HHZ", "yyyyMMdd'T'HH:mm:ssZ", "yyyyMMdd'T'HH:mmZ", "yyyyMMdd'T'HHZ", "yyyy-MM'T'HH:mm:ssZ", "yyyy-MM'T'HH:mmZ", "yyyy-MM'T'HHZ", "yyyy'T'HH:mm:ssZ", "yyyy'T'HH:mmZ", "yyyy'T'HHZ"};
    /**
     * Chosen on API level 24 and above, where the text is passed unchanged and the ISO zone letter
     * X reads the offset or a trailing "Z".
     */
    public static final String[] DATE_TIME_FORMATS_X = {"yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mmX", "yyyy-MM-dd'T'HHX", "yyyyMMdd'T'HH:mm:ssX", "yyyyMMdd'T'HH:mmX", "yyyyMMdd'T'HHX", "yyyy-MM'T'HH:mm:ssX", "yyyy-MM'T'HH:mmX", "yyyy-MM'T'HHX", "yyyy'T'HH:mm:ssX", "yyyy'T'HH:mmX", "yyyy'T'HHX"};
    /**
     * Milliseconds from the monotonic System.nanoTime clock at the end of the last posted or
     * cancelled notification; read and written only inside NOTIFY_LOCK.
     */
    public static long lastNotifyTime = 0L;
    public static final Object NOTIFY_LOCK = new Object();

    /**
     * Returns true if the whole tree is gone or never existed; on failure, anything deleted before
     * the failing entry stays deleted.
     */
    public static boolean deleteQuietly(String fileName) {
        File targetFileOrDirectory = new File(fileName);
        boolean result = false;
        try {
            deleteRecursively(targetFileOrDirectory);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; the first entry that
     * cannot be deleted throws and stops the walk. If listFiles returns null, the loop throws
     * NullPointerException, which deleteQuietly catches like any other failure.
     */
    public static void deleteRecursively(File file) throws Exception {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new Exception();
        }
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    public static boolean isDateTimeSettingRequired(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.pref_key_offline_require_date_and_time_settings), true);
    }

    /**
     * URLEncoder produces form encoding; the three replacements turn it into plain
     * percent-encoding, e.g. "a b*~" becomes "a+b*%7E" and then "a%20b%2A~". Returns "" if
     * encoding fails.
     */
    public static String urlEncode(String url) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(url, "UTF-8");
            encoded = encoded.replace("+", "%20");
            encoded = encoded.replace("*", "%2A");
            encoded = encoded.replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Expects text in the formatDateTime layout and returns "" for empty or unparsable text. When
     * the first 10 characters (the date) equal today's date formatted in the default zone, it
     * returns characters 11 to 15, the "HH:mm" part; otherwise it returns the date part.
     */
    public static String formatDisplayDate(String dateText) {
        String displayText = "";
        if (!TextUtils.isEmpty(dateText)) {
            displayText = "";

            try {
                // The parsed value is discarded; the parse only decides whether slicing goes
                // ahead, and a failure returns "".
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).parse(dateText);
            } catch (Exception e) {
                e.printStackTrace();
                return displayText;
            }

            Date currentDate = new Date();
            String currentDateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).format(currentDate);

            if (dateText.regionMatches(0, currentDateText, 0, 10)) {
                displayText = dateText.substring(11, 16);
            } else {
                displayText = dateText.substring(0, 10);
            }
        }
        return displayText;
    }

    /**
     * Returns epoch milliseconds: null gives Long.MAX_VALUE, blank or unparsable text gives
     * Long.MIN_VALUE. timeZoneID is applied only to date-only text and only when exactly one ID is
     * passed; otherwise the default zone applies.
     */
    public static long parseDateToMillis(String dateText, String... timeZoneID) {
        if (dateText == null) {
            return Long.MAX_VALUE;
        }
        dateText = dateText.trim();
        if (dateText.isEmpty()) {
            return Long.MIN_VALUE;
        }

        String[] argPatterns;
        // i is the index of 'T' in the text; it selects the pattern family and later filters
        // patterns by where their own 'T' sits.
        int i = dateText.indexOf('T');
        if (24 > Build.VERSION.SDK_INT) {
            if (-1 == i) {
                argPatterns = DATE_FORMATS;
            } else {
                argPatterns = DATE_TIME_FORMATS_Z;
            }
            if (dateText.endsWith("Z")) {
                dateText = dateText.substring(0, dateText.length() - 1);
                dateText += "UTC";
            }
        } else {
            if (-1 == i) {
                argPatterns = DATE_FORMATS;
            } else {
                argPatterns = DATE_TIME_FORMATS_X;
            }
        }

        for (String argPattern : argPatterns) {
            // Date-only text must match a pattern's length exactly; date-time text skips this
            // check because zone text varies in length.
            if (-1 != i || argPattern.length() == dateText.length()) {
                // A pattern writes its T as 'T', with a quote before it, so its T sits one place
                // later than in the text: "yyyy-MM-dd'T'..." has T at 11 and accepts text with T
                // at 10, while "yyyyMMdd'T'..." has T at 9 and accepts text with T at 8.
                if (-1 == i || argPattern.indexOf("T") == i + 1) {
                    SimpleDateFormat inputDateFormat;
                    try {
                        inputDateFormat = new SimpleDateFormat(argPattern, Locale.getDefault());
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        continue;
                    }
                    if (-1 == i && 1 == timeZoneID.length) {
                        /* time to second 没有的情况下，需要按指定的时区来解释 */
                        inputDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID[0]));
                    }
                    // A failed parse falls through to the next, less precise pattern, so text
                    // without seconds is caught by the "HH:mm" pattern after the seconds pattern
                    // fails.
                    try {
                        Date parsedDate = inputDateFormat.parse(dateText);
                        return parsedDate.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Uses the same layout as formatDateTime, so parseDate(formatDateTime(d)) keeps millisecond
     * precision; empty or unparsable text gives null.
     */
    public static Date parseDate(String dateTimeText) {
        if (TextUtils.isEmpty(dateTimeText)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).parse(dateTimeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).format(date);
    }

    /**
     * Returns true when the path already is, or now becomes, a directory, including when mkdirs
     * fails because another thread created it first; false when a file occupies the path or access
     * is denied.
     */
    public static boolean ensureDirectory(String directoryPath) {
        boolean result = false;
        File dir = new File(directoryPath);
        try {
            if (!dir.exists()) {
                result = dir.mkdirs();
            }
            if (dir.isDirectory()) {
                result = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing file is created empty, with its parent directories, before its time is set; false
     * if any of those steps fails.
     */
    public static boolean setFileLastModified(String filePath, Date lastModified) {
        boolean result = false;
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            if (!ensureDirectory(targetFile.getParent())) {
                return false;
            }
            try {
                result = targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!result) {
                return false;
            }
        }
        result = targetFile.setLastModified(lastModified.getTime());
        return result;
    }

    /**
     * Thresholds are 1024, 1024² and 1024³ bytes. KB is always whole; MB uses point decimals; GB
     * uses at least one. With HALF_UP, 1536 gives "2KB", 1572864 with point 1 gives "1.5MB", and
     * 1610612736 with point 0 gives "1.5GB". String.valueOf passes the double's printed digits to
     * BigDecimal, so rounding works on those digits.
     */
    public static String formatSize(long size, int point) {
        if (((double) size) < 1024.0d) {
            return size + "B";
        } else if (((double) size) < 1048576.0d) {
            return new BigDecimal(String.valueOf(((double) size) / 1024.0d)).setScale(0, RoundingMode.HALF_UP).toPlainString() + "KB";
        } else if (((double) size) < 1.073741824E9d) {
            return new BigDecimal(String.valueOf(((double) size) / 1048576.0d)).setScale(point, RoundingMode.HALF_UP).toPlainString() + "MB";
        } else {
            int gbPoint = point;
            if (point == 0) {
                gbPoint = 1;
            }
            return new BigDecimal(String.valueOf(((double) size) / 1.073741824E9d)).setScale(gbPoint, RoundingMode.HALF_UP).toPlainString() + "GB";
        }
    }

    /**
     * Spaces all notify and cancel calls at least 100 ms apart. With the last post at t=1000, a
     * droppable call at t=1030 is discarded, since 30 < 50, and lastNotifyTime is left unchanged;
     * a call at t=1070 sleeps 30 ms and then posts. The sleep happens inside the lock, so other
     * callers wait as well. A null notification cancels notifyId.
     */
    public static void notifyThrottled(Context context, int notifyId, Notification notification, boolean droppable) {
        synchronized (NOTIFY_LOCK) {
            // nanoTime is monotonic, so changes to the wall clock cannot shrink or stretch the
            // spacing.
            long timeNow = System.nanoTime() / 1000000;
            long interval = timeNow - lastNotifyTime;
            final long minInterval = 100L;
            if (interval < minInterval) {
                if (droppable && interval < minInterval/2) {  /* drop the update if less than half the interval has passed */
                    return;
                }
                long sleep = minInterval - interval;
                sleepQuietly(sleep);
            }
            if (notification != null) {
                NotificationManagerCompat.from(context.getApplicationContext()).notify(notifyId, notification);
            } else {
                NotificationManagerCompat.from(context.getApplicationContext()).cancel(null, notifyId);
            }
            // Taken after posting, so the next interval is measured from the end of this post.
            lastNotifyTime = System.nanoTime() / 1000000;
        }
    }

    /**
     * Never dropped, but still subject to the 100 ms spacing, so it may sleep.
     */
    public static void cancelNotification(Context context, int notifyId) {
        notifyThrottled(context, notifyId, null, false);
    }

    /**
     * Constructs a WebView only to read its default user agent string; Android requires a WebView
     * to be created on the main thread. The value is read later by getUserAgent.
     */
    public static void saveUserAgent(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(context.getString(R.string.pref_key_offline_user_agent), new WebView(context).getSettings().getUserAgentString());
        edit.apply();
    }

    /**
     * When a custom path is stored, returns 0 if it equals the primary external storage path and 1
     * otherwise. With no path stored, the destination preference is parsed as an int (default
     * "0"), and a non-numeric value throws NumberFormatException.
     */
    public static int getStorageDestination(Context context) {
        if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_path), ""))) {
            return !PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_path), "").equals(Environment.getExternalStorageDirectory().getPath()) ? 1 : 0;
        }
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_offline_destination_storage), "0"));
    }

    /**
     * Examines only the first map entry with value 1 (removable and mounted) in HashMap iteration
     * order, which is unspecified, and returns from inside the loop. Returns 0 when there is no
     * such entry, 2 when the entry classifies as 2 or 3, and 1 otherwise. The classification is 1
     * when the path lies under primary external storage; otherwise it comes from the /proc/mounts
     * search below.
     */
    public static int getStorageState(Context context) {
        HashMap<String, Integer> externalStorageMap = getExternalStorageMap(context);

        for (Iterator<Map.Entry<String, Integer>> iterator = externalStorageMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Integer> entry = iterator.next();
            if (entry.getValue() != 1) {
                continue;
            }

            FileSystemMatcher matcher = new FileSystemMatcher(context);
            String dirPath = entry.getKey();
            int state = 4;
            if (dirPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                state = 1;
            } else {
                File dirExternal;
                ArrayList<MountEntry> mountLines = null;

                dirExternal = null;
                {
                    /* falls back to the last listed directory when none matches */
                    File[] externalFilesDirs = context.getExternalFilesDirs(null);
                    for (File dir : externalFilesDirs) {
                        dirExternal = dir;
                        if (dir != null && dirPath.contains(dir.getAbsolutePath())) {
                            break;
                        }
                    }
                }

                // Without an app-specific directory to walk from, both mount steps are skipped and
                // the classification ends as 2.
                if (dirExternal != null) {
                    mountLines = new ArrayList<>();
                    try {
                        // Each /proc/mounts line is split on single spaces or tabs; fields 1 to 3
                        // are the mount point, type and options. A line with fewer than four
                        // fields passes null to the matcher. Only vfat and exfat mounts are kept.
                        // An IOException leaves the list empty or partial.
                        BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
                        try {
                            String line;
                            while ((line = br.readLine()) != null) {
                                String[] fields = line.split("[ \t]");
                                MountEntry mountEntry = fields.length < 4 ? null : new MountEntry(fields[1], fields[2], fields[3]);
                                if (matcher.isFileSystemType(mountEntry, "vfat", "exfat")) {
                                    mountLines.add(mountEntry);
                                }
                            }
                        } finally {
                            br.close();
                        }
                    } catch (IOException e) {
                    }
                }
                MountEntry linkedMntEntry = null;

                if (dirExternal != null) {
                    /* walk up the directory tree looking for a matching mount point */
                    File f = new File(dirExternal.getPath());
                    // Walks up from the app's external files directory and stops at "/",
                    // "/storage" or "/mnt". At each level, the first kept mount whose point
                    // contains that directory's name wins, e.g.
                    // "/storage/VOL/Android/data/app/files" reaches "VOL" and matches a mount at
                    // "/mnt/media_rw/VOL".
                    while (!f.getPath().equals("/")
                        && !f.getPath().equals("/storage")
                        && !f.getPath().equals("/mnt")) {
                        String partName = f.getName();
                        for (MountEntry mount : mountLines) {
                            if (mount.mountPoint.contains(partName)) {
                                linkedMntEntry = mount;
                                break;
                            }
                        }
                        if (null != linkedMntEntry) {
                            break;
                        }
                        f = new File(f.getParent());
                    }
                }

                // No match gives 2 and a vfat match gives 3; an exfat match keeps 4, which the
                // return maps to 1.
                if (null == linkedMntEntry) {
                    state = 2;
                } else if (matcher.isFileSystemType(linkedMntEntry, "vfat")) {
                    state = 3;
                }
            }

            if (2 == state || 3 == state) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static boolean isSdCardStorage(Context context) {
        return getStorageState(context) == 2;
    }

    public static boolean isStorageAvailable(Context context) {
        return getStorageState(context) != 0;
    }

    /**
     * Maps each non-null app-specific external files directory to 1 if it is on removable media
     * that is mounted and exists, or to 0 if it is not removable. Null entries and unmounted
     * removable volumes are left out.
     */
    public static HashMap<String, Integer> getExternalStorageMap(Context context) {
        HashMap<String, Integer> pathsMap = new HashMap<>();
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for (File file : externalFilesDirs) {
            if (file != null) {
                int state;
                String path = file.getAbsolutePath();
                if (Environment.isExternalStorageRemovable(file)) {
                    String storageState = Environment.getExternalStorageState(file);
                    if (!storageState.equals(Environment.MEDIA_MOUNTED) || !new File(path).exists()) {
                        continue;
                    }
                    state = 1;
                } else {
                    state = 0;
                }
                pathsMap.put(path, Integer.valueOf(state));
            }
        }
        return pathsMap;
    }

    /**
     * Recursively copies srcFolder into dstFolder, overwriting existing files unless source and
     * destination have the same MD5. Returns false at the first file that fails to copy, and files
     * copied before it stay. srcFolder must be a readable directory; otherwise listFiles returns
     * null and the loop throws NullPointerException.
     */
    public static boolean copyDirectory(File srcFolder, String dstFolder) {
        for (File child : srcFolder.listFiles()) {
            String childPath = dstFolder + "/" + child.getName();
            if (child.isDirectory()) {
                // The result is not checked; if the directory cannot be made, the failure surfaces
                // when files inside it are copied.
                ensureDirectory(childPath);
                if (!copyDirectory(child, childPath)) {
                    return false;
                }
            } else {
                if (new File(childPath).exists()) {
                    String md5Src = computeMd5(child.getAbsolutePath());
                    String md5Dst = computeMd5(childPath);
                    if (md5Src.equals(md5Dst)) {
                        /* original exists with same md5, just skip it */;
                        continue;
                    }
                }
                try {
                    int bytesRead;
                    // 64 KB buffer; the inner finally closes the output stream before the outer
                    // one closes the input.
                    int bufferSize = 1024 * 64;
                    byte[] buffer = new byte[bufferSize];
                    FileInputStream is = new FileInputStream(child);
                    try {
                        FileOutputStream fos = new FileOutputStream(childPath, false);
                        try {
                            while (-1 != (bytesRead = is.read(buffer, 0, bufferSize))) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Streams the file through MD5 in 4 KB chunks and returns 32 lowercase hex characters, or ""
     * if the file cannot be read.
     */
    public static String computeMd5(String filePath) {
        char[] hex = "0123456789abcdef".toCharArray();
        String md5 = "";
        try {
            FileInputStream in = new FileInputStream(filePath);
            try {
                MessageDigest messagedigest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[1024 * 4];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    messagedigest.update(buffer, 0, len);
                }
                byte[] md5Bytes = messagedigest.digest();
                StringBuilder stringBuilder = new StringBuilder(md5Bytes.length * 2);
                for (byte leftByte : md5Bytes) {
                    // The mask clears sign-extended bits after the shift: byte 0xA5 (-91) >> 4 is
                    // -6, and & 0x0f makes it 10, 'a'; the low nibble gives '5', so the result is
                    // "a5".
                    stringBuilder.append(hex[(leftByte >> 4) & 0x0f]);
                    stringBuilder.append(hex[leftByte & 0x0f]);
                }
                md5 = stringBuilder.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * An interrupt ends the sleep early; the exception is printed and not rethrown.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {contentId, w, h}, all null for an empty url. contentId is the scheme, a colon and
     * the scheme-specific part, so the fragment is dropped. The fragment is parsed as a URI of its
     * own with ';' replaced by '&', so w and h come from its query part: "...#?w=640;h=360" gives
     * "640" and "360".
     */
    public static String[] splitUrl(String url) {
        String contentId;
        String w;
        String h;

        contentId = null;
        w = null;
        h = null;
        String[] result = new String[3];

        if(!TextUtils.isEmpty(url)){
            Uri uri = Uri.parse(url);
            contentId = uri.getSchemeSpecificPart();
            if (!TextUtils.isEmpty(uri.getScheme())) {
                contentId = uri.getScheme() + ":" + contentId;
            }

            String fragment = uri.getFragment();
            if(fragment != null) {
                uri = Uri.parse(fragment.replaceAll(";","&"));
                w = uri.getQueryParameter("w");
                h = uri.getQueryParameter("h");
            }
        }

        result[0] = contentId;
        result[1] = w;
        result[2] = h;
        return result;
    }

    /**
     * Resolves ".", ".." and symbolic links; returns "" if the path cannot be resolved.
     */
    public static String canonicalPath(String path) {
        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }

    public static int resolveMediaType(Context context, String videoUri, String mimeType) {
        int mediaType = 3;
        if (TextUtils.isEmpty(mimeType)) {
            if (TextUtils.isEmpty(videoUri)) {
                return 3;
            }

            Uri uri = Uri.parse(videoUri);
            String path = uri.getLastPathSegment();
            if (path == null) {
                path = "";
            }
            int dotIndex = path.lastIndexOf('.');
            String ext = dotIndex < 0 ? "" : path.substring(dotIndex + 1);
            if (ext != null) {
                switch (ext.toLowerCase()) {
                    case "wsdcf":
                        mediaType = 2;
                        break;
                    case "mpd":
                        mediaType = 1;
                        break;
                    default:
                        mediaType = 3;
                }
            } else {
                mediaType = 3;
            }

            if (mediaType == 3) {
                if (!TextUtils.isEmpty(ext)) {
                    String scheme = uri.getScheme();
                    if (scheme != null &&
                        !"file".equals(scheme)) {  /* remote resource with an unrecognised extension */
                        return mediaType;
                    }
                }
                String defaultExt = context.getResources().getString(R.string.offline_default_media_type_ext);
                if (!TextUtils.isEmpty(defaultExt)) {
                    ext = defaultExt;
                } else if (context.getResources().getBoolean(R.bool.offline_default_media_type_mpd)) {
                    ext = "mpd";
                } else {
                    ext = "";
                }
                switch (ext.toLowerCase()) {
                    case "wsdcf":
                        mediaType = 2;
                        break;
                    case "mpd":
                        mediaType = 1;
                        break;
                    default:
                        mediaType = 3;
                }
            }
        } else {
            switch (mimeType) {
                case "application/x.ixnerex.wsdcf":
                    mediaType = 2;
                    break;
                case "application/dash+xml":
                    mediaType = 1;
                    break;
                default:
                    mediaType = 3;
            }
        }
        return mediaType;
    }

    /**
     * mimeType must be non-null, because a switch on a null String throws NullPointerException.
     * Known aliases are normalised. For any other type the URI is checked case-insensitively:
     * ".mpd" anywhere counts, but the other extensions must end the URI, so "a.mpd?x=1" becomes
     * DASH while "a.m3u8?x=1" keeps the input type. With no match, the input type is returned
     * unchanged.
     */
    public static String resolveMimeType(String videoUri, String mimeType) {
        String newMimeType = mimeType;
        switch (mimeType) {
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl": {
                newMimeType = "application/vnd.apple.mpegurl";
                break;
            }
            case "application/dash+xml":
                newMimeType = mimeType;
                break;
            case "application/vnd.ms-ss":
            case "application/vnd.ms-sstr+xml":
                newMimeType = "application/vnd.ms-sstr+xml";
                break;
            default:
                videoUri = videoUri.toLowerCase();
                if (videoUri.contains(".mpd")) {
                    newMimeType = "application/dash+xml";
                } else if (videoUri.endsWith(".ism")) {
                    newMimeType = "application/vnd.ms-sstr+xml";
                } else if (videoUri.endsWith(".m3u8")) {
                    newMimeType = "application/vnd.apple.mpegurl";
                } else if (videoUri.endsWith(".mp4")) {
                    newMimeType = "video/mp4";
                }
                break;
        }
        return newMimeType;
    }

    /**
     * Returns 0, 1 or 2 for the three normalised types from resolveMimeType and 4 for anything
     * else; a null mimeType throws NullPointerException.
     */
    public static int getStreamType(String mimeType) {
        int streamType = 4;
        switch (mimeType) {
            case "application/vnd.apple.mpegurl":
                streamType = 2;
                break;
            case "application/vnd.ms-sstr+xml":
                streamType = 1;
                break;
            case "application/dash+xml":
                streamType = 0;
                break;
        }
        return streamType;
    }

    /**
     * Case-sensitive substring test on type; null, empty or any other text gives C.UUID_NIL.
     */
    public static UUID getDrmUuid(String type) {
        if(!TextUtils.isEmpty(type)) {
            if(type.contains("/wv/") || type.contains("widevine")) {
                return C.WIDEVINE_UUID;
            }
        }
        return C.UUID_NIL;
    }

    /**
     * Uses the agent stored by saveUserAgent, or the string resource default if none is stored,
     * and builds the final header value with the installation ID and "download".
     */
    public static String getUserAgent(Context context) {
        String userAgent = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_offline_user_agent), context.getString(R.string.offline_user_agent));
        return new UserAgentBuilder(context, InstallationId.create(context).getOrCreateId())
                .buildUserAgent(userAgent, "download");
    }

    /**
     * Integer division drops leftover seconds: 3599 s gives 59 minutes, 3600 s gives 1 h 0 min,
     * and 90061 s gives 1501 min, then 25 h 1 min, then 1 day 1 h 1 min. The format strings
     * receive longs in the order days, hours, minutes.
     */
    public static String formatRemaining(Context context, long remainingSec) {
        long remainingMin = remainingSec / 60;
        if (remainingMin < 60) {
            String format = context.getString(R.string.offline_status_remaining_minutes);
            return String.format(format, remainingMin);
        } else {
            long remainingHour = remainingMin / 60;
            remainingMin %= 60;
            if (remainingHour < 24) {
                String format = context.getString(R.string.offline_status_remaining_hours_minutes);
                return String.format(format, remainingHour, remainingMin);
            } else {
                long remainingDay = remainingHour / 24;
                remainingHour %= 24;
                String format = context.getString(R.string.offline_status_remaining_days_hours_minutes);
                return String.format(format, remainingDay, remainingHour, remainingMin);
            }
        }
    }

    /**
     * Returns 0 when total is 0 and caps the result at 100; there is no lower bound, so a negative
     * current gives a negative result. For example, 1 of 3 gives about 33.33.
     */
    public static double percent(long current, long total) {
        if (0 == total) {
            return 0;
        } else {
            double roundedPercent = (double) current / (double) total * 100.0d;
            roundedPercent = 100.0 < roundedPercent ? 100.0 : roundedPercent;
            return roundedPercent;
        }
    }

    public static int roundPercent(long current, long total, int round) {
        // The cast applies before the division, so the percentage is truncated to an int and then
        // rounded down to a multiple of round: 67.9 with round 5 gives 67 / 5 * 5 = 65. A round of
        // 0 throws ArithmeticException.
        return (int) percent(current, total) / round * round;
    }

    public static Spanned toHtml(String string) {
        // Carriage returns are removed and line feeds become <br />, because HTML parsing would
        // otherwise collapse the line breaks into spaces.
        String html = string.replace("\r", "").replace("\n", "<br />");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Returns 1 when there is no connectivity service, no active or connected network, an unlisted
     * transport type, or an exception. Mobile types give 5 on LTE and 2 otherwise; WiMAX gives 4
     * and Wi-Fi gives 3.
     */
    public static int getNetworkType(Context context) {
        int netType = 1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return netType;
        }
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                                netType = 5;
                            } else {
                                netType = 2;
                            }
                            break;
                        case ConnectivityManager.TYPE_WIMAX:
                            netType = 4;
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            netType = 3;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        // Notification channels exist only from API level 26, so on older devices this does
        // nothing.
        if( Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // Configure the notification channel.
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager =
            		context.getSystemService(NotificationManager.class);
            if(null != notificationManager)
                notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Sums file lengths over the whole tree. directoryPath must name a readable directory;
     * otherwise listFiles returns null and the loop throws NullPointerException.
     */
    public static long directorySize(String directoryPath) {
        long totalBytes = 0;
        File directoryRef = new File(directoryPath);
        File[] files = directoryRef.listFiles();
        for (File file : files) {
            String filePath = directoryPath + "/" + file.getName();
            if (file.isDirectory()) {
                totalBytes += directorySize(filePath);
            } else {
                totalBytes += new File(filePath).length();
            }
        }
        return totalBytes;
    }
}
