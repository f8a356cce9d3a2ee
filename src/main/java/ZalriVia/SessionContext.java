package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client of the daemon: a TDS 7.1 session (MS-TDS) on a connection of the daemon's
 * ConnectionServer. It answers pre-login (no encryption) and LOGIN7, which opens the session's
 * driver connection, then SQL batches and RPC requests, run through that connection one at a
 * time on a thread of the session's own. The catalogue procedures and transaction statements go
 * to the ExpressionHandler.
 */
class SessionContext {

    private static final int SQL_BATCH = 1, RPC = 3, RESULT = 4, ATTENTION = 6, LOGIN7 = 0x10, PRELOGIN = 0x12;

    /** The server version TDS 7.1 is the protocol of (SQL Server 2000, 8.0), as pre-login and LOGINACK give it. */
    private static final byte[] VERSION = {8, 0, 0, 0};

    private static final Charset CP1252 = Charset.forName("windows-1252");

    private static final int SELECT = 0xC1;

    private static final Pattern TRANSACTION = Pattern.compile(
        "(?is)\\s*(IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+)?(BEGIN(?=\\s+TRAN)|COMMIT|ROLLBACK)(\\s+(TRAN|TRANSACTION|WORK)\\b.*)?");
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+([^\\s,]+)(.*)");
    private static final Pattern SET = Pattern.compile("(?is)\\s*SET\\s+(\\w+)\\s+(\\w+).*");
    private static final Pattern VARIABLES = Pattern.compile("(?is)\\s*SELECT\\s+(@@\\w+(\\s*,\\s*@@\\w+)*)\\s*");
    /** Where a batch is cut into statements: a ';', or a line that starts one of these (a SET option, not an UPDATE's SET). */
    private static final Pattern NEXT_STATEMENT = Pattern.compile(
        "(?i);|[\\r\\n]\\s*(SET(?=\\s+\\w+\\s+\\w)|BEGIN|COMMIT|ROLLBACK|IF|EXEC|EXECUTE|SELECT|INSERT|UPDATE|DELETE|DROP)\\b");

    private final ConnectionServer server;
    private final String id;
    private final String connectionString;
    private final SqlSettings settings = new SqlSettings();
    private final ExpressionHandler handler = new ExpressionHandler(settings);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Received bytes not yet a whole packet, and the packets of the message not yet whole. */
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    /** Tokens written and not yet sent, in order, from whichever buffer they were sent with. */
    private final ResultBuffer pending = new ResultBuffer();
    private final ResultBuffer out = new ResultBuffer();

    private java.sql.Connection connection;
    private volatile boolean aborted;
    private int packetSize = 4096;
    private int packetId;
    /** Set while more statements of the batch follow the one answered: its answer does not end the message. */
    private boolean more;
    private int tranCount;
    private boolean implicitTransactions;

    SessionContext(ConnectionServer server, String id, String connectionString, int sessionId) {
        this.server = server;
        this.id = id;
        this.connectionString = connectionString;
        settings.sessionId = sessionId;
    }

    /** Takes bytes from the client: each whole message goes to the session's thread. */
    void receive(byte[] data) {
        input.write(data, 0, data.length);
        byte[] b = input.toByteArray();
        int at = 0;
        while (b.length - at >= 8) {
            int length = ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
            if (length < 8) {
                server.closeConnection(id);
                return;
            }
            if (b.length - at < length) {
                break;
            }
            int type = b[at] & 0xFF;
            if (type == ATTENTION) {
                // the request running stops at its next row; the answer to the attention follows it
                aborted = true;
                submit(type, null);
            } else {
                message.write(b, at + 8, length - 8);
                if ((b[at + 1] & 1) != 0) {
                    submit(type, message.toByteArray());
                    message.reset();
                }
            }
            at += length;
        }
        input.reset();
        input.write(b, at, b.length - at);
    }

    private void submit(final int type, final byte[] payload) {
        worker.execute(new Runnable() {
            public void run() {
                handle(type, payload);
            }
        });
    }

