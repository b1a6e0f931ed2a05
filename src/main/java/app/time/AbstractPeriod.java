/*
 * Gives Joda periods value-based behaviour: equality and hashing over the ordered field type and
 * value pairs, field lookup through the period type, and text through IsoFormatUtils. get and
 * indexOf assume the object is a BasePeriod and read its periodType and values directly.
 */
package app.time;

import java.util.Locale;

import org.joda.time.format.PeriodPrinter;
import org.joda.time.DurationFieldType;
import org.joda.time.ReadablePeriod;
import util.IsoFormatUtils;

public abstract class AbstractPeriod implements ReadablePeriod {

    public boolean equals(final Object periodObj) {
        if (this == periodObj) {
            return true;
        }
        if (periodObj instanceof ReadablePeriod == false) {
            return false;
        }

        final ReadablePeriod other = (ReadablePeriod) periodObj;
        if (this.size() != other.size()) {
            return false;
        }
        // Periods are equal only when each index holds the same value and the identical field type
        // object, so field order matters as well as the amounts.
        for (int i = 0, isize = this.size(); i < isize; i++) {
            if (this.getValue(i) != other.getValue(i) ||
                    this.getFieldType(i) != other.getFieldType(i)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int total = 17;
        for (int i = 0, isize = this.size(); i < isize; i++) {
            // Each index folds in its value and then its field type hash, both times multiplying
            // by 27; a period with no fields hashes to 17.
            total = 27 * total + this.getValue(i);
            total = 27 * total + this.getFieldType(i).hashCode();
        }
        return total;
    }

    @Override
    public int get(final DurationFieldType field) {
        // A subclass that is not a BasePeriod makes this cast throw ClassCastException.
        final BasePeriod base = (BasePeriod) this;
        final int index = base.indexOf(field);

        // A field that the period type lacks reads as 0 rather than failing.
        return (index == -1 ? 0 : base.values[index]);
    }

    public int indexOf(final DurationFieldType field) {
        final BasePeriod base = (BasePeriod) this;

        return base.periodType.indexOf(field);
    }

    //-----------------------------------------------------------------------
    /**
     * Formats this period with the period formatter from IsoFormatUtils.
     *
     * @return the formatted period
     */
    @Override
    public String toString() {
        return IsoFormatUtils.getPeriodFormatter().print(this);
    }

}
