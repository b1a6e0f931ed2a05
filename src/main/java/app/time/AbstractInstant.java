package app.time;

import java.util.Date;

import org.joda.time.ReadableInstant;
import util.IsoFormatUtils;

public abstract class AbstractInstant implements ReadableInstant  {

    public boolean isBefore(ReadableInstant other) {
        // Strictly earlier only; equal millis give false, and chronology is ignored.
        return getMillis() < other.getMillis();
    }

    /**
     * Gets the value as a <code>Date</code>.
     *
     * @return a Date for this instant's milliseconds
     */
    public Date toDate() {
        return new Date(getMillis());
    }

    //-----------------------------------------------------------------------
    /**
     * Compares this object with the specified object for order.  Returns a
     * negative integer, zero, or a positive integer as this object is
     * earlier than, equal to, or later than the specified object.
     *
     * @param instant the instant to check against
     * @return negative value if this is less, 0 if equal, or positive value if greater
     */
    public int compareTo(ReadableInstant instant) {
        // Orders by millis alone, ignoring chronology, so this can return 0 where equals is false.
        if (this == instant) {
            return 0;
        }
        // A null argument throws NullPointerException.
        long otherMillis = instant.getMillis();
        long thisMillis = this.getMillis();
        // Compares instead of subtracting, since a long difference could overflow the int result.
        return (thisMillis == otherMillis ? 0 : (thisMillis < otherMillis ? -1 : 1));
    }

    //-----------------------------------------------------------------------
    /**
     * Compares this object with the specified object for equality based
     * on millisecond instant and chronology.  All ReadableInstant
     * implementations are accepted.  All other objects return false.
     *
     * @param readableInstant the instant to check against
     * @return true if millisecond and chronology are equal
     */
    @Override
    public boolean equals(final Object readableInstant) {
        if (this == readableInstant) {
            return true;
        }

        if (!(readableInstant instanceof ReadableInstant)) {
            return false;
        }

        final ReadableInstant otherInstant = (ReadableInstant) readableInstant;
        // Equal only with the same millis and an equal chronology.
        return this.getMillis() == otherInstant.getMillis() &&
            IsoFormatUtils.objectsEqual(this.getChronology(), otherInstant.getChronology());
    }

    //-----------------------------------------------------------------------
    /**
     * Gets a hash code for the instant that is compatible with the
     * equals method.
     *
     * @return a hash code
     */
    @Override
    public int hashCode() {
        final long millis = getMillis();
        // Folds the high and low 32 bits; e.g. millis 2^32 + 5 gives 1 xor (2^32 + 5), which casts
        // to 4.
        final int code = (int) (millis ^ (millis >>> 32));
        return code + getChronology().hashCode();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the value as a String using the ISO formatter.
     *
     * @return the formatted value
     */
    @Override
    public String toString() {
        return IsoFormatUtils.getIsoFormatter().print(this);
    }
}
