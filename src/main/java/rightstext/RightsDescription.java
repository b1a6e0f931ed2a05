package rightstext;

import com.gigaadvance.mrdp.R;

import dcfmeta.Rights;

/**
 * Describes the period and the play count of resolved rights, by the states the caller worked out
 * for the current time.
 */
public final class RightsDescription {
    public final Phrase phrase;
    public final Rights.SpanState spanState;
    public final Rights rights;
    public final Rights.CountState countState;

    public RightsDescription(Phrase phrase, Rights.SpanState spanState, Rights rights, Rights.CountState countState) {
        this.phrase = phrase;
        this.spanState = spanState;
        this.rights = rights;
        this.countState = countState;
    }

    /**
     * BEFORE_START: from the start (to the end when set); INSIDE: until the end; AFTER_END: expired
     * at the end; UNLIMITED: never expires.
     */
    public String describePeriod() {
        Rights.Interval interval = rights.interval;
        switch (spanState) {
            case BEFORE_START:
                if (null != interval.end) {
                    return phrase.text(R.string.wsdrm_typical_validFromTo,
                            phrase.dateTime(interval.start), phrase.dateTime(interval.end));
                }
                return phrase.text(R.string.wsdrm_typical_validFrom, phrase.dateTime(interval.start));
            case INSIDE:
                return phrase.text(R.string.wsdrm_typical_validUntil, phrase.dateTime(interval.end));
            case AFTER_END:
                return phrase.text(R.string.wsdrm_typical_expired, phrase.dateTime(interval.end));
            default:
                return phrase.text(R.string.wsdrm_typical_licenseNeverExpire);
        }
    }

    /**
     * REMAINING: the plays left; NO_MORE: none left; UNLIMITED: never expires.
     */
    public String describeCount() {
        switch (countState) {
            case REMAINING:
                return phrase.text(R.string.wsdrm_typical_remainingCount, rights.count);
            case NO_MORE:
                return phrase.text(R.string.wsdrm_typical_noMoreCount);
            default:
                return phrase.text(R.string.wsdrm_typical_licenseNeverExpire);
        }
    }
}
