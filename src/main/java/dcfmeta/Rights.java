package dcfmeta;

/**
 * The rights of a DCF content as resolved from its stored rights record: the remaining play count
 * and the validity interval. A null count or a null bound means no limit on that side.
 */
public final class Rights {
    public final Integer count;
    public final Interval interval;

    public Rights(Integer count, Interval interval) {
        this.count = count;
        this.interval = interval;
    }

    /**
     * Start and end of the validity period in epoch milliseconds.
     */
    public static final class Interval {
        public static final Interval NONE = new Interval(null, null);

        public final Long start;
        public final Long end;

        public Interval(Long start, Long end) {
            this.start = start;
            this.end = end;
        }
    }

    public enum SpanState {
        BEFORE_START, INSIDE, AFTER_END, UNLIMITED
    }

    public enum CountState {
        UNLIMITED, REMAINING, NO_MORE
    }
}
