/*
 * Converts stored RightsData into a Rights value made of the use counter and a validity interval.
 * When online and a period is stored, the start is raised to at least the server time and the end
 * is capped at the server time plus the period. When offline, the stored start and end are copied
 * unchanged. For example, start 10:00, server 12:00, period PT1H and end 18:00 give the interval
 * 12:00 to 13:00.
 */
package app.rights;

import android.content.Context;

import org.joda.time.DateTime;
import dcfmeta.Rights;
import org.joda.time.base.AbstractInstant;

import java.util.Date;

public class TimestampResolver {
    public final Rights resolveTimes(RightsStore.RightsData data, boolean offline) {
        Date start = null;
        Date end = null;
        if (!offline) {
            AbstractInstant startInstant = data.startTime;
            AbstractInstant nowAsStart = null;
            if (data.clockValue != null) {
                nowAsStart = data.serverTime;
            }
            // Without a period, nowAsStart stays null, so a missing start stays missing.
            if (startInstant == null || nowAsStart != null && startInstant.isBefore(nowAsStart)) {
                startInstant = nowAsStart;
            }
            if (startInstant != null) {
                start = startInstant.toDate();
            }
            AbstractInstant endInstant = data.endTime;
            DateTime nowAsEnd = null;
            if (data.clockValue != null) {
                // move the server time forward by the stored period
                nowAsEnd = data.serverTime;
                // The chronology adds the period once (scalar 1), so months and days follow
                // calendar rules. A zero period leaves the millis unchanged, and the original
                // DateTime is kept.
                long shifted = nowAsEnd.getChronology().add(data.clockValue, nowAsEnd.getMillis(), 1);
                if (shifted != nowAsEnd.getMillis()) {
                    nowAsEnd = new DateTime(shifted, nowAsEnd.getChronology());
                }
            }
            // An end equal to the shifted server time is also replaced, and the result is the same
            // instant. So end becomes the earlier of the two.
            if (endInstant == null || nowAsEnd != null && !endInstant.isBefore(nowAsEnd)) {
                endInstant = nowAsEnd;
            }
            if (endInstant != null) {
                end = endInstant.toDate();
            }
        } else {
            AbstractInstant startInstant = data.startTime;
            if (startInstant != null) {
                start = startInstant.toDate();
            }
            AbstractInstant endInstant = data.endTime;
            if (endInstant != null) {
                end = endInstant.toDate();
            }
        }

        Rights.Interval dates;
        // Only when both ends are missing is NONE used. Otherwise a missing side is passed as null
        // millis, giving a half-open interval.
        if (start == null && end == null) {
            dates = Rights.Interval.NONE;
        } else {
            dates = new Rights.Interval(start == null ? null : start.getTime(), end == null ? null : end.getTime());
        }

        return new Rights(data.counter != null ? data.counter : null, dates);
    }

    public Context context;

    public TimestampResolver(Context context) {
        this.context = context;
    }
}
