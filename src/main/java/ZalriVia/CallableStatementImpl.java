package ZalriVia;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A call statement, run like a prepared statement. Output parameters and parameters set by name
 * are not supported: registering or reading an output parameter, or setting one by name, throws
 * SQLFeatureNotSupportedException.
 */
public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement {

    public CallableStatementImpl(String sql, AbstractDriverConnection connection) {
        super(sql, connection);
    }

    private SQLException noOutput() throws SQLException {
        checkOpen();
        return new SQLFeatureNotSupportedException("Output parameters are not supported.");
    }

    private SQLException noNames() throws SQLException {
        checkOpen();
        return new SQLFeatureNotSupportedException("Named parameters are not supported.");
    }

    /** No output parameter is ever read, so none was null. */
    public boolean wasNull() throws SQLException {
        checkOpen();
        return false;
    }

    public void registerOutParameter(int i, int sqlType) throws SQLException { throw noOutput(); }

    public void registerOutParameter(int i, int sqlType, int scale) throws SQLException { throw noOutput(); }

    public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException { throw noOutput(); }

    public void registerOutParameter(int i, SQLType sqlType) throws SQLException { throw noOutput(); }

    public void registerOutParameter(int i, SQLType sqlType, int scale) throws SQLException { throw noOutput(); }

    public void registerOutParameter(int i, SQLType sqlType, String typeName) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, int sqlType) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, SQLType sqlType) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, SQLType sqlType, int scale) throws SQLException { throw noOutput(); }

    public void registerOutParameter(String name, SQLType sqlType, String typeName) throws SQLException { throw noOutput(); }

    public String getString(int i) throws SQLException { throw noOutput(); }

    public boolean getBoolean(int i) throws SQLException { throw noOutput(); }

    public byte getByte(int i) throws SQLException { throw noOutput(); }

    public short getShort(int i) throws SQLException { throw noOutput(); }

    public int getInt(int i) throws SQLException { throw noOutput(); }

    public long getLong(int i) throws SQLException { throw noOutput(); }

    public float getFloat(int i) throws SQLException { throw noOutput(); }

    public double getDouble(int i) throws SQLException { throw noOutput(); }

    @Deprecated
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException { throw noOutput(); }

    public BigDecimal getBigDecimal(int i) throws SQLException { throw noOutput(); }

    public byte[] getBytes(int i) throws SQLException { throw noOutput(); }

    public Date getDate(int i) throws SQLException { throw noOutput(); }

    public Date getDate(int i, Calendar cal) throws SQLException { throw noOutput(); }

    public Time getTime(int i) throws SQLException { throw noOutput(); }

    public Time getTime(int i, Calendar cal) throws SQLException { throw noOutput(); }

    public Timestamp getTimestamp(int i) throws SQLException { throw noOutput(); }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { throw noOutput(); }

    public Object getObject(int i) throws SQLException { throw noOutput(); }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { throw noOutput(); }

    public <T> T getObject(int i, Class<T> type) throws SQLException { throw noOutput(); }

    public Ref getRef(int i) throws SQLException { throw noOutput(); }

    public Blob getBlob(int i) throws SQLException { throw noOutput(); }

    public Clob getClob(int i) throws SQLException { throw noOutput(); }

    public NClob getNClob(int i) throws SQLException { throw noOutput(); }

    public Array getArray(int i) throws SQLException { throw noOutput(); }

    public URL getURL(int i) throws SQLException { throw noOutput(); }

    public RowId getRowId(int i) throws SQLException { throw noOutput(); }

    public SQLXML getSQLXML(int i) throws SQLException { throw noOutput(); }

    public String getNString(int i) throws SQLException { throw noOutput(); }

    public Reader getNCharacterStream(int i) throws SQLException { throw noOutput(); }

    public Reader getCharacterStream(int i) throws SQLException { throw noOutput(); }

    public String getString(String name) throws SQLException { throw noOutput(); }

    public boolean getBoolean(String name) throws SQLException { throw noOutput(); }

    public byte getByte(String name) throws SQLException { throw noOutput(); }

    public short getShort(String name) throws SQLException { throw noOutput(); }

    public int getInt(String name) throws SQLException { throw noOutput(); }

    public long getLong(String name) throws SQLException { throw noOutput(); }

    public float getFloat(String name) throws SQLException { throw noOutput(); }

    public double getDouble(String name) throws SQLException { throw noOutput(); }

    public BigDecimal getBigDecimal(String name) throws SQLException { throw noOutput(); }

    public byte[] getBytes(String name) throws SQLException { throw noOutput(); }

    public Date getDate(String name) throws SQLException { throw noOutput(); }

    public Date getDate(String name, Calendar cal) throws SQLException { throw noOutput(); }

    public Time getTime(String name) throws SQLException { throw noOutput(); }

    public Time getTime(String name, Calendar cal) throws SQLException { throw noOutput(); }

    public Timestamp getTimestamp(String name) throws SQLException { throw noOutput(); }

    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { throw noOutput(); }

    public Object getObject(String name) throws SQLException { throw noOutput(); }

    public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { throw noOutput(); }

    public <T> T getObject(String name, Class<T> type) throws SQLException { throw noOutput(); }

    public Ref getRef(String name) throws SQLException { throw noOutput(); }

    public Blob getBlob(String name) throws SQLException { throw noOutput(); }

    public Clob getClob(String name) throws SQLException { throw noOutput(); }

    public NClob getNClob(String name) throws SQLException { throw noOutput(); }

    public Array getArray(String name) throws SQLException { throw noOutput(); }

    public URL getURL(String name) throws SQLException { throw noOutput(); }

    public RowId getRowId(String name) throws SQLException { throw noOutput(); }

    public SQLXML getSQLXML(String name) throws SQLException { throw noOutput(); }

    public String getNString(String name) throws SQLException { throw noOutput(); }

    public Reader getNCharacterStream(String name) throws SQLException { throw noOutput(); }

    public Reader getCharacterStream(String name) throws SQLException { throw noOutput(); }

    public void setNull(String name, int sqlType) throws SQLException { throw noNames(); }

    public void setNull(String name, int sqlType, String typeName) throws SQLException { throw noNames(); }

    public void setBoolean(String name, boolean x) throws SQLException { throw noNames(); }

    public void setByte(String name, byte x) throws SQLException { throw noNames(); }

    public void setShort(String name, short x) throws SQLException { throw noNames(); }

    public void setInt(String name, int x) throws SQLException { throw noNames(); }

    public void setLong(String name, long x) throws SQLException { throw noNames(); }

    public void setFloat(String name, float x) throws SQLException { throw noNames(); }

    public void setDouble(String name, double x) throws SQLException { throw noNames(); }

    public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw noNames(); }

    public void setString(String name, String x) throws SQLException { throw noNames(); }

    public void setNString(String name, String x) throws SQLException { throw noNames(); }

    public void setBytes(String name, byte[] x) throws SQLException { throw noNames(); }

    public void setDate(String name, Date x) throws SQLException { throw noNames(); }

    public void setDate(String name, Date x, Calendar cal) throws SQLException { throw noNames(); }

    public void setTime(String name, Time x) throws SQLException { throw noNames(); }

    public void setTime(String name, Time x, Calendar cal) throws SQLException { throw noNames(); }

    public void setTimestamp(String name, Timestamp x) throws SQLException { throw noNames(); }

    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw noNames(); }

    public void setObject(String name, Object x) throws SQLException { throw noNames(); }

    public void setObject(String name, Object x, int targetSqlType) throws SQLException { throw noNames(); }

    public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException { throw noNames(); }

    public void setObject(String name, Object x, SQLType targetSqlType) throws SQLException { throw noNames(); }

    public void setObject(String name, Object x, SQLType targetSqlType, int scale) throws SQLException { throw noNames(); }

    public void setAsciiStream(String name, InputStream x) throws SQLException { throw noNames(); }

    public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw noNames(); }

    public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw noNames(); }

    public void setBinaryStream(String name, InputStream x) throws SQLException { throw noNames(); }

    public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw noNames(); }

    public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw noNames(); }

    public void setCharacterStream(String name, Reader x) throws SQLException { throw noNames(); }

    public void setCharacterStream(String name, Reader x, int length) throws SQLException { throw noNames(); }

    public void setCharacterStream(String name, Reader x, long length) throws SQLException { throw noNames(); }

    public void setNCharacterStream(String name, Reader x) throws SQLException { throw noNames(); }

    public void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw noNames(); }

    public void setBlob(String name, Blob x) throws SQLException { throw noNames(); }

    public void setBlob(String name, InputStream x) throws SQLException { throw noNames(); }

    public void setBlob(String name, InputStream x, long length) throws SQLException { throw noNames(); }

    public void setClob(String name, Clob x) throws SQLException { throw noNames(); }

    public void setClob(String name, Reader x) throws SQLException { throw noNames(); }

    public void setClob(String name, Reader x, long length) throws SQLException { throw noNames(); }

    public void setNClob(String name, NClob x) throws SQLException { throw noNames(); }

    public void setNClob(String name, Reader x) throws SQLException { throw noNames(); }

    public void setNClob(String name, Reader x, long length) throws SQLException { throw noNames(); }

    public void setURL(String name, URL x) throws SQLException { throw noNames(); }

    public void setRowId(String name, RowId x) throws SQLException { throw noNames(); }

    public void setSQLXML(String name, SQLXML x) throws SQLException { throw noNames(); }
}
