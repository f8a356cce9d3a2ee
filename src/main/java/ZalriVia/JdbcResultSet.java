/*
 * Implements the read side of JDBC's ResultSet over one Object array per row, and leaves row
 * fetching to subclasses. Every getter starts with value(), which checks state and column index
 * and sets wasNull. number(), timestamp() or getString() then turn strings, numbers, booleans,
 * byte arrays and dates into the type asked for. Getters by label first resolve the column through
 * findColumn. parseable() marks blank text as SQL NULL, so wasNull can become true after value()
 * has set it false. Cursor moves other than next(), Blob-like types and every update method throw
 * SQLFeatureNotSupportedException.
 */
package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the driver's read-only, forward-only result sets. Subclasses fill {@link #currentRow}
 * and {@link #rowStatus} in next(); this class converts the raw row values (usually text read
 * from a web service, or already typed objects) for the JDBC getters. Blank text counts as SQL
 * NULL for non-character conversions.
 */
public abstract class JdbcResultSet implements ResultSet {

    /**
     * The values rowStatus takes. Only ROW_ON makes getRow report rowNumber; the other two give 0.
     */
    public static final int ROW_BEFORE_FIRST = 0, ROW_ON = 1, ROW_AFTER_LAST = 2;

    /** yyyy-MM-dd, optionally followed by 'T' (or a space, see parseDateTime), a time and an offset. */
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
        .parseCaseInsensitive().append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME)
        .optionalStart().appendOffsetId().optionalEnd().optionalEnd()
        .toFormatter().withResolverStyle(ResolverStyle.STRICT);

    /** Values of the current row, index 0 = column 1; null when not on a row. */
    public Object[] currentRow;
    /** One of ROW_BEFORE_FIRST, ROW_ON, ROW_AFTER_LAST; set by subclasses in next(). */
    public int rowStatus = ROW_BEFORE_FIRST;
    /** 1-based number of the current row; subclasses increment it in next() for each row fetched. */
    protected int rowNumber;
    /**
     * Once true, value() and checkOpen throw, so every getter and cursor query fails; isClosed
     * reports it.
     */
    protected boolean closed;
    /**
     * Whether the last value read was SQL NULL. value() sets it, parseable() raises it again for
     * blank text, and wasNull() reports it.
     */
    protected boolean wasNull;
    /**
     * Only stored and reported back by getFetchSize; it starts at 0.
     */
    private int fetchSize;

    /** Returns the raw value of a column of the current row and records whether it is null. */
    protected Object value(int column) throws SQLException {
        // The closed check comes first, so a closed set reports that it is closed even when it has
        // no row.
        if (closed) throw new JdbcException("The result set is closed.");
        if (currentRow == null) throw new JdbcException("The result set is not on a row.");
        // Columns are 1-based: with 3 values, column 3 reads currentRow[2], while column 0 and
        // column 4 throw.
        if (column < 1 || column > currentRow.length) {
            throw new JdbcException("Column index " + column + " is out of range (1.." + currentRow.length + ").");
        }
        Object v = currentRow[column - 1];
        // Reset on every read, so wasNull describes only the latest column fetched.
        wasNull = v == null;
        return v;
    }

    private void checkOpen() throws SQLException {
        if (closed) throw new JdbcException("The result set is closed.");
    }

    private static SQLFeatureNotSupportedException readOnly() {
        return new SQLFeatureNotSupportedException("The result set is read-only.");
    }

    private static SQLFeatureNotSupportedException forwardOnly() {
        return new SQLFeatureNotSupportedException("The result set is forward-only.");
    }

    private static SQLFeatureNotSupportedException unsupported(String type) {
        return new SQLFeatureNotSupportedException(type + " values are not supported.");
    }

    private static JdbcException badValue(int column, Object v, String target) {
        return new JdbcException("Column " + column + ": cannot convert '" + v + "' to " + target + ".");
    }

    /** Trimmed text of a value to parse, or null (recorded as SQL NULL) when blank. */
    private String parseable(Object v) {
        // toString covers any stored object, and trimming lets " 12 " parse as 12.
        String s = v.toString().trim();
        if (s.isEmpty()) {
            // A blank value counts as SQL NULL: getInt on "  " returns 0 and wasNull() then
            // returns true.
            wasNull = true;
            return null;
        }
        return s;
    }

    /** The value as a Number (Boolean as 1/0, text parsed), or null. */
    private Number number(int column) throws SQLException {
        Object v = value(column);
        // Numbers come back as stored, e.g. a Long stays a Long, and callers narrow them.
        if (v == null || v instanceof Number) return (Number) v;
        // Boolean true becomes Integer 1, so getInt, getDouble and getBigDecimal read it as 1.
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        String s = parseable(v);
        if (s == null) return null;
        try {
            // BigDecimal keeps the exact text: "12.50" keeps scale 2, and "1e3" becomes 1E+3.
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            try {
                // Takes text that BigDecimal rejects but Double accepts, such as "NaN" or
                // "Infinity". Anything Double rejects as well is an error.
                return Double.valueOf(s); // NaN, Infinity
            } catch (NumberFormatException e2) {
                throw badValue(column, v, "a number");
            }
        }
    }

    private static boolean isIntegral(Number n) {
        // Types whose longValue is exact. Every other Number goes through BigDecimal before it is
        // narrowed.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static BigDecimal decimal(int column, Number n) throws SQLException {
        if (n instanceof BigDecimal) return (BigDecimal) n;
        if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
        if (isIntegral(n)) return BigDecimal.valueOf(n.longValue());
        // Double and Float go through their toString, so 0.1d becomes 0.1 rather than the long
        // binary expansion of new BigDecimal(double). NaN and Infinity fail here.
        try {
            return new BigDecimal(n.toString());
        } catch (NumberFormatException e) {
            throw badValue(column, n, "a decimal");
        }
    }

    /** The value as a whole number (fraction truncated) within [min, max]; 0 for null. */
    private long integral(int column, long min, long max) throws SQLException {
        Number n = number(column);
        if (n == null) return 0;
        long l;
        if (isIntegral(n)) {
            l = n.longValue();
        } else {
            // toBigInteger drops the fraction toward zero, so 2.7 gives 2 and -2.7 gives -2,
            // before the range check.
            BigInteger b = decimal(column, n).toBigInteger();
            // More than 63 bits cannot fit a long. 9223372036854775808 needs 64 bits and is
            // rejected here, before longValue could wrap it.
            if (b.bitLength() > 63) throw badValue(column, n, "an integer in range");
            l = b.longValue();
        }
        // The caller's bounds: getByte on 200 fails here against -128..127 instead of wrapping to
        // -56.
        if (l < min || l > max) throw badValue(column, n, "an integer in range");
        return l;
    }

    /**
     * Parses date/time text: yyyy-MM-dd, yyyy-MM-dd HH:mm[:ss[.f...]], the ISO form with 'T' and
     * an optional 'Z' or offset, or a bare HH:mm[:ss[.f...]] (on 1970-01-01). Text without an
     * offset is read in the calendar's zone, or the default zone when cal is null.
     */
    private static Timestamp parseDateTime(int column, String text, Calendar cal) throws SQLException {
        // The zone matters only for text without an offset; a 'Z' or offset in the text overrides
        // it.
        ZoneId zone = cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
        // Index 10 is the character right after yyyy-MM-dd. A space there becomes 'T', so
        // "yyyy-MM-dd HH:mm" reads like the ISO form that DATE_TIME expects.
        String s = text.length() > 10 && text.charAt(10) == ' '
            ? text.substring(0, 10) + 'T' + text.substring(11) : text;
        try {
            // A colon at index 2 means a bare time such as HH:mm. In a yyyy-MM-dd date, index 2 is
            // always a digit.
            if (s.length() > 2 && s.charAt(2) == ':') {
                // LocalTime.parse takes HH:mm with optional seconds and fraction. The time is then
                // placed on the epoch day in the zone.
                LocalTime time = LocalTime.parse(s);
                return Timestamp.from(time.atDate(LocalDate.of(1970, 1, 1)).atZone(zone).toInstant());
            }
            TemporalAccessor t = DATE_TIME.parse(s);
            // A date alone gets midnight. NANO_OF_DAY is supported only when the optional time
            // section matched.
            LocalDateTime local = LocalDate.from(t).atTime(
                t.isSupported(ChronoField.NANO_OF_DAY) ? LocalTime.from(t) : LocalTime.MIDNIGHT);
            // An offset or 'Z' in the text fixes the instant. Otherwise atZone places the local
            // value in the zone and moves a time that falls in a daylight-saving gap forward.
            return Timestamp.from(t.isSupported(ChronoField.OFFSET_SECONDS)
                ? local.atOffset(ZoneOffset.from(t)).toInstant() : local.atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            // STRICT resolving also throws for impossible dates, such as day 31 of a 30-day month.
            // The message shows the text as given, before the space was replaced.
            throw badValue(column, text, "a date/time");
        }
    }

    /** The value as a Timestamp (java.util.Date converted, text parsed), or null. */
    private Timestamp timestamp(int column, Object v, Calendar cal) throws SQLException {
        // Typed values skip parsing; a Timestamp is returned as it is, nanoseconds included.
        if (v == null || v instanceof Timestamp) return (Timestamp) v;
        // Other java.util.Date values, java.sql.Date included, carry only their milliseconds over.
        if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
        String s = parseable(v);
        return s == null ? null : parseDateTime(column, s, cal);
    }

    /** Keeps only the date (at midnight) or only the time of day (on 1970-01-01), in cal's zone. */
    private static long truncate(long millis, Calendar cal, boolean keepDate) {
        // The calendar is cloned so the caller's own is not moved. Without one, the default zone
        // and locale are used.
        Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        c.setTimeInMillis(millis);
        // Midnight is taken in the calendar's zone, so one instant can fall on different days for
        // different zones.
        if (keepDate) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        } else {
            // set(year, month, day) leaves the hour, minute, second and millisecond as they were,
            // so only the time of day survives.
            c.set(1970, Calendar.JANUARY, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Character types keep blank text as text in getObject; every other type turns it into NULL.
     */
    private static boolean isCharacter(int type) {
        switch (type) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /** Converts a local date-time (default zone) to LocalDate, LocalTime, OffsetDateTime or itself. */
    private static Object javaTime(LocalDateTime d, Class<?> type) {
        if (type == LocalDate.class) return d.toLocalDate();
        if (type == LocalTime.class) return d.toLocalTime();
        // The local value is read in the default zone, with that zone's offset at that moment.
        if (type == OffsetDateTime.class) return d.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        return d;
    }

    /**
     * Encodes the getString text. Characters the charset cannot hold become its replacement byte,
     * e.g. '?' for US-ASCII.
     */
    private InputStream stream(int c, Charset charset) throws SQLException {
        String s = getString(c);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(charset));
    }

    // ---- Typed getters by index

    public String getString(int c) throws SQLException {
        Object v = value(c);
        if (v == null || v instanceof String) return (String) v;
        // Stored bytes are read as UTF-8 text.
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        // toPlainString avoids exponent form, so a BigDecimal of 1E+3 reads "1000".
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    public boolean getBoolean(int c) throws SQLException {
        Object v = value(c);
        // SQL NULL reads as false; wasNull() tells it apart from a stored false.
        if (v == null) return false;
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        // Any nonzero number is true, 0.5 included. NaN is also true, because NaN != 0 holds.
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = parseable(v);
        // Only "true", "yes" (in any case) and "1" are true. Other text, such as "on" or "2", is
        // false and never an error.
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"));
    }

    /**
     * The narrow getters share integral, which truncates fractions and throws when a value is out
     * of range instead of wrapping it. NULL and blank read 0.
     */
    public byte getByte(int c) throws SQLException { return (byte) integral(c, Byte.MIN_VALUE, Byte.MAX_VALUE); }
    public short getShort(int c) throws SQLException { return (short) integral(c, Short.MIN_VALUE, Short.MAX_VALUE); }
    public int getInt(int c) throws SQLException { return (int) integral(c, Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public long getLong(int c) throws SQLException { return integral(c, Long.MIN_VALUE, Long.MAX_VALUE); }

    /**
     * NULL and blank read 0. A BigDecimal beyond float range becomes Infinity rather than an
     * error.
     */
    public float getFloat(int c) throws SQLException {
        Number n = number(c);
        return n == null ? 0 : n.floatValue();
    }

    public double getDouble(int c) throws SQLException {
        Number n = number(c);
        return n == null ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int c) throws SQLException {
        Number n = number(c);
        // decimal turns a NaN or Infinity that number() parsed into an error, because BigDecimal
        // cannot hold them.
        return n == null ? null : decimal(c, n);
    }

    /** @deprecated as in ResultSet; rounds half-up to the scale. */
    @Deprecated
    public BigDecimal getBigDecimal(int c, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(c);
        // Half-up rounding: 2.345 at scale 2 gives 2.35.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int c) throws SQLException {
        Object v = value(c);
        if (v == null || v instanceof byte[]) return (byte[]) v;
        // Values that are not binary go through getString, so a BigDecimal comes out as plain
        // digits in UTF-8 bytes.
        return getString(c).getBytes(StandardCharsets.UTF_8);
    }

    public Date getDate(int c) throws SQLException { return getDate(c, null); }
    public Time getTime(int c) throws SQLException { return getTime(c, null); }
    public Timestamp getTimestamp(int c) throws SQLException { return getTimestamp(c, null); }

    /** Text without an offset is read in cal's zone; typed values are kept as the instant they hold. */
    public Date getDate(int c, Calendar cal) throws SQLException {
        Object v = value(c);
        // A java.sql.Date held in the row is returned as it is, without truncation.
        if (v instanceof Date) return (Date) v;
        Timestamp t = timestamp(c, v, cal);
        // Drops the time in cal's zone: text "yyyy-MM-dd HH:mm" becomes midnight of that day.
        return t == null ? null : new Date(truncate(t.getTime(), cal, true));
    }

    public Time getTime(int c, Calendar cal) throws SQLException {
        Object v = value(c);
        if (v instanceof Time) return (Time) v;
        Timestamp t = timestamp(c, v, cal);
        // Keeps only the time of day; the date becomes the epoch day in cal's zone.
        return t == null ? null : new Time(truncate(t.getTime(), cal, false));
    }

    public Timestamp getTimestamp(int c, Calendar cal) throws SQLException { return timestamp(c, value(c), cal); }

    public InputStream getAsciiStream(int c) throws SQLException { return stream(c, StandardCharsets.US_ASCII); }

    /** @deprecated as in ResultSet; big-endian two-byte characters. */
    @Deprecated
    public InputStream getUnicodeStream(int c) throws SQLException { return stream(c, StandardCharsets.UTF_16BE); }

    public InputStream getBinaryStream(int c) throws SQLException {
        byte[] b = getBytes(c);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int c) throws SQLException {
        String s = getString(c);
        return s == null ? null : new StringReader(s);
    }

    public Reader getNCharacterStream(int c) throws SQLException { return getCharacterStream(c); }
    public String getNString(int c) throws SQLException { return getString(c); }

    /**
     * Blank text is not NULL here: getString returns it as it is, and it fails as a URL.
     */
    public URL getURL(int c) throws SQLException {
        String s = getString(c);
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            throw badValue(c, s, "a URL");
        }
    }

    /** Converts text by the column's SQL type; typed values are returned as they are. */
    public Object getObject(int c) throws SQLException {
        Object v = value(c);
        // Values that are not text come back as stored, so a Long is not narrowed even when the
        // metadata says INTEGER.
        if (!(v instanceof String)) return v;
        int type = getMetaData().getColumnType(c);
        // Blank text is NULL for every type that is not a character type, before any getter runs.
        if (((String) v).trim().isEmpty() && !isCharacter(type)) {
            wasNull = true;
            return null;
        }
        switch (type) {
            // All three small integer types map to Integer, and getInt checks the int range, not
            // the column type's range.
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return Integer.valueOf(getInt(c));
            case Types.BIGINT: return Long.valueOf(getLong(c));
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.valueOf(getDouble(c));
            case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(c);
            case Types.BIT: case Types.BOOLEAN: return Boolean.valueOf(getBoolean(c));
            case Types.DATE: return getDate(c);
            case Types.TIME: return getTime(c);
            case Types.TIMESTAMP: return getTimestamp(c);
            // Other types, CHAR and VARCHAR among them, return the text unchanged, blanks
            // included.
            default: return v;
        }
    }

    /** The type map is ignored: the driver has no user-defined types. */
    public Object getObject(int c, Map<String, Class<?>> map) throws SQLException { return getObject(c); }

    public <T> T getObject(int c, Class<T> type) throws SQLException {
        if (type == null) throw new JdbcException("The target type is null.");
        Object r;
        if (type == String.class) r = getString(c);
        else if (type == Integer.class) r = getInt(c);
        else if (type == Long.class) r = getLong(c);
        else if (type == Short.class) r = getShort(c);
        else if (type == Byte.class) r = getByte(c);
        else if (type == Double.class) r = getDouble(c);
        else if (type == Float.class) r = getFloat(c);
        else if (type == Boolean.class) r = getBoolean(c);
        else if (type == BigDecimal.class) r = getBigDecimal(c);
        else if (type == BigInteger.class) {
            BigDecimal d = getBigDecimal(c);
            r = d == null ? null : d.toBigInteger();
        } else if (type == byte[].class) r = getBytes(c);
        else if (type == Date.class) r = getDate(c);
        else if (type == Time.class) r = getTime(c);
        else if (type == Timestamp.class || type == java.util.Date.class) r = getTimestamp(c);
        else if (type == LocalDate.class || type == LocalTime.class || type == LocalDateTime.class
                || type == OffsetDateTime.class) {
            Timestamp t = getTimestamp(c);
            // Parsing and toLocalDateTime both use the default zone when no calendar is given, so
            // text without an offset keeps its local fields as written.
            r = t == null ? null : javaTime(t.toLocalDateTime(), type);
        } else if (type == URL.class) r = getURL(c);
        else r = getObject(c);
        // Checked after the getter, so a NULL read by a primitive getter yields null and not 0 or
        // false.
        if (wasNull || r == null) return null;
        // Reached mostly through getObject(c), e.g. asking for Character on text throws this error
        // instead of a ClassCastException.
        if (!type.isInstance(r)) throw badValue(c, r, type.getName());
        return type.cast(r);
    }

    // ---- Typed getters by label

    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    /**
     * Each label getter resolves the column through findColumn, which subclasses supply, then
     * delegates to the index getter of the same type.
     */
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    /** @deprecated as in ResultSet. */
    @Deprecated
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException {
        return getBigDecimal(findColumn(l), scale);
    }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(l), cal);
    }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    /** @deprecated as in ResultSet. */
    @Deprecated
    public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    public Reader getNCharacterStream(String l) throws SQLException { return getNCharacterStream(findColumn(l)); }
    public String getNString(String l) throws SQLException { return getNString(findColumn(l)); }
    public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(l), map);
    }
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }

    // ---- Unsupported value types

    public Ref getRef(int c) throws SQLException { throw unsupported("Ref"); }
    public Ref getRef(String l) throws SQLException { throw unsupported("Ref"); }
    /**
     * Locator types are not built; these throw whatever the column holds, NULL included.
     */
    public Blob getBlob(int c) throws SQLException { throw unsupported("Blob"); }
    public Blob getBlob(String l) throws SQLException { throw unsupported("Blob"); }
    public Clob getClob(int c) throws SQLException { throw unsupported("Clob"); }
    public Clob getClob(String l) throws SQLException { throw unsupported("Clob"); }
    public Array getArray(int c) throws SQLException { throw unsupported("Array"); }
    public Array getArray(String l) throws SQLException { throw unsupported("Array"); }
    public RowId getRowId(int c) throws SQLException { throw unsupported("RowId"); }
    public RowId getRowId(String l) throws SQLException { throw unsupported("RowId"); }
    public NClob getNClob(int c) throws SQLException { throw unsupported("NClob"); }
    public NClob getNClob(String l) throws SQLException { throw unsupported("NClob"); }
    public SQLXML getSQLXML(int c) throws SQLException { throw unsupported("SQLXML"); }
    public SQLXML getSQLXML(String l) throws SQLException { throw unsupported("SQLXML"); }

    // ---- State and properties

    public boolean wasNull() throws SQLException { return wasNull; }
    public boolean isClosed() throws SQLException { return closed; }
    /**
     * No warnings are ever collected, so there is nothing to clear.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    /**
     * Throws, because this class holds no cursor name.
     */
    public String getCursorName() throws SQLException { throw new JdbcException("Cursor names are not supported."); }
    /**
     * No owning Statement is kept here, so this is always null.
     */
    public Statement getStatement() throws SQLException { return null; }
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }

    public void setFetchDirection(int direction) throws SQLException {
        // Other directions are rejected; the cursor moves only forward.
        if (direction != FETCH_FORWARD) throw new JdbcException("Only FETCH_FORWARD is supported.");
    }

    public int getFetchSize() throws SQLException { return fetchSize; }

    public void setFetchSize(int rows) throws SQLException {
        // Only negative sizes are rejected. The stored value is not used anywhere else in this
        // class.
        if (rows < 0) throw new JdbcException("The fetch size must not be negative.");
        fetchSize = rows;
    }

    // ---- Cursor

    public boolean isBeforeFirst() throws SQLException { checkOpen(); return rowStatus == ROW_BEFORE_FIRST; }
    public boolean isAfterLast() throws SQLException { checkOpen(); return rowStatus == ROW_AFTER_LAST; }
    /**
     * True only while on row 1; getRow runs checkOpen first.
     */
    public boolean isFirst() throws SQLException { return getRow() == 1; }
    /**
     * Throws like the other cursor moves instead of answering.
     */
    public boolean isLast() throws SQLException { throw forwardOnly(); }
    /**
     * 0 before the first row and after the last; rowNumber counts only while on a row.
     */
    public int getRow() throws SQLException { checkOpen(); return rowStatus == ROW_ON ? rowNumber : 0; }
    public boolean previous() throws SQLException { throw forwardOnly(); }
    public boolean first() throws SQLException { throw forwardOnly(); }
    public boolean last() throws SQLException { throw forwardOnly(); }
    public boolean absolute(int row) throws SQLException { throw forwardOnly(); }
    public boolean relative(int rows) throws SQLException { throw forwardOnly(); }
    public void beforeFirst() throws SQLException { throw forwardOnly(); }
    public void afterLast() throws SQLException { throw forwardOnly(); }
    public void moveToInsertRow() throws SQLException { throw forwardOnly(); }
    public void moveToCurrentRow() throws SQLException { throw forwardOnly(); }
    public void refreshRow() throws SQLException { throw forwardOnly(); }
    /**
     * Rows never change here, so these three always return false.
     */
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }

    // ---- Updates (read-only)

    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void updateNull(int c) throws SQLException { throw readOnly(); }
    public void updateNull(String l) throws SQLException { throw readOnly(); }
    public void updateBoolean(int c, boolean x) throws SQLException { throw readOnly(); }
    public void updateBoolean(String l, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int c, byte x) throws SQLException { throw readOnly(); }
    public void updateByte(String l, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int c, short x) throws SQLException { throw readOnly(); }
    public void updateShort(String l, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int c, int x) throws SQLException { throw readOnly(); }
    public void updateInt(String l, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int c, long x) throws SQLException { throw readOnly(); }
    public void updateLong(String l, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int c, float x) throws SQLException { throw readOnly(); }
    public void updateFloat(String l, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int c, double x) throws SQLException { throw readOnly(); }
    public void updateDouble(String l, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int c, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String l, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateString(String l, String x) throws SQLException { throw readOnly(); }
    public void updateNString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateNString(String l, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int c, byte[] x) throws SQLException { throw readOnly(); }
    public void updateBytes(String l, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int c, Date x) throws SQLException { throw readOnly(); }
    public void updateDate(String l, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int c, Time x) throws SQLException { throw readOnly(); }
    public void updateTime(String l, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int c, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String l, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x, SQLType t) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x, SQLType t) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x, SQLType t, int scaleOrLength) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x, SQLType t, int scaleOrLength) throws SQLException { throw readOnly(); }
    public void updateRef(int c, Ref x) throws SQLException { throw readOnly(); }
    public void updateRef(String l, Ref x) throws SQLException { throw readOnly(); }
    public void updateArray(int c, Array x) throws SQLException { throw readOnly(); }
    public void updateArray(String l, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int c, RowId x) throws SQLException { throw readOnly(); }
    public void updateRowId(String l, RowId x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int c, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String l, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String l, Reader x, long length) throws SQLException { throw readOnly(); }

    // ---- Wrapper

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object can be unwrapped, for any interface or class it is an instance of,
        // ResultSet included.
        if (iface != null && iface.isInstance(this)) return iface.cast(this);
        throw new JdbcException("The result set does not wrap " + (iface == null ? "null" : iface.getName()) + ".");
    }

    /**
     * Matches unwrap: true exactly when unwrap would return this object.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface != null && iface.isInstance(this); }
}
