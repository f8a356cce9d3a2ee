package ZalriVia;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Writes the tokens of TDS 7.1 answers (MS-TDS 2.2.7): column metadata, rows, done, return
 * status, error, environment change and login acknowledgement.
 */
class PacketWriter {

    /** The type codes the daemon sends; ColumnInfo.tdsType holds one (any other is sent as NVARCHAR). */
    static final int NVARCHAR = 0xE7, INTN = 0x26, FLTN = 0x6D, BITN = 0x68, DATETIMN = 0x6F;

    /** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, case, accent and width rules, sort id 52. */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    /** DONE status bits. */
    static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;

    /** The longest NVARCHAR column in characters (8000 bytes). */
    private static final int MAX_CHARS = 4000;

    /**
     * The day number of 1900-01-01, where DATETIME days start; 1900-01-02 minus it gives 1.
     */
    private static final long DAY_1900 = LocalDate.of(1900, 1, 1).toEpochDay();

    /**
     * DONEINPROC: the end of one statement inside a procedure. The session id is that of the
     * session answered; the token does not carry it.
     */
    public static void writeHeader(ResultBuffer buf, int sessionId, short status, short cmd, int count) {
        done(buf, 0xFF, status, cmd, count);
    }

    /** RETURNSTATUS: the value a procedure returns. */
    public static void writeStatus(ResultBuffer buf, int status) {
        buf.write(0x79);
        buf.writeInt(status);
    }

    /** DONEPROC: the end of a procedure; the session id as in writeHeader. */
    public static void writeTrailer(ResultBuffer buf, int sessionId, short status, short cmd, long count) {
        done(buf, 0xFE, status, cmd, count);
    }

    /** DONE: the end of a statement of a batch. */
    static void writeDone(ResultBuffer buf, int status, int cmd, long count) {
        done(buf, 0xFD, status, cmd, count);
    }

    /**
     * Token, 2-byte status, 2-byte command, then a 4-byte row count as TDS 7.1 has it; a count
     * above Integer.MAX_VALUE keeps only its low 32 bits.
     */
    private static void done(ResultBuffer buf, int token, int status, int cmd, long count) {
        buf.write(token);
        buf.writeShort(status);
        buf.writeShort(cmd);
        buf.writeInt((int) count);
    }

    /** ERROR: a message of the given number and severity (class). */
    static void writeError(ResultBuffer buf, int number, int severity, String message, String server) {
        // The body is built apart so withLength can put its byte length before it.
        ResultBuffer b = new ResultBuffer();
        b.writeInt(number);
        // The state is always 1.
        b.write(1);
        b.write(severity);
        b.writeUsVarchar(message == null ? "" : message);
        b.writeBVarchar(server);
        // The procedure name is empty and the line number below is always 1.
        b.writeBVarchar("");
        b.writeShort(1);
        withLength(buf, 0xAA, b);
    }

    /** ENVCHANGE of a text value (1 database, 2 language, 4 packet size). */
    static void writeEnvChange(ResultBuffer buf, int type, String newValue, String oldValue) {
        ResultBuffer b = new ResultBuffer();
        b.write(type);
        b.writeBVarchar(newValue);
        b.writeBVarchar(oldValue);
        withLength(buf, 0xE3, b);
    }

    /** ENVCHANGE 7: the collation of the session's text. */
    static void writeCollation(ResultBuffer buf) {
        ResultBuffer b = new ResultBuffer();
        b.write(7);
        // The new collation is 5 bytes and the old value is empty (length 0).
        b.write(COLLATION.length);
        b.write(COLLATION, 0, COLLATION.length);
        b.write(0);
        withLength(buf, 0xE3, b);
    }

    /** LOGINACK: T-SQL over TDS 7.1, from the named program of the given version (4 bytes). */
    static void writeLoginAck(ResultBuffer buf, String program, byte[] version) {
        ResultBuffer b = new ResultBuffer();
        // Interface 1 is T-SQL.
        b.write(1);
        // TDS version 7.1, as the bytes 71 00 00 01.
        b.write(new byte[] {0x71, 0, 0, 1}, 0, 4);
        b.writeBVarchar(program);
        // Only the first 4 bytes of version are sent, so it must hold at least 4.
        b.write(version, 0, 4);
        withLength(buf, 0xAD, b);
    }

    /**
     * Token, 2-byte body length, body; the body must stay below 65536 bytes to fit the length.
     */
    private static void withLength(ResultBuffer buf, int token, ResultBuffer body) {
        buf.write(token);
        buf.writeShort(body.size());
        buf.write(body.toByteArray(), 0, body.size());
    }

