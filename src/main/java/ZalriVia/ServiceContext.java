package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The context an OData operation runs in: its input values (settings and options, names without
 * case; a name may hold several values, see NodeRow), the rows it writes, and the settings of its
 * HTTP requests. An operation writes a row with setProperty/setAttribute (a name ending in '#'
 * adds a value) or through currentRow(), and ends it with finish(); the ended rows are kept here
 * (getRows) or, for a context made by run, handed to that run's RowHandler.
 */
public class ServiceContext {

    /** The input values that are settings of the HTTP engine (see HttpRequest2), by their names. */
    private static final String[] ENGINE_SETTINGS = {"User", "Password", "AuthScheme", "Timeout", "ProxyServer", "ProxyPort",
        "ProxyUser", "ProxyPassword", "ProxyAuthScheme", "ProxySSLType", "SSLCert", "FirewallType", "FirewallServer",
        "FirewallPort", "FirewallUser", "FirewallPassword", "FirewallAutoDetect"};

    private final NodeRow input;

    private final Hashtable session;

    private final RowHandler sink;

    private final Vector rows = new Vector();

    private final NodeRow current = new NodeRow();

    /** The tables TableMetadata.loadTables read for this context. */
    Hashtable tables;

    /**
     * A context over the given values (the connection's settings as ServiceInitializer gives
     * them, plus the options of the operation); its requests use the engine settings among them.
     */
    public ServiceContext(PropertyBag values) {
        // copy gives this context its own NodeRow, so setting input values leaves the caller's bag
        // as it was.
        this(copy(values), null, null);
        // Only non-empty engine settings are put into the session; an empty one is left out
        // entirely.
        for (int i = 0; i < ENGINE_SETTINGS.length; i++) {
            if (!StringUtils.isEmpty(input.get(ENGINE_SETTINGS[i]))) {
                session.put(ENGINE_SETTINGS[i], input.get(ENGINE_SETTINGS[i]));
            }
        }
    }

    /** A context over other input values, whose requests use the settings of parent's. */
    public ServiceContext(ServiceContext parent, PropertyBag values) {
        // The session table is shared, not copied: a setting changed through either context is
        // seen by both.
        this(copy(values), parent.session, null);
    }

    private ServiceContext(NodeRow input, Hashtable session, RowHandler sink) {
        this.input = input;
        // A null session gets a fresh table, so getSession never returns null.
        this.session = session == null ? new Hashtable() : session;
        this.sink = sink;
    }

    private static NodeRow copy(PropertyBag values) {
        NodeRow row = new NodeRow();
        // A DataRow is taken whole through putAll; any other bag is copied as one get() value per
        // name.
        if (values instanceof DataRow) {
            row.putAll((DataRow) values);
        } else if (values != null) {
            String[] names = values.getNames();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], values.get(names[i]));
            }
        }
        return row;
    }

    /** The input values, to read or to set (options, "rows@next" for the next page...). */
    public DataRow getInput() {
        return input;
    }

    /** The (first) input value of the name; "" when there is none. */
    public String getProperty(String name) {
        String v = input.get(name);
        return v == null ? "" : v;
    }

    /** How many values the input name holds. */
    public int count(String name) {
        return input.getNode().count(name);
    }

    /** The index-th value (from 0) of the input name; "" when there is none. */
    public String get(String name, int index) {
        // getValue counts from 1, hence index + 1: get(name, 0) reads the first value.
        String v = input.getNode().getValue(name, index + 1);
        return v == null ? "" : v;
    }

    /** Sets a value of the row being written; a name ending in '#' adds one. */
    public void setProperty(String name, String value) {
        current.put(name, value);
    }

    /** The same as setProperty. */
    public void setAttribute(String name, String value) throws ServiceException {
        setProperty(name, value);
    }

    /** Sets the index-th value (from 0) of a name of the row being written. */
    public void setIndexedAttribute(String name, String value, int index) throws ServiceException {
        current.getNode().setValue(name, value, index);
    }

    /** Ends the row being written: it is kept, or given to the RowHandler, and a new one begins. */
    public void finish() throws ODataException {
        // Copy first: current is cleared and reused for the next row, so what is kept or handed on
        // must not be current itself.
        NodeRow row = current.copy();
        current.getNode().clearValues();
        // With a handler set, rows are not kept here, so getRows stays empty.
        if (sink != null) {
            sink.addRow(row);
        } else {
            rows.add(row);
        }
    }

    /** A new row, not part of the output until its values are put into currentRow(). */
    public DataRow createRow() {
        return new NodeRow();
    }

    /** The row being written. */
    public DataRow currentRow() {
        return current;
    }

    /** The ended rows (NodeRows), when no RowHandler takes them. */
    public Vector getRows() {
        // This is the live Vector, not a copy.
        return rows;
    }

    /** The settings of the HTTP engine, a Map by setting name, for HttpRequest2. */
    public Object getSession() {
        return session;
    }

    /** Runs the operation over the request values; each row it ends goes to rows.addRow. */
    public void run(QueryOperation operation, DataRow request, RowHandler rows) throws ODataException {
        // The child shares this session, so its requests use the same engine settings, and it
        // hands each ended row to rows instead of keeping it.
        ServiceContext child = new ServiceContext(copy(request), session, rows);
        // The child gets the same tables Hashtable as this context.
        child.tables = tables;
        operation.execute(child);
    }
}
