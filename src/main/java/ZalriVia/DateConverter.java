package ZalriVia;

import java.time.Instant;

/**
 * A point in time, held as .NET ticks: units of 100 ns since 0001-01-01T00:00:00 UTC.
 */
class DateConverter {

    /** Ticks from 0001-01-01 to 1970-01-01. */
    private static final long EPOCH_TICKS = 621355968000000000L;

    private final long ticks;

    public DateConverter(long netTicks) {
        ticks = netTicks;
    }

    /** The time now. */
    public DateConverter() {
        // Milliseconds times 10000 gives ticks, so this time is only as fine as a millisecond. For
        // example, 1 ms after 1970 is EPOCH_TICKS + 10000.
        this(EPOCH_TICKS + System.currentTimeMillis() * 10000L);
    }

    public static DateConverter now() {
        return new DateConverter();
    }

    private static DateConverter of(java.time.Instant t) {
        // Seconds times 10^7 plus nanoseconds / 100. For example, 1.5 s after 1970 is EPOCH_TICKS
        // + 15000000. Anything finer than 100 ns is dropped.
        return new DateConverter(EPOCH_TICKS + t.getEpochSecond() * 10000000L + t.getNano() / 100);
    }

    /**
     * Reads an ISO 8601 date-time (with an optional fraction and offset; none means UTC, and a
     * space may stand for the T), a date (yyyy-MM-dd), a time of day (HH:mm[:ss]) or /Date(ms)/.
     */
    public static DateConverter parse(String text) {
        // A null text throws NullPointerException here, before the try, and not ODataException.
        String s = text.trim();
        try {
            if (s.startsWith("/Date(")) {
                // Everything from the first character that is not a digit or '-' is cut off. So
                // "/Date(1000+0100)/" reads 1000 ms, and the offset is ignored.
                return of(java.time.Instant.ofEpochMilli(Long.parseLong(s.substring(6).replaceAll("[^0-9-].*", ""))));
            }
            if (s.matches("\\d{1,2}:\\d\\d(:\\d\\d(\\.\\d+)?)?")) {
                // "9:30" is padded to "09:30" because LocalTime.parse needs a two-digit hour. The
                // time is placed on 1970-01-01 UTC.
                return of(java.time.LocalTime.parse(s.length() == 4 ? "0" + s : s).atDate(java.time.LocalDate.of(1970, 1, 1))
                        .toInstant(java.time.ZoneOffset.UTC));
            }
            // Any 10-character text is read as yyyy-MM-dd. This check must come before the space
            // is replaced.
            if (s.length() == 10) {
                return of(java.time.LocalDate.parse(s).atStartOfDay(java.time.ZoneOffset.UTC).toInstant());
            }
            s = s.replace(' ', 'T');
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                // "+0100" becomes "+01:00" because the ISO parser needs the colon in the offset.
                return of(java.time.OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
            }
            return of(java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.UTC));
        } catch (RuntimeException e) {
            // Every parse failure, of any kind, turns into the same ODataException.
            throw new ODataException("DateConverter", "'" + text + "' is not a date or time.");
        }
    }

    /**
     * Reads the text with a SimpleDateFormat pattern, in UTC; with no pattern, as {@link #parse(String)}.
     */
    public static DateConverter parse(String text, String inputFormat) {
        if (inputFormat == null || inputFormat.length() == 0) {
            return parse(text);
        }
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(inputFormat, java.util.Locale.US);
        // A pattern with no zone is read as UTC, not in this machine's zone.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return of(f.parse(text).toInstant());
        } catch (java.text.ParseException e) {
            throw new ODataException("DateConverter", "'" + text + "' does not match the format " + inputFormat + ".");
        }
    }

    /** This time plus a number of minutes. */
    public DateConverter add(int minutes) {
        // The long literal makes the product long, so large minute counts do not overflow int. For
        // example, 1 minute is 600000000 ticks.
        return new DateConverter(ticks + minutes * 600000000L);
    }

    /**
     * Whole days (interval 0), hours (1), minutes (2), seconds (3) or milliseconds (4) from this
     * time to other, cut toward zero: negative when other is earlier.
     */
    public long difference(DateConverter other, int interval) {
        // Ticks per day, hour, minute, second and millisecond, in interval order.
        long[] unit = {864000000000L, 36000000000L, 600000000L, 10000000L, 10000L};
        if (interval < 0 || interval >= unit.length) {
            throw new ODataException("DateConverter", "Unknown date interval " + interval + ".");
        }
        // Long division cuts toward zero. For example, -1.5 days gives -1.
        return (other.ticks - ticks) / unit[interval];
    }

    /**
     * Formats the time in UTC; the pattern takes yyyy, MM, dd, HH, mm, ss, fff (milliseconds), zzz
     * (the offset, +00:00) and quoted text.
     */
    public String format(String pattern) {
        long units = ticks - EPOCH_TICKS;
        // floorDiv and floorMod keep times before 1970 valid. For example, units -1 gives second
        // -1 and 999999900 ns.
        java.time.Instant t = Instant.ofEpochSecond(Math.floorDiv(units, 10000000L), Math.floorMod(units, 10000000L) * 100);
        // The xxx letters print "+00:00" for UTC, where XXX would print "Z".
        return java.time.format.DateTimeFormatter.ofPattern(pattern.replace("fff", "SSS").replace("zzz", "xxx"))
                .format(java.time.OffsetDateTime.ofInstant(t, java.time.ZoneOffset.UTC));
    }

    /** ISO 8601 in UTC, such as "1970-01-01T00:00:01Z", with a fraction only when there is one. */
    @Override
    public String toString() {
        long units = ticks - EPOCH_TICKS;
        return Instant.ofEpochSecond(Math.floorDiv(units, 10000000L), Math.floorMod(units, 10000000L) * 100).toString();
    }
}
