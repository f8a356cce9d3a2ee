package ZalriVia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the current time with the .NET format specifiers, in this machine's time zone and in
 * US English.
 */
class DateUtil {

    /**
     * There is one shared instance. It holds no state, because each call builds its own formatter.
     */
    private static final DateUtil INSTANCE = new DateUtil();

    /** The standard specifiers and the patterns they stand for. */
    private static final String[][] STANDARD = {
        {"d", "M/d/yyyy"},
        {"D", "EEEE, MMMM d, yyyy"},
        {"f", "EEEE, MMMM d, yyyy h:mm a"},
        {"F", "EEEE, MMMM d, yyyy h:mm:ss a"},
        {"g", "M/d/yyyy h:mm a"},
        {"G", "M/d/yyyy h:mm:ss a"},
        {"s", "yyyy-MM-dd'T'HH:mm:ss"},
        {"t", "h:mm a"},
        {"T", "h:mm:ss a"},
    };

    /** Milliseconds from 1601-01-01 (Windows file time's start) to 1970-01-01. */
    private static final long FILETIME_EPOCH_MS = 11644473600000L;

    public static DateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The time now, formatted by spec: one of d D f F g G r R s t T, "file" (Windows file time,
     * 100 ns units since 1601) or else a SimpleDateFormat pattern such as MM/dd/yy. r and R give
     * RFC 1123 in GMT.
     */
    public String format(String spec) {
        long now = System.currentTimeMillis();
        if (spec.equals("file")) {
            // Milliseconds are shifted to the 1601 start and then times 10000. For example, a now
            // of 0 gives 116444736000000000.
            return String.valueOf((now + FILETIME_EPOCH_MS) * 10000L);
        }
        // r and R both give RFC 1123 in GMT, whatever this machine's zone is.
        if (spec.equalsIgnoreCase("r")) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.format(new Date(now));
        }
        String pattern = spec;
        // The match is case-sensitive, so d and D differ. A spec that is not in the table is used
        // as a pattern as it is.
        for (int i = 0; i < STANDARD.length; i++) {
            if (STANDARD[i][0].equals(spec)) {
                pattern = STANDARD[i][1];
            }
        }
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(now));
    }
}
