/*
 * Checks that BasePeriod splits a millisecond duration into the fields of its period type, using
 * the chronology it is given.
 */
package app.time;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.MutablePeriod;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.junit.Test;

public class BasePeriodTest {
    @Test
    public void aDurationIsSplitWithTheGivenChronology() {
        // In a zone with daylight saving a day has no fixed length, so 25 hours stay hours.
        BasePeriod period = new BasePeriod(25 * 3600000L, PeriodType.standard(), ISOChronology.getInstance(DateTimeZone.forID("Europe/Paris"))) {
            // These overrides only satisfy the abstract members; the test reads values, which the
            // constructor fills.
            @Override
            public MutablePeriod toMutablePeriod() {
                return null;
            }

            @Override
            public Period toPeriod() {
                return null;
            }

            @Override
            public boolean isSupported(DurationFieldType type) {
                return true;
            }
        };
        // Standard fields run years, months, weeks, days, hours, minutes, seconds, millis. So
        // 90,000,000 ms lands as 25 in the hours slot.
        assertEquals("[0, 0, 0, 0, 25, 0, 0, 0]", Arrays.toString(period.values));
    }
}
