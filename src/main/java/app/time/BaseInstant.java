package app.time;

import org.joda.time.Chronology;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.base.AbstractDateTime;

import java.io.Serializable;

/**
 * BaseInstant is the abstract superclass of instants
 * whose internal state is stored in milliseconds.
 */
public abstract class BaseInstant extends AbstractDateTime
        implements Serializable {

    /** The chronology to use */
    public Chronology chronology;
    /** The millis from 1970-01-01T00:00:00Z */
    public long millis;

    /**
     * Constructor that uses the ISO chronology and the specified instant.
     *
     * @param instant  the milliseconds to use
     */
    public BaseInstant(long instant) {
        super();
        // This constructor always uses ISO; pass a chronology to the other form for anything else.
        this.chronology = ISOChronology.getInstance();
        // Millis are stored as given, with no range check.
        this.millis = instant;
    }

    /**
     * Constructor that uses the specified instant and chronology.
     *
     * @param instant  the milliseconds to use
     * @param chronology  the chronology, resolved through DateTimeUtils
     */
    public BaseInstant(long instant, Chronology chronology) {
        // The argument is resolved through DateTimeUtils, so the stored chronology may differ from it.
        this.chronology = DateTimeUtils.getChronology(chronology);
        this.millis = instant;
    }
    //-----------------------------------------------------------------------

    /**
     * Get the Chronology that this instant is using.
     *
     * @return the Chronology that this instant is using
     */
    @Override
    public Chronology getChronology() {
        return chronology;
    }

    /**
     * Get the milliseconds since the unix epoch expressed in this instant.
     *
     * @return the number of milliseconds since 1970-01-01T00:00Z
     */
    @Override
    public long getMillis() {
        return millis;
    }
    //-----------------------------------------------------------------------

}
