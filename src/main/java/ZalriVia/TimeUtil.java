package ZalriVia;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time, in milliseconds, for deadlines; and the formatting of dates.
 */
class TimeUtil {

    private final long millis;

    /** Now. */
    TimeUtil() {
        // Wall-clock time, so a change to the system clock moves deadlines already taken.
        this(System.currentTimeMillis());
    }

    private TimeUtil(long millis) {
        this.millis = millis;
    }

    static TimeUtil now() {
        return new TimeUtil();
    }

    /** This point moved by ms milliseconds. */
    TimeUtil plusMillis(long ms) {
        return new TimeUtil(millis + ms);
    }

    /** Milliseconds from other to this point (negative when this point is earlier). */
    long minus(TimeUtil other) {
        return millis - other.millis;
    }

    /** Formats the date in this machine's time zone with a SimpleDateFormat pattern. */
    static String format(Date date, String pattern) {
        // A SimpleDateFormat keeps state while it formats, so one is made per call rather than
        // shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }
}
