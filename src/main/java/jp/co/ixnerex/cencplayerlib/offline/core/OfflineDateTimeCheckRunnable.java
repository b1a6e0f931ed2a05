/*
 * Checks the device clock against a server's Date header and records in default shared preferences
 * whether date and time settings need attention. It makes up to three HEAD requests to an https
 * host taken from a string resource. It stores false when the clock is within 15 minutes of the
 * server, and true otherwise, including when no date was obtained. It does blocking network I/O
 * and sleeps, so it belongs on a background thread.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.offline.OfflineUtils;
import app.offline.ResourceStrings;

public class OfflineDateTimeCheckRunnable implements Runnable {
    public Context context;

    public OfflineDateTimeCheckRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Date date = null;
        // When the network type is 1, no request is made, date stays null, and the flag is set to
        // true.
        if (1 != OfflineUtils.getNetworkType(context)) {
            int retry = 3;
            do {
                String address = ResourceStrings.appendString(context,
                        R.string.offline_trustworthy_host, new StringBuilder("https://"));
                try {
                    URL url = new URL(address);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setRequestProperty("User-Agent", OfflineUtils.getUserAgent(context));
                    connection.connect();

                    int index = 0;
                    String name;
                    String commonDate = "";
                    // Headers are scanned by index until getHeaderField returns null, and the
                    // first key matching Date case-insensitively wins.
                    while (null != (name = connection.getHeaderField(index))) {
                        name = connection.getHeaderFieldKey(index);
                        if ("Date".equalsIgnoreCase(name)) {
                            commonDate = connection.getHeaderField(index);
                            break;
                        }

                        index++;
                    }

                    // This is the RFC 1123 HTTP date layout, in US locale and GMT. If no Date
                    // header was found, parsing the empty string throws and the attempt counts as
                    // failed.
                    SimpleDateFormat format =
                            new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss Z", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    format.setCalendar(new GregorianCalendar());
                    date = format.parse(commonDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    date = null;
                }

                if (date != null) {
                    break;
                }

                // retry starts at 3 and is predecremented, so attempts run with 2, 1 and 0
                // remaining and then stop. Each failure waits 500 ms, including the last.
                OfflineUtils.sleepQuietly(500L);
            } while (0 < --retry);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (date != null) {
            long millis = new Date().getTime() - date.getTime();
            // 180000 * 5 ms is 900000 ms, or 15 minutes. The bounds are exclusive, so a skew of
            // exactly 15 minutes either way counts as out of range.
            final long durationThreshold = 180000 * 5;
            if (-durationThreshold < millis && millis < durationThreshold) {
                editor.putBoolean(
                        context.getString(R.string.pref_key_offline_require_date_and_time_settings),
                        false);
            } else {
                editor.putBoolean(
                        context.getString(R.string.pref_key_offline_require_date_and_time_settings),
                        true);
            }
        } else {
            editor.putBoolean(
                    context.getString(R.string.pref_key_offline_require_date_and_time_settings), true);
        }

        editor.apply();
    }
}