    /** Ends the session: the running request stops, then the driver connection closes. */
    void close() {
        aborted = true;
        worker.execute(new Runnable() {
            public void run() {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    // closed all the same
                }
            }
        });
        worker.shutdown();
    }

    public boolean isAborted() {
        return aborted;
    }

    /** The driver connection of the named database, the only one the session has. */
    public ConnectionProps getConnection(String db) throws Exception {
        if (!db.equalsIgnoreCase(connection.getCatalog())) {
            throw new Exception("The database '" + db + "' does not exist.");
        }
        return (ConnectionProps) connection;
    }

    /**
     * Sends the buffer's tokens in packets of the given type, after those still pending: whole
     * packets only, unless last, which sends all and ends the message (but not while more
     * statements of the batch follow).
     */
    public synchronized void send(short type, ResultBuffer buf, boolean last) {
        pending.write(buf.toByteArray(), 0, buf.size());
        buf.reset();
        last = last && !more;
        int room = packetSize - 8;
        while (pending.size() > room || (last && pending.size() > 0)) {
            int n = Math.min(room, pending.size());
            ResultBuffer packet = new ResultBuffer();
            packet.write(type);
            packet.write(last && n == pending.size() ? 1 : 0);
            packet.write((n + 8) >> 8);
            packet.write(n + 8);
            packet.write(settings.sessionId >> 8);
            packet.write(settings.sessionId);
            packet.write(packetId = (packetId + 1) & 0xFF);
            packet.write(0);
            packet.write(pending.slice(0, n), 0, n);
            pending.remove(n);
            server.sendBytes(id, packet.toByteArray());
        }
    }

    private void handle(int type, byte[] payload) {
        try {
            if (type == PRELOGIN) {
                preLogin();
            } else if (type == LOGIN7) {
                login(payload);
            } else if (type == ATTENTION) {
                aborted = false;
                PacketWriter.writeDone(out, PacketWriter.DONE_ATTN, 0, 0);
                send((short) RESULT, out, true);
            } else if (connection == null) {
                error(14, "The session has not logged in.", false);
            } else if (type == SQL_BATCH) {
                batch(new String(payload, ResultBuffer.UCS2));
            } else if (type == RPC) {
                rpc(payload);
            } else {
                error(16, "The request type " + type + " is not supported.", false);
            }
        } catch (RuntimeException e) {
            // a request that cannot be read ends the session, unless the client is gone already
            try {
                server.closeConnectionById(id);
            } catch (DerException gone) {
                // nothing left to end
            }
        }
    }

    /** Pre-login: the version, no encryption (ENCRYPT_NOT_SUP), no instance, no MARS. */
    private void preLogin() {
        byte[][] options = {{VERSION[0], VERSION[1], VERSION[2], VERSION[3], 0, 0}, {2}, {0}, null, {0}};
        int offset = 4 * 5 + 1;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                out.write(i);
                out.write(offset >> 8);
                out.write(offset);
                out.write(0);
                out.write(options[i].length);
                offset += options[i].length;
            }
        }
        out.write(0xFF);
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                out.write(options[i], 0, options[i].length);
            }
        }
        send((short) RESULT, out, true);
    }

    /**
     * LOGIN7: opens the driver connection with the daemon's connection string; the login's user
     * and password are those of the connection unless the string names them. The database named,
     * or the driver's catalog, becomes the session's.
     */
    private void login(byte[] p) {
        String user = text(p, 40);
        String password = text(p, 44);
        String database = text(p, 68);
        int requested = readInt(p, 8);
        try {
            Properties props = new Properties();
            if (user.length() > 0) {
                props.put("User", user);
                props.put("Password", password);
            }
            connection = DriverManager.getConnection("jdbc:excelservices:" + connectionString, props);
            settings.defaultDatabase = database.length() > 0 ? database : connection.getCatalog();
            getConnection(settings.defaultDatabase);
            DatabaseMetaData md = connection.getMetaData();
            // lists the tables, which signs in to the service: a user it refuses fails the login
            md.getTables(null, null, null, null).close();
            settings.properties.put("DBMS_NAME", md.getDatabaseProductName());
            settings.properties.put("DBMS_VER", md.getDatabaseProductVersion());
            settings.properties.put("OWNER_TERM", md.getSchemaTerm());
            settings.properties.put("QUALIFIER_TERM", md.getCatalogTerm());
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closing) {
                    // closed all the same
                }
            }
            connection = null;
            PacketWriter.writeError(out, 18456, 14, "Login failed for user '" + user + "': " + ExceptionUtil.messageOf(e), "");
            PacketWriter.writeDone(out, PacketWriter.DONE_ERROR, 0, 0);
            send((short) RESULT, out, true);
            return;
        }
        int size = requested >= 512 && requested <= 32767 ? requested : packetSize;
        PacketWriter.writeEnvChange(out, 1, settings.defaultDatabase, "");
        PacketWriter.writeCollation(out);
        PacketWriter.writeLoginAck(out, settings.properties.get("DBMS_NAME"), VERSION);
        PacketWriter.writeEnvChange(out, 4, "" + size, "" + packetSize);
        PacketWriter.writeDone(out, 0, 0, 0);
        send((short) RESULT, out, true);
        packetSize = size;
    }

    /** A B_VARCHAR-style field of LOGIN7: offset and length (characters) at the given place; the password is scrambled. */
    private static String text(byte[] p, int at) {
        int offset = (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
        int length = 2 * ((p[at + 2] & 0xFF) | (p[at + 3] & 0xFF) << 8);
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = p[offset + i];
            if (at == 44) {
                int x = (b[i] & 0xFF) ^ 0xA5;
                b[i] = (byte) ((x << 4) | (x >> 4));
            }
        }
        return new String(b, ResultBuffer.UCS2);
    }

    private static int readInt(byte[] p, int at) {
        return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 | (p[at + 2] & 0xFF) << 16 | (p[at + 3] & 0xFF) << 24;
    }

    /** A SQL batch: its statements one after the other; an error ends only its statement. */
    private void batch(String sql) {
        Vector<String> statements = new Vector<String>();
        Matcher m = NEXT_STATEMENT.matcher(sql);
        int start = 0;
        while (m.find()) {
            if (outsideQuotes(sql, m.start())) {
                add(statements, sql.substring(start, m.start()));
                start = m.start() + 1;
            }
        }
        add(statements, sql.substring(start));
        if (statements.isEmpty()) {
            statements.add("");
        }
        for (int i = 0; i < statements.size(); i++) {
            more = i < statements.size() - 1;
            statement(statements.get(i));
        }
        more = false;
    }

    private static void add(Vector<String> statements, String sql) {
        if (sql.trim().length() > 0) {
            statements.add(sql.trim());
        }
    }

    private static boolean outsideQuotes(String sql, int end) {
        int quotes = 0;
        for (int i = 0; i < end; i++) {
            quotes += sql.charAt(i) == '\'' ? 1 : 0;
        }
        return quotes % 2 == 0;
    }

    private void statement(String sql) {
        try {
            Matcher m;
            if ((m = TRANSACTION.matcher(sql)).matches()) {
                if (m.group(1) == null || tranCount > 0) {
                    transaction(m.group(2).toUpperCase());
                }
                handler.execute(this, new RefParser(m.group(2).toUpperCase()), null);
            } else if ((m = EXEC.matcher(sql)).matches()) {
                call(m.group(1), arguments(m.group(2)));
            } else if ((m = SET.matcher(sql)).matches()) {
                if (m.group(1).equalsIgnoreCase("IMPLICIT_TRANSACTIONS")) {
                    implicitTransactions = m.group(2).equalsIgnoreCase("ON");
                    connection.setAutoCommit(!implicitTransactions);
                }
                done(0, -1, false);
            } else if ((m = VARIABLES.matcher(sql)).matches()) {
                variables(m.group(1).split(","));
            } else if (sql.length() > 0) {
                run(sql, null, false);
            } else {
                done(0, -1, false);
            }
        } catch (SQLException e) {
            error(16, e.getMessage(), false);
        } catch (DataException e) {
            error(e.getCode(), e.getMessage(), false);
        }
    }

    /** BEGIN, COMMIT or ROLLBACK on the driver connection; a COMMIT or ROLLBACK ends what BEGIN began. */
    private void transaction(String verb) throws SQLException {
        if (verb.equals(FunctionTable.BEGIN_FUNCTION)) {
            connection.setAutoCommit(false);
            tranCount++;
            return;
        }
        if (verb.equals(FunctionTable.COMMIT_FUNCTION)) {
            connection.commit();
        } else {
            connection.rollback();
        }
        tranCount = 0;
        connection.setAutoCommit(!implicitTransactions);
    }

    /** SELECT @@VERSION, @@SPID, @@TRANCOUNT, @@MAX_PRECISION: one row of the session's values. */
    private void variables(String[] names) throws DataException {
        Vector row = new Vector();
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim().substring(2).toUpperCase();
            types[i] = java.sql.Types.INTEGER;
            if (name.equals("VERSION")) {
                types[i] = java.sql.Types.VARCHAR;
                row.add(settings.properties.get("DBMS_NAME") + " " + settings.properties.get("DBMS_VER"));
            } else if (name.equals("SPID")) {
                row.add(Long.valueOf(settings.sessionId));
            } else if (name.equals("TRANCOUNT")) {
                row.add(Long.valueOf(tranCount));
            } else if (name.equals("MAX_PRECISION")) {
                // the most digits a DECIMAL of TDS holds
                row.add(Long.valueOf(38));
            } else {
                throw new DataException(16, "Unknown variable " + names[i].trim() + ".");
            }
        }
        Vector rows = new Vector();
        rows.add(row);
        int count = handler.writeRows(this, FunctionTable.cursor(types, new String[names.length], rows), out, true);
        done(SELECT, count, false);
    }

    /**
     * A procedure: sp_executesql runs its statement with its parameters, any other name is one of
     * the ExpressionHandler's.
     */
    private void call(String name, BoundParam[] args) throws SQLException, DataException {
        if (name.equalsIgnoreCase("sp_executesql")) {
            executeSql(args);
        } else {
            handler.execute(this, new RefParser(name), args);
        }
    }

    /**
     * sp_executesql (@stmt, @params, values): the statement's parameters, named in @params, become
     * ? placeholders bound to the values, which come by name or in the order @params gives.
     */
    private void executeSql(BoundParam[] args) throws SQLException {
        String sql = args.length > 0 && args[0].value != null ? args[0].value.toString() : "";
        Vector<String> declared = new Vector<String>();
        Matcher m = Pattern.compile("@\\w+").matcher(args.length > 1 && args[1].value != null ? args[1].value.toString() : "");
        while (m.find()) {
            declared.add(m.group().toLowerCase());
        }
        java.util.Hashtable<String, BoundParam> values = new java.util.Hashtable<String, BoundParam>();
        for (int i = 2; i < args.length; i++) {
            values.put(args[i].name.length() > 0 ? args[i].name.toLowerCase() : i - 2 < declared.size() ? declared.get(i - 2) : "", args[i]);
        }
        StringBuilder text = new StringBuilder();
        Vector<Object> bound = new Vector<Object>();
        m = Pattern.compile("'([^']|'')*'|@\\w+|[^'@]+|.").matcher(sql);
        while (m.find()) {
            BoundParam p = values.get(m.group().toLowerCase());
            text.append(p == null ? m.group() : "?");
            if (p != null) {
                bound.add(p.value);
            }
        }
        run(text.toString(), bound.toArray(), true);
    }

    /** Runs SQL through the driver: its rows, or its count of changed rows. */
    private void run(String sql, Object[] params, boolean rpc) throws SQLException {
        Statement st = params == null ? connection.createStatement() : connection.prepareStatement(sql);
        try {
            for (int i = 0; params != null && i < params.length; i++) {
                ((PreparedStatement) st).setObject(i + 1, params[i]);
            }
            if (implicitTransactions) {
                tranCount = 1;
            }
            if (params == null ? st.execute(sql) : ((PreparedStatement) st).execute()) {
                int count;
                try {
                    count = handler.writeRows(this, FunctionTable.rows(st.getResultSet(), null), out, true);
                } catch (DataException e) {
                    throw new SQLException(e.getMessage());
                }
                done(SELECT, count, rpc);
            } else {
                done(0, st.getUpdateCount(), rpc);
            }
        } finally {
            st.close();
        }
    }

    /**
     * Ends a statement's answer with its count (none when negative): DONE in a batch; in a
     * procedure call DONEINPROC, the return status 0 and DONEPROC. Nothing when aborted.
     */
    private void done(int cmd, long count, boolean rpc) {
        if (aborted) {
            return;
        }
        int status = count >= 0 ? PacketWriter.DONE_COUNT : 0;
        if (rpc) {
            PacketWriter.writeHeader(out, settings.sessionId, (short) (status | PacketWriter.DONE_MORE), (short) cmd, (int) count);
            PacketWriter.writeStatus(out, 0);
            PacketWriter.writeTrailer(out, settings.sessionId, (short) 0, (short) 0xE0, 0L);
        } else {
            PacketWriter.writeDone(out, status | (more ? PacketWriter.DONE_MORE : 0), cmd, count);
        }
        send((short) RESULT, out, true);
    }

    /** An error message of the given severity, and the end of the statement or call it ends. */
    private void error(int severity, String message, boolean rpc) {
        PacketWriter.writeError(out, 50000, severity, message, settings.properties.get("DBMS_NAME"));
        if (rpc) {
            PacketWriter.writeTrailer(out, settings.sessionId, (short) PacketWriter.DONE_ERROR, (short) 0xE0, 0L);
        } else {
            PacketWriter.writeDone(out, PacketWriter.DONE_ERROR | (more ? PacketWriter.DONE_MORE : 0), 0, 0);
        }
        send((short) RESULT, out, true);
    }

    /**
     * The arguments of an EXEC statement: comma-separated, each a value or @name = value, a value
     * being N'text' or 'text', a number, NULL, or a word taken as text.
     */
    static BoundParam[] arguments(String text) {
        Vector<BoundParam> args = new Vector<BoundParam>();
        Matcher m = Pattern.compile("\\s*(?:(@\\w+)\\s*=\\s*)?(N?'(?:[^']|'')*'|[^,]*?)\\s*(?:,|;?\\s*$)").matcher(text);
        while (m.regionStart() < text.length() && m.find() && m.end() > m.start()) {
            String v = m.group(2);
            Object value = v.equalsIgnoreCase("NULL") ? null : v;
            if (v.endsWith("'")) {
                value = v.substring(v.indexOf('\'') + 1, v.length() - 1).replace("''", "'");
            } else if (v.matches("-?\\d+")) {
                value = Long.valueOf(v);
            } else if (v.matches("-?\\d*\\.\\d+")) {
                value = Double.valueOf(v);
            }
            args.add(new BoundParam(m.group(1) == null ? "" : m.group(1), value));
            m.region(m.end(), text.length());
        }
        return args.toArray(new BoundParam[args.size()]);
    }

    /**
     * An RPC request (TDS 7.1, one call): the procedure by name, or sp_executesql by its id 10,
     * and its parameters.
     */
    private void rpc(byte[] p) {
        int[] at = {2};
        int length = short16(p, 0);
        String name;
        if (length == 0xFFFF) {
            int procId = short16(p, 2);
            name = procId == 10 ? "sp_executesql" : "#" + procId;
            at[0] = 4;
        } else {
            name = new String(p, 2, 2 * length, ResultBuffer.UCS2);
            at[0] += 2 * length;
        }
        at[0] += 2;
        try {
            Vector<BoundParam> args = new Vector<BoundParam>();
            while (at[0] < p.length) {
                int nameLength = p[at[0]++] & 0xFF;
                String paramName = new String(p, at[0], 2 * nameLength, ResultBuffer.UCS2);
                at[0] += 2 * nameLength + 1;
                args.add(new BoundParam(paramName, value(p, at)));
            }
            call(name, args.toArray(new BoundParam[args.size()]));
        } catch (SQLException e) {
            error(16, e.getMessage(), true);
        } catch (DataException e) {
            error(e.getCode(), e.getMessage(), true);
        }
    }

    private static int short16(byte[] p, int at) {
        return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
    }

    /** Reads a parameter's TYPE_INFO and value (MS-TDS 2.2.5.4-5) at at[0], moving at[0] past them. */
    private static Object value(byte[] p, int[] at) throws DataException {
        int type = p[at[0]++] & 0xFF;
        int length;
        switch (type) {
            case 0x30: case 0x32: case 0x34: case 0x38: case 0x7F: case 0x3B: case 0x3E: case 0x3D:
                // fixed-length: INT1, BIT, INT2, INT4, INT8, FLT4, FLT8, DATETIME
                length = type == 0x30 || type == 0x32 ? 1 : type == 0x34 ? 2 : type == 0x38 || type == 0x3B ? 4 : 8;
                type = type == 0x32 ? PacketWriter.BITN : type == 0x3B || type == 0x3E ? PacketWriter.FLTN
                    : type == 0x3D ? PacketWriter.DATETIMN : PacketWriter.INTN;
                break;
            case PacketWriter.INTN: case PacketWriter.BITN: case PacketWriter.FLTN: case PacketWriter.DATETIMN:
                at[0]++;
                length = p[at[0]++] & 0xFF;
                break;
            case 0x6A: case 0x6C:
                // DECIMALN, NUMERICN: size, precision, scale
                int scale = p[at[0] + 2];
                at[0] += 3;
                length = p[at[0]++] & 0xFF;
                if (length == 0) {
                    return null;
                }
                byte[] magnitude = new byte[length - 1];
                for (int i = 1; i < length; i++) {
                    magnitude[length - 1 - i] = p[at[0] + i];
                }
                BigDecimal d = new BigDecimal(new BigInteger(p[at[0]] == 1 ? 1 : -1, magnitude), scale);
                at[0] += length;
                return d;
            case 0xE7: case 0xEF: case 0xA7: case 0xAF: case 0xA5: case 0xAD:
                // NVARCHAR, NCHAR, VARCHAR, CHAR (with a collation), VARBINARY, BINARY: USHORT lengths
                at[0] += type == 0xA5 || type == 0xAD ? 2 : 7;
                length = short16(p, at[0]);
                at[0] += 2;
                if (length == 0xFFFF) {
                    return null;
                }
                return bytes(p, at, length, type);
            case 0x63: case 0x23: case 0x22:
                // NTEXT, TEXT (with a collation), IMAGE: LONG lengths
                at[0] += type == 0x22 ? 4 : 9;
                length = readInt(p, at[0]);
                at[0] += 4;
                if (length == -1) {
                    return null;
                }
                return bytes(p, at, length, type);
            default:
                throw new DataException(16, "The parameter type 0x" + Integer.toHexString(type) + " is not supported.");
        }
        if (length == 0) {
            return null;
        }
        long n = 0;
        for (int i = length - 1; i >= 0; i--) {
            n = (n << 8) | (p[at[0] + i] & 0xFF);
        }
        at[0] += length;
        switch (type) {
            case PacketWriter.BITN:
                return Boolean.valueOf(n != 0);
            case PacketWriter.FLTN:
                return Double.valueOf(length == 4 ? Float.intBitsToFloat((int) n) : Double.longBitsToDouble(n));
            case PacketWriter.DATETIMN:
                // days since 1900-01-01, then 1/300 seconds (or, in 4 bytes, minutes) since midnight
                long days = length == 4 ? n & 0xFFFF : (int) n;
                long nanos = length == 4 ? (n >>> 16) * 60000000000L : ((n >>> 32) * 10000000L + 1) / 3;
                return Timestamp.valueOf(LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay().plusNanos(nanos));
            default:
                return Long.valueOf(length == 8 ? n : length == 1 ? n : (n << (64 - 8 * length)) >> (64 - 8 * length));
        }
    }

    private static Object bytes(byte[] p, int[] at, int length, int type) {
        int from = at[0];
        at[0] += length;
        if (type == 0xA5 || type == 0xAD || type == 0x22) {
            byte[] b = new byte[length];
            System.arraycopy(p, from, b, 0, length);
            return b;
        }
        return new String(p, from, length, type == 0xE7 || type == 0xEF || type == 0x63 ? ResultBuffer.UCS2 : CP1252);
    }
}
