package app.time;

import org.joda.time.Chronology;
import org.joda.time.convert.ConverterManager;
import org.joda.time.convert.PeriodConverter;
import org.joda.time.MutablePeriod;
import org.joda.time.DurationFieldType;
import org.joda.time.PeriodType;
import org.joda.time.DateTimeUtils;
import org.joda.time.ReadWritablePeriod;

import java.io.Serializable;

/**
 * Abstract period that stores its values in an int array,
 * one value per field of its period type.
 */
public abstract class BasePeriod extends AbstractPeriod implements Serializable {

    /** The type of this period */
    public PeriodType periodType;
    /** The values of this period */
    public int[] values;

    //-----------------------------------------------------------------------
    /**
     * Creates a period of the specified number of milliseconds and type.
     * The values are split using the given chronology, or ISO in the
     * default zone when it is null.
     *
     * @param duration  the duration in milliseconds
     * @param type  which set of fields this period supports, null means standard
     */
    public BasePeriod(long duration, PeriodType type, Chronology chronology) {
        // The type is set before the values, and values are split with the given chronology,
        // resolved when null.
        this.periodType = (type == null ? PeriodType.standard() : type);
        Chronology resolvedChronology = DateTimeUtils.getChronology(chronology);
        this.values = resolvedChronology.get(this, duration);
    }

    public BasePeriod(Object period, PeriodType type, Chronology chronology) {
        // A null period is matched by a null class rather than rejected here.
        PeriodConverter converter = ConverterManager.getInstance().getPeriodConverter(period);
        // No converter for the class means the period cannot be built at all.
        if (converter == null) {
            throw new IllegalArgumentException("No period converter found for type: " +
                    (period == null ? "null" : period.getClass().getName()));
        }
        // The type falls back first to the converter's choice for this object, then to standard.
        if (type == null) {
            type = converter.getPeriodType(period);
        }
        if (type == null) {
            type = PeriodType.standard();
        }
        this.periodType = type;
        // Writable periods are filled in place by the converter; others copy values from a
        // temporary MutablePeriod.
        if (this instanceof ReadWritablePeriod) {
            // The array must exist at size() before setInto writes through this period.
            this.values = new int[size()];
            chronology = DateTimeUtils.getChronology(chronology);
            converter.setInto((ReadWritablePeriod) this, period, chronology);
        } else {
            MutablePeriod source = new MutablePeriod(period, type, chronology);
            int size = source.size();
            int[] dest = new int[size];
            // Copied so this period owns an array not shared with the temporary.
            System.arraycopy(source.getValues(), 0, dest, 0, size);
            this.values = dest;
        }
    }

    /**
     * Gets the period type which determines how the period is split into fields.
     *
     * @return the period type
     */
    @Override
    public PeriodType getPeriodType() {
        return periodType;
    }
    //-----------------------------------------------------------------------
    /**
     * Gets the number of fields that this period supports.
     *
     * @return the number of fields supported
     */
    @Override
    public int size() {
        // Size comes from the period type, so values must have the same length.
        return periodType.size();
    }

    /**
     * Gets the field type at the specified index.
     *
     * @param index  the index to retrieve
     * @return the field at the specified index
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    @Override
    public DurationFieldType getFieldType(int index) {
        return periodType.getFieldType(index);
    }

    /**
     * Gets the value at the specified index.
     *
     * @param index  the index to retrieve
     * @return the value at the specified index
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    @Override
    public int getValue(int index) {
        // An index outside values throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    /**
     * Sets the value of one of the fields.
     * <p>
     * If the field type is not supported by the period type, a zero value
     * is ignored.
     *
     * @param type  the field type to set
     * @param value  the value to set
     * @throws IllegalArgumentException if the field is not supported and the value is not zero
     */
    public void setFieldValue(DurationFieldType type, int value) {
        int index = indexOf(type);
        // Unsupported field: zero is accepted silently, any other value throws.
        if (index == -1) {
            if (value == 0) {
                return;
            }
            throw new IllegalArgumentException(
                    "Period does not support field '" + type + "'");
        } else {
            values[index] = value;
        }
    }
}