    /** COLMETADATA: each column's flags, type and name. */
    static void writeColumns(ResultBuffer buf, ColumnInfo[] columns) {
        buf.write(0x81);
        buf.writeShort(columns.length);
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo c = columns[i];
            // The user type, 2 bytes in TDS 7.1.
            buf.writeShort(0);
            // Flag 0x01 is nullable and 0x04 writable; read-only columns leave 0x04 clear.
            buf.writeShort((c.nullable ? 1 : 0) | (c.readOnly ? 0 : 4));
            // Only the low byte counts, so a tdsType stored as a signed byte still matches.
            int type = c.tdsType & 0xFF;
            switch (type) {
                case INTN:
                case FLTN:
                case BITN:
                case DATETIMN:
                    buf.write(type);
                    // One length byte from c.size, such as 4 for an int and 8 for a bigint or
                    // float, so the size must fit a byte.
                    buf.write(c.size);
                    break;
                default:
                    buf.write(NVARCHAR);
                    // The length in bytes, two per character: size 50 gives 100, and size 0 or
                    // above 4000 gives 8000.
                    buf.writeShort(2 * chars(c));
                    buf.write(COLLATION, 0, COLLATION.length);
            }
            buf.writeBVarchar(c.name);
        }
    }

    private static int chars(ColumnInfo c) {
        // A size outside 1 to 4000 counts as 4000.
        return c.size <= 0 || c.size > MAX_CHARS ? MAX_CHARS : c.size;
    }

    /** ROW: the values in the columns' types; null is sent as NULL. */
    static void writeRow(ResultBuffer buf, ColumnInfo[] columns, Object[] values) {
        buf.write(0xD1);
        // values must hold at least one entry per column.
        for (int i = 0; i < columns.length; i++) {
            Object v = values[i];
            int type = columns[i].tdsType & 0xFF;
            if (v == null) {
                if (type == INTN || type == FLTN || type == BITN || type == DATETIMN) {
                    // Fixed types send NULL as length 0, NVARCHAR as the 0xFFFF length.
                    buf.write(0);
                } else {
                    buf.writeShort(0xFFFF);
                }
                continue;
            }
            switch (type) {
                case INTN:
                    // Fractions are cut off, so "2.7" gives 2.
                    long n = number(v).longValue();
                    buf.write(columns[i].size);
                    // Low byte first, size bytes: size 4 and n 0x01020304 give 04 03 02 01.
                    for (int k = 0; k < columns[i].size; k++) {
                        buf.write((int) (n >> (8 * k)));
                    }
                    break;
                case FLTN:
                    buf.write(columns[i].size);
                    // Size 4 is a real; any other size is sent as an 8-byte float.
                    if (columns[i].size == 4) {
                        buf.writeInt(Float.floatToIntBits(number(v).floatValue()));
                    } else {
                        buf.writeLong(Double.doubleToLongBits(number(v).doubleValue()));
                    }
                    break;
                case BITN:
                    buf.write(1);
                    // Any non-zero value is 1.
                    buf.write(number(v).intValue() != 0 ? 1 : 0);
                    break;
                case DATETIMN:
                    // A Date goes by its milliseconds and other values must be text that
                    // Timestamp.valueOf takes (yyyy-mm-dd hh:mm:ss[.f]); both are read in the
                    // JVM's default time zone.
                    LocalDateTime t = (v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                            : Timestamp.valueOf(v.toString())).toLocalDateTime();
                    // days since 1900-01-01, then 1/300 seconds since midnight
                    buf.write(8);
                    buf.writeInt((int) (t.toLocalDate().toEpochDay() - DAY_1900));
                    // Rounded to the nearest 1/300 second: 12:00:00 gives 43200e9 ns * 3 / 1e7 =
                    // 12960000.
                    buf.writeInt((int) ((t.toLocalTime().toNanoOfDay() * 3 + 5000000L) / 10000000L));
                    break;
                default:
                    String s = v.toString();
                    // Cut to the column's declared characters so the value never runs past the
                    // length sent in COLMETADATA.
                    s = s.length() > chars(columns[i]) ? s.substring(0, chars(columns[i])) : s;
                    // Two bytes per character: "abc" gives 6.
                    buf.writeShort(2 * s.length());
                    buf.writeChars(s);
            }
        }
    }

    /** A value as a number: true is 1, false 0, text is parsed. */
    private static Number number(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        String s = v.toString().trim();
        // Text other than true or false goes through Double.valueOf, which throws
        // NumberFormatException when the text is not a number.
        return s.equalsIgnoreCase("true") ? 1 : s.equalsIgnoreCase("false") ? 0 : Double.valueOf(s);
    }
}
