/*
 * Implements a JDBC prepared statement whose setters turn each value into a plain Java object and
 * store it by placeholder position. The execute methods hand the fixed SQL and a new array copied
 * from that list to StatementImpl's runQuery, runUpdate or execute. Stream, reader, Blob and Clob
 * arguments are drained when set, so only byte[] or String values are held. addBatch copies the
 * list again, and executeBatch replays each copy as an update. The inherited SQL-taking methods
 * are refused, as are Ref, Array, RowId and SQLXML values.
 */
package ZalriVia;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16BE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A statement whose SQL is fixed when it is made; its parameters are passed to the session as
 * values, in the order of their indexes (1 for the first {@code ?}). Streams and readers are read
 * fully (or up to the given length) into byte[] / String when set; calendars and target types are
 * ignored, the value is kept as given.
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

    /**
     * Fixed when the statement is made; every execute path sends this text.
     */
    private final String sql;
    /**
     * Index k holds the value for placeholder k+1, and gaps are null. Only set and clearParameters
     * change it.
     */
    private final List<Object> parameters = new ArrayList<Object>();
    /**
     * Each entry is its own array made by addBatch, so later setter calls do not alter it, and
     * entries may differ in length.
     */
    private final List<Object[]> batches = new ArrayList<Object[]>();

    public PreparedStatementImpl(String sql, AbstractDriverConnection connection) {
        super(connection);
        this.sql = sql;
    }

    /** Keeps a parameter value, growing the list with nulls as needed. */
    private void set(int index, Object value) throws SQLException {
        checkOpen();
        // An index of 0 or less is refused. There is no upper bound; the list simply grows.
        if (index < 1) {
            throw new JdbcException("The parameter index " + index + " is below 1.");
        }
        // Example: setting index 3 on an empty list adds three nulls and then replaces the third,
        // so placeholders 1 and 2 are sent as null unless they are set later.
        while (parameters.size() < index) {
            parameters.add(null);
        }
        parameters.set(index - 1, value);
    }

    /** Reads a stream to its end, or only its first length bytes when length is not negative. */
    private static byte[] bytes(InputStream in, long length) throws SQLException {
        // A null stream is stored as a null parameter, as setNull would store it.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            // Each read asks for no more than the bytes still allowed, so the limit is never
            // passed: a length of 10000 reads 8192 bytes, then 1808. The loop also stops at end of
            // stream or on a read of 0 bytes. A length of 0 gives an empty array, not null.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // Only the IOException's message is carried into the JdbcException.
            throw new JdbcException("The stream could not be read: " + e.getMessage());
        }
        return out.toByteArray();
    }

    /** Reads a reader to its end, or only its first length characters when length is not negative. */
    private static String chars(Reader in, long length) throws SQLException {
        if (in == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            // This is the same bounded loop as in bytes, counted in characters.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.append(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            throw new JdbcException("The reader could not be read: " + e.getMessage());
        }
        return out.toString();
    }

    /** Decodes a stream's bytes as text in the given character set. */
    private static String text(InputStream in, long length, Charset charset) throws SQLException {
        // The length limits bytes, not characters: for UTF_16BE, 10 bytes give 5 characters.
        byte[] data = bytes(in, length);
        return data == null ? null : new String(data, charset);
    }

    /**
     * Returned rather than thrown, so callers write throw unsupported(...). checkOpen runs first,
     * so anything it throws comes before this exception.
     */
    private SQLException unsupported(String type) throws SQLException {
        checkOpen();
        return new SQLFeatureNotSupportedException(type + " parameters are not supported.");
    }

    /**
     * Follows the same pattern as unsupported, for the methods that would replace the fixed SQL.
     */
    private SQLException withSql() throws SQLException {
        checkOpen();
        return new JdbcException("This method cannot be called on a PreparedStatement.");
    }

    /**
     * toArray hands over a new array, so setter calls made afterwards do not alter the values this
     * call received.
     */
    public ResultSet executeQuery() throws SQLException { return runQuery(sql, parameters.toArray()); }

    public int executeUpdate() throws SQLException { return runUpdate(sql, parameters.toArray()); }

    /**
     * The count comes from executeUpdate and is widened, so it stays within int range.
     */
    public long executeLargeUpdate() throws SQLException { return executeUpdate(); }

    public boolean execute() throws SQLException { return execute(sql, parameters.toArray()); }

    // StatementImpl routes all its SQL-taking forms through these four.
    @Override
    public ResultSet executeQuery(String sql) throws SQLException { throw withSql(); }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException { throw withSql(); }

    @Override
    public boolean execute(String sql) throws SQLException { throw withSql(); }

    /**
     * Use addBatch() to keep the current parameters instead.
     */
    @Override
    public void addBatch(String sql) throws SQLException { throw withSql(); }

    /** Keeps a copy of the current parameters as one set of the batch. */
    public void addBatch() throws SQLException {
        checkOpen();
        // The parameters stay set afterwards, so the next set in the batch only needs the values
        // that change.
        batches.add(parameters.toArray());
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        batches.clear();
    }

    /** Runs the SQL as an update once per kept parameter set, then empties the batch. */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        // Holds one count per kept set, in the order they were added; an empty batch gives an
        // empty array.
        int[] counts = new int[batches.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = runUpdate(sql, batches.get(i));
        }
        // The batch is cleared only after every update has run. If runUpdate throws, the exception
        // propagates and the kept sets remain.
        batches.clear();
        return counts;
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        // After this, the next execute sends no values unless setters run again.
        parameters.clear();
    }

    /** The columns are not known before the statement runs. */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Callers get null, not an empty metadata object.
        return null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        throw new SQLFeatureNotSupportedException("Parameter metadata is not supported.");
    }

    /**
     * The SQL type and type name are ignored; a null is stored like any other value.
     */
    public void setNull(int i, int sqlType) throws SQLException { set(i, null); }

    public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null); }

    /**
     * Primitives are boxed (Boolean, Byte, Integer and so on) and kept as that type.
     */
    public void setBoolean(int i, boolean x) throws SQLException { set(i, x); }

    public void setByte(int i, byte x) throws SQLException { set(i, x); }

    public void setShort(int i, short x) throws SQLException { set(i, x); }

    public void setInt(int i, int x) throws SQLException { set(i, x); }

    public void setLong(int i, long x) throws SQLException { set(i, x); }

    public void setFloat(int i, float x) throws SQLException { set(i, x); }

    public void setDouble(int i, double x) throws SQLException { set(i, x); }

    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x); }

    public void setString(int i, String x) throws SQLException { set(i, x); }

    public void setNString(int i, String x) throws SQLException { set(i, x); }

    public void setBytes(int i, byte[] x) throws SQLException { set(i, x); }

    public void setDate(int i, Date x) throws SQLException { set(i, x); }

    public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, x); }

    public void setTime(int i, Time x) throws SQLException { set(i, x); }

    public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, x); }

    public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x); }

    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { set(i, x); }

    public void setObject(int i, Object x) throws SQLException { set(i, x); }

    public void setObject(int i, Object x, int targetSqlType) throws SQLException { set(i, x); }

    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException { set(i, x); }

    public void setObject(int i, Object x, SQLType targetSqlType) throws SQLException { set(i, x); }

    public void setObject(int i, Object x, SQLType targetSqlType, int scale) throws SQLException { set(i, x); }

    /**
     * A length of -1 reads the stream to its end. Bytes above 127 decode as the replacement
     * character.
     */
    public void setAsciiStream(int i, InputStream x) throws SQLException { set(i, text(x, -1, US_ASCII)); }

    /**
     * A negative int length also reads to the end.
     */
    public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
        set(i, text(x, length, US_ASCII));
    }

    public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
        set(i, text(x, length, US_ASCII));
    }

    /** The stream holds two-byte characters, high byte first. */
    @Deprecated
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        set(i, text(x, length, UTF_16BE));
    }

    /**
     * Stored as byte[]. The stream is read here, not when the statement runs, and this method does
     * not close it.
     */
    public void setBinaryStream(int i, InputStream x) throws SQLException { set(i, bytes(x, -1)); }

    public void setBinaryStream(int i, InputStream x, int length) throws SQLException { set(i, bytes(x, length)); }

    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, bytes(x, length)); }

    /**
     * Stored as a String, read in full now.
     */
    public void setCharacterStream(int i, Reader x) throws SQLException { set(i, chars(x, -1)); }

    public void setCharacterStream(int i, Reader x, int length) throws SQLException { set(i, chars(x, length)); }

    public void setCharacterStream(int i, Reader x, long length) throws SQLException { set(i, chars(x, length)); }

    public void setNCharacterStream(int i, Reader x) throws SQLException { set(i, chars(x, -1)); }

    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { set(i, chars(x, length)); }

    /**
     * Blob positions start at 1. The length is cast to int and the whole content is copied into
     * one array.
     */
    public void setBlob(int i, Blob x) throws SQLException {
        set(i, x == null ? null : x.getBytes(1, (int) x.length()));
    }

    public void setBlob(int i, InputStream x) throws SQLException { set(i, bytes(x, -1)); }

    public void setBlob(int i, InputStream x, long length) throws SQLException { set(i, bytes(x, length)); }

    /**
     * As with setBlob: the text is read from position 1 for its whole length, as one String.
     */
    public void setClob(int i, Clob x) throws SQLException {
        set(i, x == null ? null : x.getSubString(1, (int) x.length()));
    }

    public void setClob(int i, Reader x) throws SQLException { set(i, chars(x, -1)); }

    public void setClob(int i, Reader x, long length) throws SQLException { set(i, chars(x, length)); }

    /**
     * An NClob is a Clob, so it is read the same way.
     */
    public void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }

    public void setNClob(int i, Reader x) throws SQLException { set(i, chars(x, -1)); }

    public void setNClob(int i, Reader x, long length) throws SQLException { set(i, chars(x, length)); }

    /**
     * The URL is kept as its string form.
     */
    public void setURL(int i, URL x) throws SQLException { set(i, x == null ? null : x.toString()); }

    /**
     * Rejected without storing anything: the list is left unchanged and the index is not checked.
     */
    public void setRef(int i, Ref x) throws SQLException { throw unsupported("Ref"); }

    public void setArray(int i, Array x) throws SQLException { throw unsupported("Array"); }

    public void setRowId(int i, RowId x) throws SQLException { throw unsupported("RowId"); }

    public void setSQLXML(int i, SQLXML x) throws SQLException { throw unsupported("SQLXML"); }
}
